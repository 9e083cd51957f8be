package unnamed;

import android.os.Handler;

/**
 * A Handler to run work on, and whether work already on its thread runs in place.
 */
public final class HandlerContext {
    private final Handler handler;
    private final boolean invokeImmediately;

    public HandlerContext(Handler handler, boolean invokeImmediately) {
        this.handler = handler;
        this.invokeImmediately = invokeImmediately;
    }
}
