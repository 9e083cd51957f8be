package unnamed;

/**
 * A handler that runs when the job it is attached to completes or is cancelled.
 */
public abstract class TaskBase implements CancelHandler {
    public Job job;

    public final Job getJob() {
        return job;
    }
}
