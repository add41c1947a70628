/*
 * Holds the cache record of one uri: whether a finished file exists, its file name, a status that
 * mixes download states such as QUEUED and DOWNLOADING with playback states such as PLAYING and
 * PAUSED, and the playback position.
 */
package com.elvenix.TamerAshour;

/**
 * One entry of an AudioCacheMap: the state of one uri in the cache.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * There is a finished file for the item.
     */
    public boolean completed;
    /**
     * The name of the item's file inside the cache directory; an empty text for none.
     */
    public String fileName = "";
    public Status status = Status.NONE;
    /**
     * The playback position in milliseconds; 0 plays from the start.
     */
    public int progress;

    /**
     * A non-null "no item": no file, status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field, so later changes to the copy's fields leave this item unchanged.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.completed = completed;
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
