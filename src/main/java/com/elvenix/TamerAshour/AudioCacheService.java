/*
 * Runs the audio download cache as a started and bound service: it holds one current AudioCacheMap
 * of items keyed by source URI, starts downloads, saves and loads through separate services, and
 * reacts to their local broadcasts. A started download raises activeDownloads, puts the service in
 * the foreground and adds its URI to pendingDownloads. The downloader's or updater's finish,
 * cancel and error broadcasts undo those steps, and the last one saves the map if it changed and
 * leaves the foreground. Maps are handed to the other services through the static registry keyed
 * by cache file name. Each status change stamps lastChangeTime, which hasUnsavedChanges compares
 * with lastSaveTime.
 */
package com.elvenix.TamerAshour;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi on top of currentCache. Most public accessors fall back to empty or
 * false results when currentCache is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handles the FileDownloader broadcasts. An event is acted on when the download was started
     * under the current cache file name, or when the current map already tracks the URI; a
     * DOWNLOADED event for another cache file is also forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            final String currentCacheName = intent.getStringExtra("com.elvenix.TamerAshour.extra.AUDIO_CACHE_FILENAME");
            // True only when the extra is present and equals currentFileName. Example: a download
            // started while "a" was current and finishing after a switch to "b" gives false, so
            // only isTracked can still admit it here.
            final boolean sameCacheFile = (currentCacheName != null && currentCacheName.equals(currentFileName));
            if ("com.elvenix.TamerAshour.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from_uri = intent.getStringExtra("com.elvenix.TamerAshour.extra.FROM_URI");
                // Empty or missing URIs are ignored. The URI is added to pendingDownloads again;
                // the set is an ArraySet, so a URI already added by startDownload is not
                // duplicated.
                if (from_uri != null && from_uri.length() > 0 && (sameCacheFile || currentCache.isTracked(from_uri))) {
                    String to_path = intent.getStringExtra("com.elvenix.TamerAshour.extra.TO_PATH");
                    currentCache.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(from_uri);
                    // The event is re-sent under the AudioCache action, so listeners only need to
                    // watch this service's broadcasts.
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.elvenix.TamerAshour.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.elvenix.TamerAshour.extra.FROM_URI", from_uri);
                    downloadingIntent.putExtra("com.elvenix.TamerAshour.extra.TO_PATH", to_path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.elvenix.TamerAshour.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from_uri = intent.getStringExtra("com.elvenix.TamerAshour.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (sameCacheFile || currentCache.isTracked(from_uri)) {
                        String to_path = intent.getStringExtra("com.elvenix.TamerAshour.extra.TO_PATH");
                        // Marking the item cached before the status change means the STATUS_CHANGE
                        // broadcast fired by cacheStatusListener already sees the file as cached.
                        currentCache.setCached(from_uri, true);
                        currentCache.setStatus(from_uri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.elvenix.TamerAshour.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // A cancelled PendingIntent is ignored, so the bookkeeping below still
                            // runs.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elvenix.TamerAshour.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // ignore
                                }
                            }
                        }
                        // Read before the URI is removed from the set, because it decides whether
                        // activeDownloads is lowered. A download started under the current file
                        // name counts even if its URI is no longer in the set.
                        boolean isPendingDownload = sameCacheFile ||
                                AudioCacheService.this.isPendingDownload(from_uri);
                        // The set is dropped to null once empty; isPendingDownload treats null as
                        // empty and addPendingDownload creates it again.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from_uri, to_path);
                        // Example: with two active downloads the first finish leaves 1 and keeps
                        // the foreground; the second gives 0, starts a save when lastChangeTime is
                        // after lastSaveTime, and removes the notification. The clamp keeps events
                        // for downloads never counted from driving the counter below zero.
                        if (isPendingDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the branch above handled the URI. With a null file name
                    // extra, updateDownloaded does nothing because it requires a non-empty name.
                    if (!sameCacheFile) {
                        String to_path = intent.getStringExtra("com.elvenix.TamerAshour.extra.TO_PATH");
                        updateDownloaded(from_uri, currentCacheName, to_path, intent);
                    }
                }
            }
            // Progress only updates the shared notification; the map is not changed. The text is
            // the last path segment, for example "/files/audio_cache/talk.mp3" gives "talk.mp3".
            // The backslash is searched only when there is no slash.
            if ("com.elvenix.TamerAshour.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from_uri = intent.getStringExtra("com.elvenix.TamerAshour.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (sameCacheFile || currentCache.isTracked(from_uri))) {
                    long progressBytes = intent.getLongExtra("com.elvenix.TamerAshour.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.elvenix.TamerAshour.extra.TOTAL_BYTES", 0);
                    String filename = "";
                    String to_path = intent.getStringExtra("com.elvenix.TamerAshour.extra.TO_PATH");
                    if (to_path != null) {
                        filename = to_path;
                        int sep = filename.lastIndexOf('/');
                        if (sep < 0) sep = filename.lastIndexOf('\\');
                        if (sep >= 0) {
                            filename = filename.substring(sep + 1);
                        }
                    }
                    // NotificationCompat.setProgress takes ints, so the long byte counts are cast;
                    // missing extras give 0 for both.
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(filename)
                                    .setProgress((int) totalBytes, (int) progressBytes, false)
                                    .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place. The shared builder keeps this content text until
                    // startDownload resets it to "".
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // A cancel only lowers the counter when the URI is pending or the download belongs to
            // the current file; the map status is set either way.
            if ("com.elvenix.TamerAshour.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from_uri = intent.getStringExtra("com.elvenix.TamerAshour.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (sameCacheFile || currentCache.isTracked(from_uri))) {
                    currentCache.setStatus(from_uri, CacheItem.Status.CANCELLED);
                    boolean isPendingDownload = sameCacheFile ||
                            AudioCacheService.this.isPendingDownload(from_uri);
                    if (isPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A non-empty message is sent with the URI; otherwise the generic error is broadcast,
            // whose FILE extra is empty.
            if ("com.elvenix.TamerAshour.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from_uri = intent.getStringExtra("com.elvenix.TamerAshour.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (sameCacheFile || currentCache.isTracked(from_uri))) {
                    currentCache.setStatus(from_uri, CacheItem.Status.ERROR);
                    String err = intent.getStringExtra("com.elvenix.TamerAshour.extra.ERROR_MESSAGE");
                    if (err != null && err.length() > 0) {
                        broadcastErrorMessage(from_uri, err);
                    } else {
                        broadcastError();
                    }
                    boolean isPendingDownload = sameCacheFile ||
                            AudioCacheService.this.isPendingDownload(from_uri);
                    if (isPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheSaver results. Only a result for the name in savingFileName is acted on;
     * clearing that name lets startSaving start another save of the same file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvenix.TamerAshour.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elvenix.TamerAshour.extra.FILENAME");
                // Only the save this service started is acknowledged. lastSaveTime becomes the
                // time the save started, so a change made while it ran is still unsaved. A load
                // deferred in nextFileName is started only after the save has finished.
                if (filename != null && filename.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.elvenix.TamerAshour.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.elvenix.TamerAshour.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
            // unsaved and the next saveIfChanged retries.
            if ("com.elvenix.TamerAshour.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elvenix.TamerAshour.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            // As with a cancel, lastSaveTime is not advanced after a failed save.
            if ("com.elvenix.TamerAshour.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elvenix.TamerAshour.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Loads requested by mergeCache carry MERGE_AND_DELETE and
     * are merged into the current map; plain loads only take effect for the current cache file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvenix.TamerAshour.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elvenix.TamerAshour.extra.FILENAME");
                boolean mergeFile = intent.getBooleanExtra("com.elvenix.TamerAshour.extra.MERGE_AND_DELETE", false);
                if (filename != null && filename.length() > 0) {
                    if (mergeFile) {
                        // mergeAndDeleteFile returns false when the name is the current file or
                        // the registry has no map for it; then nothing is broadcast and
                        // lastChangeTime is not stamped.
                        if (mergeAndDeleteFile(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // The registered map for the file becomes current and takes in the old
                        // map's entries. loadingFileName is cleared only afterwards, so when
                        // switchCache finds no registered map its own loadFile call sees the same
                        // name and starts no second load.
                        switchCache(filename, true);
                        if (filename.equals(nextFileName)) {
                            nextFileName = "";
                        }
                        // Stamping the change time makes the merged map count as unsaved, so the
                        // next saveIfChanged writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    } else if (filename.equals(loadingFileName)) {
                        // Another file stays in the registry only, and can be loaded again.
                        loadingFileName = "";
                    }
                }
            }
            // Only the load in flight is acknowledged; clearing loadingFileName lets loadFile
            // request the same file again.
            if ("com.elvenix.TamerAshour.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elvenix.TamerAshour.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            // For a merge request the missing file is recorded in preferences, so mergeCache will
            // not ask for it again. markNotFound ignores a null or empty name.
            if ("com.elvenix.TamerAshour.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.elvenix.TamerAshour.extra.FILENAME");
                boolean mergeFile = intent.getBooleanExtra("com.elvenix.TamerAshour.extra.MERGE_AND_DELETE", false);
                if (mergeFile) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            // Errors from merge loads are not broadcast and leave loadingFileName unchanged.
            if ("com.elvenix.TamerAshour.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elvenix.TamerAshour.extra.FILENAME");
                boolean mergeFile = intent.getBooleanExtra("com.elvenix.TamerAshour.extra.MERGE_AND_DELETE", false);
                if (!mergeFile && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into another cache file through
     * updateDownloaded. Only keys pending in this service change activeDownloads and
     * pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Keys are the source URIs, as passed by updateDownloaded.
            if ("com.elvenix.TamerAshour.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elvenix.TamerAshour.extra.KEY");
                if (key != null && key.length() > 0) {
                    String to_path = intent.getStringExtra("com.elvenix.TamerAshour.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.elvenix.TamerAshour.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.elvenix.TamerAshour.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // ignore
                            }
                        }
                    }
                    // The DOWNLOADED broadcast goes out in both branches; only a pending key also
                    // lowers the counter and may trigger the save and the foreground stop.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, to_path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, to_path);
                    }
                }
            }
            // A cancelled update only releases the pending key and the counter; no broadcast is
            // sent.
            if ("com.elvenix.TamerAshour.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elvenix.TamerAshour.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            }
            // Same bookkeeping as a cancel; the failure itself is not broadcast.
            if ("com.elvenix.TamerAshour.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elvenix.TamerAshour.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            }
        }

    }


    /**
     * Process-wide registry from cache file name to map, created on the first registration.
     * getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * ConcurrentHashMap rejects null keys and values, so empty names are ignored and a null map
     * removes the entry. Example: registerCache("a", null) drops "a".
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name or a registry not yet created.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }


    /**
     * Name of the cache file the current map belongs to; empty means none has been chosen.
     */
    private String currentFileName = "";
    /**
     * Name of the load request in flight, or empty. Starts as null and is set to empty in
     * onCreate.
     */
    private String loadingFileName;
    /**
     * Name of the save request in flight, or empty; also null until onCreate.
     */
    private String savingFileName;
    /**
     * Name of a load to start once the save in flight ends; loadFile clears it when that name is
     * requested.
     */
    private String nextFileName = "";
    /**
     * Wall clock milliseconds of the last change to the map, set by status changes and loads.
     */
    private long lastChangeTime;
    /**
     * Start time of the last acknowledged save, copied from saveStartTime by the saver receiver.
     */
    private long lastSaveTime;
    /**
     * Set when a save request is sent.
     */
    private long saveStartTime;
    /**
     * Number of downloads counted as running; it keeps the service in the foreground while above
     * zero.
     */
    private int activeDownloads;
    /**
     * URIs whose finish, cancel or error should lower activeDownloads; null when empty.
     */
    private Set<String> pendingDownloads;

    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Reports deletions done by the map itself as DELETED or ERROR broadcasts with a localized
     * message.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }

        }
    };

    /**
     * Created with the instance; onCreate replaces it only when it is null or the EMPTY map.
     */
    AudioCacheMap currentCache = new AudioCacheMap(mapListener);

    private StatusListener statusListener;

    /**
     * Each status change of the current map marks the map unsaved, broadcasts STATUS_CHANGE with
     * the status name and the key, and then forwards to statusListener when one is set.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.elvenix.TamerAshour.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elvenix.TamerAshour.extra.STATUS", status.name());
            intent.putExtra("com.elvenix.TamerAshour.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };




    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind.
        return new ServiceBinder<>(this);
    }


    /**
     * Both values are wall clock milliseconds. For example, a change at 1000 and an acknowledged
     * save started at 1500 give false, and a later change at 2000 gives true. Equal times count as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    // service life-cycle methods

    @Override
    public void onCreate() {
        // The broadcast manager is fetched first because every receiver registration and broadcast
        // below uses it.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The maps have no Context, so the directory of the downloaded files is handed to them here.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getPath());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Create the NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with no lights, vibration or badge, and hidden on the lock screen.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The EMPTY map is not used as the live cache; a fresh map with the deletion listener
        // takes its place.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(mapListener);
        }
        // Attached before the receivers are registered, so status changes from the first broadcast
        // are broadcast and stamped.
        currentCache.statusListener = cacheStatusListener;
        // Each receiver is created and registered only when its field is null, so each filter is
        // registered at most once per instance.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elvenix.TamerAshour.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.elvenix.TamerAshour.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.elvenix.TamerAshour.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.elvenix.TamerAshour.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.elvenix.TamerAshour.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elvenix.TamerAshour.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.elvenix.TamerAshour.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.elvenix.TamerAshour.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts the in-flight save name as empty so no earlier saver result is matched.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elvenix.TamerAshour.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.elvenix.TamerAshour.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.elvenix.TamerAshour.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.elvenix.TamerAshour.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts the in-flight load name as empty for the same reason.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elvenix.TamerAshour.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.elvenix.TamerAshour.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.elvenix.TamerAshour.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no broadcast reaches the service after currentCache is
        // cleared below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saving runs before currentCache is cleared because startSaving needs the map and puts it
        // in the static registry, where it stays reachable for the saver.
        saveIfChanged();
        if (currentCache != null) {
            // The map may stay in the static registry after the service ends, so its listeners
            // pointing back to this service are detached.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action; unknown actions and START or SET_ITEM do nothing. START_NOT_STICKY
     * means the system does not recreate the service for these commands after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.elvenix.TamerAshour.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.elvenix.TamerAshour.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.elvenix.TamerAshour.extra.FILENAME");
            // A missing file name falls back to the current one; when both are empty, startSaving
            // ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.elvenix.TamerAshour.extra.ONLY_IF_CHANGED", false);
            // Example: with ONLY_IF_CHANGED set, a change at 1000 and a save started at 1500 skip
            // the save; without the flag the save always starts.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.elvenix.TamerAshour.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.elvenix.TamerAshour.extra.FILENAME");
            // Same fallback as for saving; loadFile ignores an empty name.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            loadFile(filename);
        } else if (action.equals("com.elvenix.TamerAshour.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.elvenix.TamerAshour.AudioCache.action.DOWNLOAD")) {
            // The intent extras are passed straight on; startDownload checks the URI.
            startDownload(intent.getStringExtra("com.elvenix.TamerAshour.extra.FROM_URI"),
                    intent.getBooleanExtra("com.elvenix.TamerAshour.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.elvenix.TamerAshour.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.elvenix.TamerAshour.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.elvenix.TamerAshour.AudioCache.action.DELETE")) {
            String from_uri = intent.getStringExtra("com.elvenix.TamerAshour.extra.FROM_URI");
            // The return value is not used here; deleteCachedFile checks the key.
            deleteCachedFile(from_uri);
        }
        return START_NOT_STICKY;
    }

    // remembers that a cache file is gone so it is not merged again
    private static void markNotFound(Context context, String filename)
    {
        // Stored under "notfound_" plus the name in the "AudioCacheService" preferences, the key
        // mergeCache reads; apply writes asynchronously.
        if(filename != null && filename.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves under currentFileName; with no current name startSaving does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Saves unconditionally, unlike saveIfChanged.
     */
    private void saveCache(String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * The map is registered under the name before the saver starts, so the saver can find it by
     * that name. A save of the name already in flight is not started again, and saveStartTime
     * records when this one began.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFileName)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                saveIntent.putExtra("com.elvenix.TamerAshour.extra.FILENAME", filename);
                savingFileName = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * With no registered map for the name, a new map is created, optionally given the old map's
     * entries, registered and loaded from the file. Otherwise the registered map gets this
     * service's listeners and, when removeOldCache is set and it differs, absorbs the current map.
     * Either way the name becomes currentFileName.
     */
    private void switchCache(String filename, boolean removeOldCache) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            AudioCacheMap oldCache = currentCache;
            currentCache = new AudioCacheMap(mapListener);
            currentCache.statusListener = cacheStatusListener;
            if (removeOldCache && oldCache != null) {
                currentCache.merge(oldCache);
            }
            registerCache(filename, currentCache);
            loadFile(filename);
        } else {
            newCache.deleteListener = mapListener;
            newCache.statusListener = cacheStatusListener;
            if (removeOldCache && currentCache != null && newCache != currentCache) {
                newCache.merge(currentCache);
            }
            currentCache = newCache;
        }
        currentFileName = filename;
    }

    /**
     * Built once and shared; callers set the content text and progress on it before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // records a download that finished for another cache file in that file
    private void updateDownloaded(String key, String filename, String path, Intent intent)
    {
        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent updateIntent = new Intent("com.elvenix.TamerAshour.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                updateIntent.putExtras(intent.getExtras());
            }
            updateIntent.putExtra("com.elvenix.TamerAshour.extra.AUDIO_CACHE_FILENAME", filename);
            updateIntent.putExtra("com.elvenix.TamerAshour.extra.KEY", key);
            updateIntent.putExtra("com.elvenix.TamerAshour.extra.PATH", path);
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }



    /**
     * Requests one load per name at a time; a name equal to loadingFileName starts nothing.
     * Clearing a matching nextFileName keeps the deferred load from being started a second time.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.elvenix.TamerAshour.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(loadIntent);
                if (filename.equals(nextFileName)) {
                    nextFileName = "";
                }
            }
        }
    }

    // makes the loaded cache the current one, then deletes its file
    private boolean mergeAndDeleteFile(String filename) {
        // Refuses the current file and names not in the registry. The loaded map takes in the
        // current map's entries and is re-registered under currentFileName, so it becomes the
        // current file's content.
        boolean result = false;
        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
            AudioCacheMap cache = getCache(filename);
            if (cache != null) {
                if (cache != null) {
                    cache.deleteListener = mapListener;
                    cache.statusListener = cacheStatusListener;
                    if (cache != currentCache && currentCache != null) {
                        cache.merge(currentCache);
                    }
                    currentCache = cache;
                    registerCache(currentFileName, currentCache);
                }
                // getFileStreamPath resolves the name in the app's private files directory; the
                // file is deleted in the background and the result is not used.
                String from_path = getFileStreamPath(filename).getAbsolutePath();
                if (from_path != null && from_path.length() > 0 && getFileStreamPath(filename).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            // result is ignored
                        }
                    }).execute(from_path);
                }
                // Marking the file as missing and dropping its registry entry keep mergeCache from
                // loading the same file again.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Plain request with no overwrite or autoplay.
     */
    public boolean queueDownload(String from_uri) {
        return startDownload(from_uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with an existing file, or a
     * download was started; false for a null map, empty URI or a download the policy refuses. A
     * cached item whose file is gone falls through to a new download.
     */
    public final boolean startDownload(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (isPendingDownload(from_uri)) {
            return true;
        }
        // Built before the checks; the content text is reset to empty because the builder is
        // shared with progress updates.
        Notification notification =
                getNotificationBuilder()
                        .setContentText("")
                        .build();
        if (currentCache != null && from_uri != null && from_uri.length() > 0) {
            if (!overwrite && currentCache.isCached(from_uri)) {
                String to_path = currentCache.getPath(from_uri);
                File target = new File(to_path);
                if (target.exists()) {
                    currentCache.setStatus(from_uri, CacheItem.Status.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.elvenix.TamerAshour.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("com.elvenix.TamerAshour.extra.FROM_URI", from_uri);
                    cachedIntent.putExtra("com.elvenix.TamerAshour.extra.TO_PATH", to_path);
                    localBroadcastManager.sendBroadcast(cachedIntent);
                    return true;
                }
            }
            // Check the policy
            if (AudioPolicy.isAllowed()) {
                // QUEUED is set first, so cancelDownload can already cancel the download before
                // the downloader reports DOWNLOADING.
                currentCache.setStatus(from_uri, CacheItem.Status.QUEUED);

                // mkdirs is called every time; it does nothing when the directory exists.
                File parent = new File(currentCache.getDirectory());
                parent.mkdirs();

                // The new path is stored in the map before the intent reads it back, so the map
                // and the downloader agree on the target.
                String to_path = currentCache.createPath(from_uri);
                currentCache.setPath(from_uri, to_path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.elvenix.TamerAshour.extra.FROM_URI", from_uri);
                downloadIntent.putExtra("com.elvenix.TamerAshour.extra.TO_PATH", currentCache.getPath(from_uri));
                downloadIntent.putExtra("com.elvenix.TamerAshour.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.elvenix.TamerAshour.extra.AUTOPLAY", autoplay);
                // lets the broadcast receivers tell which cache file the download belongs to
                downloadIntent.putExtra("com.elvenix.TamerAshour.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.elvenix.TamerAshour.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.elvenix.TamerAshour.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader gets OVERWRITE false whatever was passed; the overwrite argument
                // only decides whether the cached-file shortcut above is skipped.
                downloadIntent.putExtra("com.elvenix.TamerAshour.extra.OVERWRITE", false);
                // The downloader is told to refuse text/html responses.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.elvenix.TamerAshour.extra.UNACCEPTABLE_MIME_TYPES"
                        , unacceptableMimeTypes);
                // Each download started here raises activeDownloads and keeps the service in the
                // foreground. The finish, cancel and error receivers lower the counter again.
                activeDownloads++;
                // Entering the foreground before starting the downloader keeps the service
                // foreground while the download runs.
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);
                addPendingDownload(from_uri);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when the key is cached, whether or not a file was found; false for a missing
     * map, empty key, refused policy or uncached key. A missing file is marked uncached at once;
     * an existing file is deleted in the background and the map is updated in the callback.
     */
    public boolean deleteCachedFile(final String key) {
        if (currentCache != null && key != null && key.length() > 0 && AudioPolicy.isAllowed()) {
            if (currentCache.isCached(key)) {
                final String path = currentCache.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    currentCache.setCached(key, false);
                                    currentCache.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                        return true;
                    } else {
                        currentCache.setCached(key, false);
                        currentCache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Falls back to an empty item when there is no current map.
     */
    public CacheItem getCacheItem(String key) {
        CacheItem item;
        if (currentCache != null) {
            item = currentCache.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * The accessors below answer for the current map only.
     */
    public boolean isTracked(String key) {
        return (currentCache != null) ? currentCache.isTracked(key) : false;
    }

    public boolean isCached(String key) {
        return (currentCache != null) ? currentCache.isCached(key) : false;
    }

    /**
     * Returns an empty path when there is no current map.
     */
    public String getCachePath(String key) {
        return (currentCache != null) ? currentCache.getPath(key) : "";
    }

    public void setProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public void setStatus(String key, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    public void setCached(String key, boolean cached) {
        if (currentCache != null) {
            currentCache.setCached(key, cached);
        }
    }

    /**
     * Example: from "a" to "b", the map of "a" is registered and saved, then "b" gets its own
     * registered map or a new one loaded from its file. With no current name, the map's entries
     * carry over into the map of "b". The same name changes nothing.
     */
    public void setCacheFilename(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    return;   // nothing has changed
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerCache(currentFileName, currentCache);
                    saveCache(currentFileName);
                } else {
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    // loads the given cache file to merge it into the current cache, unless it is known to be missing
    public void mergeCache(String filename) {
        // The loader reports back with MERGE_AND_DELETE set, and AudioCacheLoaderReceiver then
        // calls mergeAndDeleteFile. Names recorded by markNotFound and the current file are
        // skipped.
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.elvenix.TamerAshour.extra.FILENAME", filename);
                loadIntent.putExtra("com.elvenix.TamerAshour.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Null-safe; a null set or null URI gives false.
     */
    final boolean isPendingDownload(String from_uri) {
        return pendingDownloads != null && from_uri != null && pendingDownloads.contains(from_uri);
    }

    /**
     * Creates the set lazily, since it is set to null whenever it empties.
     */
    private void addPendingDownload(String from_uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(from_uri);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the outcome comes back as a CANCELLED
     * broadcast handled in FileDownloaderReceiver.
     */
    public void cancelDownload(String from_uri) {
        if (currentCache != null && from_uri != null && from_uri.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(from_uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.elvenix.TamerAshour.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.elvenix.TamerAshour.extra.FROM_URI", from_uri);
                intent.putExtra("com.elvenix.TamerAshour.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.elvenix.TamerAshour.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * The broadcast helpers below send local broadcasts under the AudioCache actions with the
     * default category that listeners' filters match.
     */
    final void broadcastDownloaded(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.elvenix.TamerAshour.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvenix.TamerAshour.extra.FROM_URI", from_uri);
        intent.putExtra("com.elvenix.TamerAshour.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is sent as an empty string, so listeners reading it get "" rather than null.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elvenix.TamerAshour.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvenix.TamerAshour.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError; listeners tell them apart by the message and
     * FILE extras.
     */
    final void broadcastErrorMessage(String from_uri, String error_message) {
        Intent intent = new Intent();
        intent.setAction("com.elvenix.TamerAshour.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvenix.TamerAshour.extra.ERROR_MESSAGE", error_message);
        intent.putExtra("com.elvenix.TamerAshour.extra.FILE", from_uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both by the map's deletion listener and by deleteCachedFile.
     */
    final void broadcastDeleted(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.elvenix.TamerAshour.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvenix.TamerAshour.extra.FROM_URI", from_uri);
        intent.putExtra("com.elvenix.TamerAshour.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load of the current file and after a merge.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elvenix.TamerAshour.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvenix.TamerAshour.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for cancelled saves and cancelled loads, carrying the cache file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elvenix.TamerAshour.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvenix.TamerAshour.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
}
