/*
 * Turns a stream uri into a Track of listener counts, bitrate and song title. It fetches the
 * server's status page on the worker thread and parses it with two patterns. doInBackground
 * returns either a Track or an Integer error code, and onPostExecute tells them apart by type
 * before calling the listener. The url field carries the uri the task was executed with from the
 * worker step to the main-thread step.
 */
package com.elvenix.TamerAshour;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's server stats from the SHOUTcast-style status page "7.html" beside the
 * stream (for "http://host:8000/live" that is "http://host:8000/7.html"), whose body is one line
 * "CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE". The listener hears on the main thread.
 * On failure it first gets onFetchFailed with the stream uri the task was executed with and
 * {@link #ERROR_CONNECTION} (no connection, an I/O error or an HTTP error status) or
 * {@link #ERROR_NO_DATA} (a page without the data line), then onTrackFetched(null), so the item is
 * still shown.
 */
public class MetadataFetchTask extends ProgressBlinkTask<String> {

    public interface Listener {
        void onTrackFetched(Track track);

        /**
         * A default method, so listeners that only want tracks need not implement it.
         */
        default void onFetchFailed(String url, int code) {
        }
    }

    static final int ERROR_CONNECTION = -1;
    static final int ERROR_NO_DATA = -3;

    /**
     * BODY takes the text between the first <body> tag and the first </body> after it, across line
     * breaks.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * DATA must match the whole body text. Six comma-separated numbers come first, and everything
     * after the sixth comma is the title, so a title may hold commas. At most nine digits keep
     * parseInt below Integer.MAX_VALUE. Example: "12,1,40,100,30,128,Artist - Song, Live" gives 12
     * current listeners, status 1, peak 40, max 100, unique 30, bitrate 128 and the title "Artist
     * - Song, Live".
     */
    private static final Pattern DATA = Pattern.compile("\\s*(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),"
            + "(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(.*?)\\s*", Pattern.DOTALL);

    private final Listener listener;
    private String url;

    public MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        this.url = params[0];
        String page;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(this.url), "7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The servers send the stream itself instead of the page to clients that are not
            // browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ERROR_CONNECTION;
            }
            page = read(connection.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return ERROR_CONNECTION;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return ERROR_NO_DATA;
        }
        Matcher data = DATA.matcher(body.group(1));
        if (!data.matches()) {
            return ERROR_NO_DATA;
        }
        Track track = new Track();
        track.currentListeners = Integer.parseInt(data.group(1));
        track.status = Integer.parseInt(data.group(2));
        track.peakListeners = Integer.parseInt(data.group(3));
        track.maxListeners = Integer.parseInt(data.group(4));
        track.uniqueListeners = Integer.parseInt(data.group(5));
        track.bitrate = Integer.parseInt(data.group(6));
        track.setSongTitle(data.group(7));
        return track;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Track) {
            this.listener.onTrackFetched((Track) result);
            return;
        }
        // Any result that is not a Track is one of the Integer codes above, so the cast holds.
        this.listener.onFetchFailed(this.url, (Integer) result);
        this.listener.onTrackFetched(null);
    }

    /**
     * The page is a single short line; at most 16 KB are read, in case a server sends the stream.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Reading stops at the end of the stream or once the buffer holds at least 16384
            // bytes, whichever comes first.
            while (out.size() < 16384 && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The bytes are decoded as UTF-8, and the finally block closes the stream even when a
            // read throws.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
