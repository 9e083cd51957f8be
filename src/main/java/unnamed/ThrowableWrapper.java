package unnamed;

/**
 * A failed result, as opposed to a value.
 */
public final class ThrowableWrapper {
    public final Throwable exception;

    public ThrowableWrapper(Throwable exception) {
        this.exception = exception;
    }
}
