/*
 * Stand-in for the VPN core library (libbox, built from Go for Android), which no package
 * registry serves. It keeps one running core with its JSON configuration and reports its status;
 * it opens no tunnel and carries no traffic.
 */
package io.nekohasekai.libbox;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public final class Libbox {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};
    private static volatile JSONObject runningConfig;

    private Libbox() {
    }

    /**
     * Bytes in the largest unit that keeps the number at 1 or more: 1536 gives "1.5 KB".
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit]);
    }

    /**
     * Starts the core; a configuration that is not a JSON object is refused.
     */
    public static void startService(String config) throws JSONException {
        if (config == null) {
            throw new JSONException("no configuration");
        }
        runningConfig = new JSONObject(config);
    }

    public static void stopService() {
        runningConfig = null;
    }

    /**
     * The running core's status: the memory this process uses, and no traffic.
     */
    public static StatusMessage readStatus() {
        if (runningConfig == null) {
            throw new IllegalStateException("no core is running");
        }
        Runtime runtime = Runtime.getRuntime();
        return new StatusMessage(runtime.totalMemory() - runtime.freeMemory(), 0, 0);
    }
}
