/*
 * Runs each request on IntentService's worker thread, one at a time. onHandleIntent picks the
 * target folder and label from the type; save opens the track through open, copies it with copy
 * and registers it; the new uri then becomes the type's default. Toasts go through the main-thread
 * handler made in onCreate, because the worker thread has no looper. Any IOException or
 * RuntimeException along the way ends in the error toast and the ERROR broadcast instead.
 */
package com.elvenix.TamerAshour;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound. The screens start it
 * only after their checks (write-settings access, storage permission, storage mounted, not a live
 * stream, a phone radio for a ringtone). The track is copied into the public Ringtones,
 * Notifications or Alarms folder of external storage, registered in MediaStore and set as the
 * default of its type.
 * The user is told in a toast; RINGTONE_SET or ERROR is broadcast locally.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.elvenix.TamerAshour.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.elvenix.TamerAshour.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.elvenix.TamerAshour.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.elvenix.TamerAshour.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.elvenix.TamerAshour.SetRingtoneService.ERROR";

    /**
     * The cache file every screen selects; a web file downloaded there is copied from disk.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Created in onCreate, which runs before any onHandleIntent, so toast always finds it set.
     */
    private Handler handler;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * RINGTONE_TYPE is RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type counts as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directory;
        int label;
        // Any type other than notification (2) or alarm (4) takes the ringtone folder and label;
        // for example, 2 gives the Notifications folder and the notification_sound label.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            label = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            label = R.string.alarm_sound;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
            label = R.string.ringtone;
        }

        try {
            Uri uri = save(item, folder, directory, type);
            // Reached only after save returned a registered uri, so a failure in save leaves the
            // current default as it was.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // ringtone_set receives the track's title and the type's label as its two format
            // arguments.
            toast(getString(R.string.ringtone_set, item.title, getString(label)));
            broadcast(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // RuntimeException: e.g. a SecurityException when write-settings access was withdrawn
            e.printStackTrace();
            toast(getString(R.string.unable_to_set_ringtone, getString(label)));
            broadcast(BROADCAST_ERROR);
        }
    }

    /**
     * The copy keeps the track's file name, e.g. "http://host/audio/a.wav" gives "a.wav", in the
     * public folder of the type. From Android 10 on MediaStore creates the file there and the
     * track is written through it; before, the file is written there and registered by its path.
     */
    private Uri save(AudioItem item, String folder, String directory, int type) throws IOException {
        // The same name serves as the MediaStore display name and, before Android 10, as the file
        // name on disk, so two tracks with one file name end up in the same place.
        String name = Uri.parse(item.uri).getLastPathSegment();
        // Null for an unknown extension; the MIME column is then left out.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Exactly one of the three flags is true for types 1, 2 and 4; IS_MUSIC false keeps the
        // copy from being listed as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();

        // Opened before any MediaStore row is made, so a track that cannot be read leaves nothing
        // behind.
        InputStream in = open(item, folder);
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // IS_PENDING 1 hides the new row from other apps while the bytes are written; the
                // update below clears it.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // insert gives null when the provider refuses the row; that is turned into an
                // IOException so the caller reports an error.
                if (uri == null) {
                    throw new IOException("MediaStore did not take " + name);
                }
                // copy closes the output stream itself; the input is closed by the finally below.
                copy(in, resolver.openOutputStream(uri));
                ContentValues written = new ContentValues();
                written.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, written, null, null);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is ignored; a folder that is still missing shows up as a
                // failure of the FileOutputStream.
                dir.mkdirs();
                File file = new File(dir, name);
                // An existing file of the same name is overwritten.
                copy(in, new FileOutputStream(file));
                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                // MediaStore keeps one row per path, so an earlier copy's row goes first.
                Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                uri = resolver.insert(table, values);
                if (uri == null) {
                    throw new IOException("MediaStore did not take " + path);
                }
            }
            return uri;
        } finally {
            // Runs on success and on failure alike; for a web file this closes the HTTP stream.
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8 KB chunks until read returns -1, so an empty source gives an empty file.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // out is closed even when a read or write fails, so a failed copy leaves no open file;
            // in remains the caller's to close.
            out.close();
        }
    }

    /**
     * An asset is read from folder/uri (uri alone without a folder), a downloaded web file from
     * the cache, any other web file from its uri.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "audio" and uri "a.mp3" open the asset "audio/a.mp3"; a null or
            // empty folder opens "a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        // The cache may not be registered yet (null), and a cached entry whose file is gone falls
        // through to the network.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && cache.isCached(item.uri)) {
            File cached = new File(cache.getPath(item.uri));
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // getResponseCode connects and follows redirects within the same protocol; only a final
        // 200 is read.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // The connection is closed before throwing, since no stream will be handed back.
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    private void toast(final String text) {
        // Posted to the main looper because a Toast needs a looper thread; the text was already
        // built on the worker.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT to match, because every category of an
        // intent has to appear in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A local broadcast reaches only receivers in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
