package unnamed;

public interface Continuation {
    /**
     * Resumes with a value, or with a ThrowableWrapper for a failure.
     */
    void resumeWith(Object result);
}
