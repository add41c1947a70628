/*
 * Applies one finished download to a cache file's map, saves the map, and reports the outcome
 * locally. onHandleIntent checks the action and reads AUDIO_CACHE_FILENAME, KEY and PATH. It
 * updates either the registered map or one read from the file, then writes it through
 * AudioCacheSaver.write, whose class lock it shares with the saver. The result broadcast always
 * carries KEY. On SAVED it also passes on PATH and the AUTOPLAY extras, so a receiver can go on to
 * play the downloaded track.
 */
package com.elvenix.TamerAshour;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: SET_DOWNLOADED
 * takes that file's map from the registry, or from its file (a missing file gives an empty map),
 * marks KEY cached and DOWNLOADED at PATH and saves the file. It is started with
 * startForegroundService, so onStartCommand enters the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Set on the main thread in onDestroy; an update that has not started yet ends in CANCELLED.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The content is the saver's notification, but it is posted under this service's own id.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action does nothing and sends no broadcast.
        if (intent == null || !"com.elvenix.TamerAshour.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.elvenix.TamerAshour.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elvenix.TamerAshour.extra.KEY");
        String path = intent.getStringExtra("com.elvenix.TamerAshour.extra.PATH");
        String result;
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                // The changes go to the registered map itself when there is one. Only otherwise is
                // the file read.
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    try {
                        cache = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException ex) {
                        // With no file yet, the map starts empty, so the first download for a file
                        // creates that file.
                        cache = new AudioCacheMap(null);
                    }
                }
                // Path, cached flag and DOWNLOADED status are all set before the single write.
                cache.setPath(key, path);
                cache.setCached(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, filename, cache);
                result = "SAVED";
            } catch (IOException ex) {
                result = "ERROR";
            }
        }
        Intent resultIntent = new Intent("com.elvenix.TamerAshour.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.elvenix.TamerAshour.extra.KEY", key);
        // ERROR and CANCELLED carry KEY alone. AUTOPLAY defaults to false, and AUTOPLAY_INTENT is
        // null when the starter did not set it.
        if ("SAVED".equals(result)) {
            resultIntent.putExtra("com.elvenix.TamerAshour.extra.PATH", path);
            resultIntent.putExtra("com.elvenix.TamerAshour.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.elvenix.TamerAshour.extra.AUTOPLAY", false));
            resultIntent.putExtra("com.elvenix.TamerAshour.extra.AUTOPLAY_INTENT",
                    (Parcelable) intent.getParcelableExtra("com.elvenix.TamerAshour.extra.AUTOPLAY_INTENT"));
        }
        broadcastManager.sendBroadcast(resultIntent);
    }
}
