/*
 * Keeps per-uri download state as CacheItems in a HashMap and persists it in a binary format that
 * write produces and read parses. createPath and getPath place files under one directory shared by
 * all instances. setDirectory must run before either, because new File(null) throws
 * NullPointerException. Getters return defaults for untracked keys, setters create entries on
 * demand, and merge pulls in copies from another map.
 */
package com.elvenix.TamerAshour;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The entries of one cache file: uri keys to CacheItems. The loader, saver and updater use maps
 * on their worker threads, so the methods are synchronized; the status listener is called outside
 * the lock.
 */
public class AudioCacheMap {

    /**
     * Reports file deletions made by the map itself.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A shared empty instance.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The directory of the downloaded files, shared by all maps. AudioCacheService sets it when it
     * is created, since a map has no Context.
     */
    private static volatile String directory;

    /**
     * Notified by setStatus after every status change, on the thread that made the change.
     */
    volatile StatusListener statusListener;
    volatile FileDeleteListener deleteListener;

    /**
     * Guarded by this map's lock: every access happens inside a synchronized method or block.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    static void setDirectory(String path) {
        directory = path;
    }

    /**
     * The directory is created if it is missing.
     */
    public String getDirectory() {
        File dir = new File(directory);
        // The result of mkdirs is ignored; it is false also when the directory already exists.
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * A path inside the directory, named after the last segment of the uri. The prefix from the
     * uri's hash keeps files of different uris with the same name apart.
     */
    public String createPath(String key) {
        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * Only the file name is kept; getPath resolves it inside the directory.
     */
    public synchronized void setPath(String key, String path) {
        if (key != null) {
            // Any directory part of the given path is dropped, so getPath later resolves the name
            // inside the current shared directory.
            entry(key).fileName = new File(path).getName();
        }
    }

    /**
     * The file of a tracked key, or an empty text when it has none. Any other non-empty value is
     * taken as a file name inside the directory, since the screens also pass CacheItem.fileName.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // For an untracked key the key itself is used as the name, e.g. a fileName passed in by a
        // screen.
        String name = (item != null) ? item.fileName : key;
        // Covers a tracked entry whose file name is null or empty, as read produces for entries
        // written without one.
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.completed;
    }

    /**
     * A copy of the entry, or CacheItem.empty() for an untracked key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    /**
     * The setters create the entry when the key is untracked.
     */
    public void setStatus(String key, CacheItem.Status status) {
        if (key == null) {
            return;
        }
        synchronized (this) {
            entry(key).status = status;
        }
        // The volatile field is read once into a local, so a concurrent reset to null between the
        // check and the call cannot cause a NullPointerException.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        if (key != null) {
            entry(key).completed = cached;
        }
    }

    public synchronized void setProgress(String key, int progress) {
        if (key != null) {
            entry(key).progress = progress;
        }
    }

    /**
     * Copies the other map's entries into this one; on the same key the other map's entry wins.
     */
    public void merge(AudioCacheMap other) {
        // The other map's entries are copied under its own lock before this lock is taken, so the
        // two locks are never held together. Two maps merging into each other therefore cannot
        // deadlock.
        Map<String, CacheItem> copies = other.copyItems();
        synchronized (this) {
            items.putAll(copies);
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copies = new HashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            copies.put(e.getKey(), e.getValue().copy());
        }
        return copies;
    }

    /**
     * Unsynchronized: callers must already hold this map's lock, as every current caller does.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The file format: the number of entries, then per entry its key, file name, status name,
     * cached flag and progress.
     */
    synchronized void write(DataOutput out) throws IOException {
        // The count comes first so read knows how many entries follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            // A null file name is written as an empty text, so after read it comes back as ""
            // rather than null.
            out.writeUTF(item.fileName != null ? item.fileName : "");
            // The status is stored by enum name and restored with valueOf, so renaming a Status
            // constant breaks older files.
            out.writeUTF(item.status.name());
            out.writeBoolean(item.completed);
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInput in) throws IOException {
        // A map built by read starts with no delete or status listener; callers assign them
        // afterwards.
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or below yields an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.completed = in.readBoolean();
            item.progress = in.readInt();
            // If the file repeats a key, the later entry replaces the earlier one.
            map.items.put(key, item);
        }
        return map;
    }
}
