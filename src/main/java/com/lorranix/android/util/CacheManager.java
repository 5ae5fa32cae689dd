/*
 * Keeps one process-wide map shared through the single instance: a sender puts an object under a
 * key and a receiver reads it back with that key.
 */
package com.lorranix.android.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Objects handed from one screen to the next: stored under a key passed as the "chacheParam" extra. */
public class CacheManager {
    private static final CacheManager instance = new CacheManager();
    private final Map<String, Object> objects = new ConcurrentHashMap<>();

    public static CacheManager getInstance() { return instance; }

    /**
     * A later put with the same key replaces the earlier object, and the map takes no null key or
     * value.
     */
    public void put(String key, Object value) { objects.put(key, value); }

    /** The object stored under the key, or null. */
    public Object get(String key) { return objects.get(key); }
}
