/*
 * Runs queued HTTP downloads and reports them through local broadcasts. onStartCommand records
 * cancellations on the main thread before the intent is queued. onHandleIntent then takes plain
 * download intents one at a time on the worker thread: it checks for a cancel, skips files already
 * present, streams the body into a .part file while sending PROGRESS events, and renames the file
 * into place. Each return path of onHandleIntent sends one DOWNLOADED, CANCELLED or ERROR
 * broadcast built by event.
 */
package com.elvenix.TamerAshour;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time on the IntentService worker
 * thread. CANCEL is acted on in onStartCommand on the main thread, so it reaches both the running
 * download and queued ones. Every broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {

    /**
     * The TIMESTAMP of the last CANCEL per uri. A download of that uri started no later than it is
     * cancelled; one started afterwards is not.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    /**
     * Set in onCreate, which runs before any onStartCommand or onHandleIntent, so the broadcast
     * helpers can use it.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A ConcurrentHashMap lets this main-thread code write the cancel time while isCancelled
        // reads it on the worker thread during a download.
        if (intent != null && "com.elvenix.TamerAshour.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String from_uri = intent.getStringExtra("com.elvenix.TamerAshour.extra.FROM_URI");
            if (from_uri != null) {
                // A later CANCEL replaces the earlier time for the uri, and a CANCEL without
                // TIMESTAMP takes the current time, so it cancels every request of that uri made
                // up to now.
                cancelTimes.put(from_uri, intent.getLongExtra("com.elvenix.TamerAshour.extra.TIMESTAMP", System.currentTimeMillis()));
            }
            // The intent still goes to super and reaches onHandleIntent, where CANCEL does nothing.
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Example: a cancel recorded at 1500 cancels a request stamped 1000 or 1500 but not one
     * stamped 2000; a request without TIMESTAMP reads as 0 and is cancelled by any recorded cancel
     * of its uri.
     */
    private boolean isCancelled(String from_uri, long timestamp) {
        Long cancelTime = cancelTimes.get(from_uri);
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are download requests; CANCEL intents reach here after
        // onStartCommand and stop at this check.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String from_uri = intent.getStringExtra("com.elvenix.TamerAshour.extra.FROM_URI");
        String to_path = intent.getStringExtra("com.elvenix.TamerAshour.extra.TO_PATH");
        long timestamp = intent.getLongExtra("com.elvenix.TamerAshour.extra.TIMESTAMP", 0);
        // A request cancelled while it waited in the queue ends with CANCELLED before any file or
        // connection is touched.
        if (isCancelled(from_uri, timestamp)) {
            broadcast("CANCELLED", intent);
            return;
        }
        File target = new File(to_path);
        // Without OVERWRITE an existing file is kept. The data is written to a ".part" file that
        // is renamed only when complete, so a file at TO_PATH is always a whole download.
        if (target.exists() && !intent.getBooleanExtra("com.elvenix.TamerAshour.extra.OVERWRITE", false)) {
            // The existing file is reported as DOWNLOADED, with the same AUTOPLAY extras, without
            // contacting the server.
            broadcastDownloaded(intent);
            return;
        }
        // DOWNLOADING is sent only once a transfer is really about to start.
        broadcast("DOWNLOADING", intent);
        File partFile = new File(to_path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from_uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra("com.elvenix.TamerAshour.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 ends in an ERROR naming the code, before any .part file is
            // created.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.download_error_http, code));
                return;
            }
            // The MIME type is compared without parameters such as "; charset=utf-8".
            String contentType = connection.getContentType();
            // Example: "Text/HTML; charset=utf-8" becomes "text/html"; a missing Content-Type
            // becomes the empty text, which is rejected only if the list contains it.
            String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.elvenix.TamerAshour.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, getString(R.string.download_error_type, mimeType));
                return;
            }
            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Cancellation is checked once per block, so a CANCEL takes effect at the next
                    // read, and the block just read is not written.
                    if (isCancelled(from_uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // PROGRESS is sent for the first block and then at most every half second.
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progressIntent = event("PROGRESS", intent);
                        progressIntent.putExtra("com.elvenix.TamerAshour.extra.PROGRESS_BYTES", progressBytes);
                        progressIntent.putExtra("com.elvenix.TamerAshour.extra.TOTAL_BYTES", totalBytes);
                        broadcastManager.sendBroadcast(progressIntent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                partFile.delete();
                broadcast("CANCELLED", intent);
            } else if (partFile.renameTo(target)) {
                broadcastDownloaded(intent);
            } else {
                // A failed rename sends ERROR without ERROR_MESSAGE, because broadcastError adds
                // that extra only for a non-null message.
                partFile.delete();
                broadcastError(intent, null);
            }
        } catch (IOException ex) {
            // An I/O failure at any step, from connecting to closing the streams, removes the
            // partial file and sends the exception text as ERROR_MESSAGE.
            partFile.delete();
            broadcastError(intent, ex.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The action is the broadcast prefix plus the name, e.g. "PROGRESS" gives
     * "com.elvenix.TamerAshour.FileDownloader.broadcast.PROGRESS".
     */
    private Intent event(String name, Intent request) {
        Intent intent = new Intent("com.elvenix.TamerAshour.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvenix.TamerAshour.extra.FROM_URI", request.getStringExtra("com.elvenix.TamerAshour.extra.FROM_URI"));
        intent.putExtra("com.elvenix.TamerAshour.extra.TO_PATH", request.getStringExtra("com.elvenix.TamerAshour.extra.TO_PATH"));
        intent.putExtra("com.elvenix.TamerAshour.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.elvenix.TamerAshour.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void broadcast(String name, Intent request) {
        broadcastManager.sendBroadcast(event(name, request));
    }

    private void broadcastDownloaded(Intent request) {
        Intent intent = event("DOWNLOADED", request);
        intent.putExtra("com.elvenix.TamerAshour.extra.AUTOPLAY",
                request.getBooleanExtra("com.elvenix.TamerAshour.extra.AUTOPLAY", false));
        // The cast picks the Parcelable overload of putExtra; a missing AUTOPLAY_INTENT is passed
        // on as null.
        intent.putExtra("com.elvenix.TamerAshour.extra.AUTOPLAY_INTENT",
                (Parcelable) request.getParcelableExtra("com.elvenix.TamerAshour.extra.AUTOPLAY_INTENT"));
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = event("ERROR", request);
        if (message != null) {
            intent.putExtra("com.elvenix.TamerAshour.extra.ERROR_MESSAGE", message);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
