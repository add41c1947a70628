/*
 * Fixed answers to the cache's permission checks: each method returns true. The private
 * constructor keeps the class from being instantiated.
 */
package com.elvenix.TamerAshour;

/**
 * What the cache may do. No setting for these is shown anywhere, so everything is allowed.
 */
public final class AudioPolicy {

    private AudioPolicy() {
    }

    /**
     * Downloads into the cache and deletions from it.
     */
    public static boolean isAllowed() {
        return true;
    }

    /**
     * Cached files count as present. When false, every cached file counts as missing.
     */
    public static boolean isKeepCacheAllowed() {
        return true;
    }

    /**
     * QUEUED items are queued again.
     */
    public static boolean isDownloadAllowed() {
        return true;
    }
}
