/*
 * Handles one incoming method call, reporting its outcome through the supplied result object.
 */
package unnamed;

import android.content.pm.PackageManager;

import java.io.IOException;

public interface MethodCallHandler {
    void onMethodCall(MethodCall methodCall, MethodResult methodResult) throws PackageManager.NameNotFoundException, IOException;
}
