/*
 * Runs MediaMetadataRetriever on AsyncTask's background thread with the uri given to execute, and
 * delivers the tags to the callback from onPostExecute.
 */
package com.elvenix.TamerAshour;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a web file (not a live stream) from its uri. The callback always runs on the
 * main thread, with null when the tags could not be read.
 */
public class StreamInfoTask extends ProgressBlinkTask<String> {
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        // A new retriever for each run, released in finally whether reading succeeded or not.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A network uri needs the form with headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A null result casts to null. A cancelled task gets onCancelled instead, so the callback
        // is not called then.
        this.callback.onTrackInfo((TrackMetadata) result);
    }

    /**
     * Any tag the file lacks stays null.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }
}
