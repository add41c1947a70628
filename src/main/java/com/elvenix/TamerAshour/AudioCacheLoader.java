/*
 * Loads one cache file per Intent on the IntentService worker thread and reports the outcome by
 * local broadcast. onHandleIntent takes the FILENAME extra and parses the file through read and
 * AudioCacheMap.read. It registers the map with AudioCacheService unless the service was destroyed
 * meanwhile. Then it broadcasts an action ending in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
 * broadcastManager is set in onCreate, before any intent is handled.
 */
package com.elvenix.TamerAshour;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files on the worker thread. The map is registered
 * with AudioCacheService.registerCache before LOADED is broadcast, since the broadcast carries only
 * the file name. MERGE_AND_DELETE is echoed so that AudioCacheService can tell merge loads apart.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set on the main thread in onDestroy; a load that finishes afterwards ends in CANCELLED.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a file written by AudioCacheSaver.write. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            return AudioCacheMap.read(in);
        } finally {
            // Closing the outer DataInputStream also closes the buffered and file streams it
            // wraps, whether parsing succeeded or threw.
            in.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can hand over a null intent when the service is restarted; no broadcast is
        // sent in that case.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.elvenix.TamerAshour.extra.FILENAME");
        String result;
        try {
            AudioCacheMap cache = read(this, filename);
            // The check follows the read, so a load overlapping onDestroy still reads the whole
            // file but never registers the map.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException ex) {
            // This catch must precede the IOException one, since FileNotFoundException is a
            // subclass of it.
            result = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            // A truncated file raises EOFException, an IOException, and so ends as ERROR.
            result = "ERROR";
        }
        // The outcome is encoded in the action suffix, e.g. a missing file broadcasts
        // com.elvenix.TamerAshour.AudioCacheLoader.broadcast.FILE_NOT_FOUND.
        Intent resultIntent = new Intent("com.elvenix.TamerAshour.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.elvenix.TamerAshour.extra.FILENAME", filename);
        // Defaults to false when the request did not set the flag.
        resultIntent.putExtra("com.elvenix.TamerAshour.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.elvenix.TamerAshour.extra.MERGE_AND_DELETE", false));
        broadcastManager.sendBroadcast(resultIntent);
    }
}
