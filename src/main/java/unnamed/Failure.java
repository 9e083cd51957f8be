package unnamed;

/**
 * The final state of a job that failed.
 */
public final class Failure {
    public final Throwable cause;

    public Failure(Throwable cause) {
        this.cause = cause;
    }
}
