/*
 * Has a single method, so a lambda can serve as the listener.
 */
package com.elvenix.TamerAshour;

/**
 * Told of every status change of a cache entry; key is the entry's uri.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
