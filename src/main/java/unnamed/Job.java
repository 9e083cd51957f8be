package unnamed;

public interface Job {
    /**
     * The job's final state: a value, a Closeables.Box around one, or a Failure.
     */
    Object getState();
}
