package unnamed;

public interface Job {
    /**
     * The job's final state: a value, boxed or not, or a CompletedExceptionally.
     */
    Object getState();
}
