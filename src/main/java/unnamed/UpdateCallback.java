/*
 * Reports how an update ends: onComplete, or onError with a user-facing message.
 */
package unnamed;

public interface UpdateCallback {
    void onComplete();

    void onError(String message);
}
