/*
 * Saves a cache map to disk on a worker thread and reports the outcome as a local broadcast.
 * onHandleIntent reads the FILENAME extra, looks up the map that AudioCacheService registered
 * under it, and writes it through the static write. It then broadcasts SAVED, ERROR or CANCELLED
 * with the same FILENAME, so a listener can match the result to its file. AudioCacheUpdater uses
 * the same write and the same notification, so both services write files under one class lock.
 */
package com.elvenix.TamerAshour;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the private file of
 * that name on the worker thread. It is started with startForegroundService, so onStartCommand
 * enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set on the main thread in onDestroy; a save that has not written yet ends in CANCELLED.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Synchronized on the class, so the saver and the updater never write a file at the same time.
     */
    static synchronized void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces the file's old contents rather than appending. The buffered stream
        // is closed in finally even when cache.write throws, and the IOException still reaches the
        // caller.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            cache.write(out);
        } finally {
            out.close();
        }
    }

    /**
     * The foreground notification of the saver and the updater, on the "audio_cache" channel that
     * AudioCacheService creates before it starts them.
     */
    static Notification getNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs before super queues the intent for the worker thread. Each later
        // start while the service lives posts again under the same id.
        startForeground(R.id.audio_cache_saver_notification, getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The flag is read only before a write begins, so a write already under way still
        // finishes. stopForeground(true) also removes the notification.
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.elvenix.TamerAshour.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result;
        if (cancelled) {
            result = "CANCELLED";
        } else if (cache == null) {
            result = "ERROR";
        } else {
            try {
                write(this, filename, cache);
                result = "SAVED";
            } catch (IOException ex) {
                result = "ERROR";
            }
        }
        // The action ends in SAVED, ERROR or CANCELLED, and a receiver's filter needs category
        // DEFAULT to match it. FILENAME lets one receiver tell the saves of several files apart.
        Intent resultIntent = new Intent("com.elvenix.TamerAshour.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.elvenix.TamerAshour.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(resultIntent);
    }
}
