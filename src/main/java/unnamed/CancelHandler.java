/*
 * A callback that receives the cause through onCancelled when work is cancelled.
 */
package unnamed;

public interface CancelHandler {
    void onCancelled(Throwable cause);
}
