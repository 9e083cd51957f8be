package unnamed;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CancellableContinuationImpl;
import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.JobSupportKt;

public final class ResumeCallback extends TaskBase {
    public final int kind;
    public final Object target;

    public ResumeCallback(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCancelled(Throwable cause) {
        // Kind 0 forwards cancellation to a handler. Any other kind resumes a continuation.
        switch (kind) {
            case 0:
                ((CancelHandler) target).onCancelled(cause);
                return;
            default:
                // Resume the waiting continuation with the job's final state
                Object state = getJob().getState();
                Continuation continuation = (CancellableContinuationImpl) target;
                // A CompletedExceptionally state resumes the continuation with an exception. Any
                // other state resumes it with the unboxed value.
                if (state instanceof CompletedExceptionally) {
                    continuation.resumeWith(new Result.Failure(((CompletedExceptionally) state).cause));
                } else {
                    continuation.resumeWith(JobSupportKt.unboxState(state));
                }
                return;
        }
    }
}
