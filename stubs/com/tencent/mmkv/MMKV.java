/*
 * Stand-in for MMKV (com.tencent:mmkv). The served library loads a native library built for
 * Android, which cannot load on the test JVM. This one keeps each store in memory, one per id.
 */
package com.tencent.mmkv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MMKV {
    public static final int MULTI_PROCESS_MODE = 2;
    private static final Map<String, MMKV> stores = new ConcurrentHashMap<>();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    private MMKV() {
    }

    public static MMKV mmkvWithID(String id, int mode) {
        return stores.computeIfAbsent(id, key -> new MMKV());
    }

    public boolean encode(String key, String value) {
        values.put(key, value);
        return true;
    }

    public String decodeString(String key) {
        return values.get(key);
    }

    public void removeValueForKey(String key) {
        values.remove(key);
    }
}
