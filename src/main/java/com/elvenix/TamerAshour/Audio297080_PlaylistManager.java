/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one request intent at a time, and reports each outcome through local broadcasts.
 * Each step's status goes into the volatile field and is also committed to private shared
 * preferences, so the static helpers such as readStatus can answer for other components without a
 * service instance. The loaded or expanded playlist sits in a static field, and EXPAND and SAVE
 * work on whatever it holds, so a successful LOAD or a setCurrentPlaylist call must come first.
 * Cancel requests are caught on the main thread in onStartCommand, which flags the loader and
 * expander the worker may be using.
 */
package com.elvenix.TamerAshour;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio297080_PlaylistManager extends IntentService {
    /**
     * Preferences file holding the single "STATUS" key, written by setStatus and read by
     * readStatus.
     */
    private static final String AUDIO_297080_PREFS_NAME = "com.elvenix.TamerAshour.Audio297080.PlaylistManager";

    /**
     * Shared by the request actions and the broadcast actions; getActionPrefix hands it out.
     */
    private static final String ACTION_PREFIX = "com.elvenix.TamerAshour.Audio297080.PlaylistManager.";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Used both on incoming request intents and on outgoing broadcasts, so receivers can tell
     * which file a result belongs to.
     */
    static final String EXTRA_FILENAME = "com.elvenix.TamerAshour.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID = "com.elvenix.TamerAshour.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Zero turns the staleness check off, which is what createLoadIntent sends; when the extra is
     * absent onHandleIntent falls back to 24*60*60*1000 = 86,400,000 ms, one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.elvenix.TamerAshour.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource IDs of string arrays read on EXPAND; a missing extra reads as 0.
     */
    static final String EXTRA_FILES_RES_ID = "com.elvenix.TamerAshour.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID =
        "com.elvenix.TamerAshour.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.elvenix.TamerAshour.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.elvenix.TamerAshour.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Ignored when the filename extra is the empty string; a missing (null) filename still lets it
     * through, and savePlaylist then ends in ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.elvenix.TamerAshour.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Carries status.name() on error and not-loaded broadcasts.
     */
    static final String EXTRA_STATUS = "com.elvenix.TamerAshour.PlaylistManager.extra.STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives each service instance and can be read through
     * getCurrentPlaylist without one.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by onStartCommand on the main thread and read by the worker; once true it stays
     * true for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy reach the loader or expander the worker is
     * using, to cancel it.
     */
    private volatile Playlist.PlaylistLoader fileIo;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast call can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio297080_PlaylistManager() {
        super("Audio297080_PlaylistManager");
    }

    /**
     * A max age of 0 means the file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio297080_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the read succeeds and is fresh enough; otherwise returns null
     * with status STALE, NOT_FOUND or ERROR_LOADING, except after a cancel, when status is left as
     * it was. Example: maxAgeMillis 86,400,000 and a file written 90,000,000 ms ago give ageMillis
     * above the limit, so status becomes STALE and null comes back.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before reading so a cancel from onStartCommand can mark this loader
        // mid-read.
        fileIo = new Playlist.PlaylistLoader();
        if (fileIo != null) {
            // Default outcome; stays ERROR_LOADING when the read finishes but hasFailed reports
            // true or an IOException is thrown.
            PlaylistStatus statusCode = PlaylistStatus.ERROR_LOADING;
            try {
                // Captured before the read, so time spent reading is not counted in the file's
                // age.
                long now = System.currentTimeMillis();
                fileIo.read(this, filename);
                if (!fileIo.isCancelled() && !fileIo.hasFailed()) {
                    long ageMillis = now - fileIo.timestamp;
                    // A timestamp in the future gives a negative age and is also treated as stale.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        statusCode = PlaylistStatus.STALE;
                    } else{
                        playlist = fileIo.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before returning; the caller then stores the
                        // playlist as current and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                } else if (fileIo.isCancelled()) {
                    // A cancelled read returns null without changing the status; the caller
                    // reports the cancel.
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException because it is a subclass of it.
                statusCode = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(statusCode);
        }

        return playlist;
    }

    /**
     * Reads the persisted value, so it works from any context; returns UNKNOWN when no status has
     * been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(AUDIO_297080_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; bad arguments and write IOExceptions
     * both fall through to ERROR_SAVING plus an error broadcast, while success ends in SAVED and a
     * saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader in the field; onDestroy leaves it alone while status is
            // SAVING.
            fileIo = new Playlist.PlaylistLoader(playlist);
            if (fileIo != null) {
                try {
                    fileIo.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(ACTION_PLAYLIST_SAVED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentBroadcast);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call on another thread sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(AUDIO_297080_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Includes the current status so receivers can tell which step failed; filename and playlist
     * ID are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(ACTION_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intentBroadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two checks below, this goes by the persisted status, not by this instance's field.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusCode = readStatus(contextWrapper);
        return (statusCode == PlaylistStatus.LOADING
            || statusCode == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusCode = readStatus(contextWrapper);
        return (statusCode == PlaylistStatus.SAVING
            || statusCode == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled on destroy; the expander is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING && fileIo != null
                && (fileIo.isStarted() || fileIo.isRunning())) {
            fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so it is visible for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = null;
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // Blocks on the worker thread until the read finishes or is cancelled.
                playlist = loadPlaylist(filename, maxAge);

                // Any cancellation wins over a loaded result and is reported as an error broadcast
                // with CANCELLED_LOADING.
                if (cancelled || (fileIo != null && fileIo.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(
                                ACTION_PLAYLIST_LOADED);
                        intentBroadcast.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast goes out, so receivers
                        // calling getCurrentPlaylist see the new playlist.
                        setCurrentPlaylist(playlist);
                        intentBroadcast.putExtra(EXTRA_FILENAME,
                                filename);
                        intentBroadcast.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);

                        broadcastManager.sendBroadcast(intentBroadcast);
                    }
                } else {
                    // Status here is whatever loadPlaylist left, such as STALE or NOT_FOUND, so
                    // receivers can decide to retry or rebuild.
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(
                            ACTION_PLAYLIST_NOT_LOADED);
                    intentBroadcast.addCategory(
                            Intent.CATEGORY_DEFAULT);
                    intentBroadcast.putExtra(EXTRA_STATUS,
                            status.name());
                    intentBroadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(intentBroadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the current playlist; with none, it fails at once
                // with ERROR_EXPANDING.
                Playlist expandingPlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;

                if (expandingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = expandingPlaylist.id;
                    // The four arrays are passed to addTracks together and are read as parallel
                    // per-track lists.
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(
                                    EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean shouldSave = false;
                    if (!("".equals(filename))) {
                        shouldSave = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before expansion starts skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                        return;
                    } else {
                        if (expandingPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Assigned to the field before the build so a cancel can interrupt
                                // it; the original playlist's metadata is copied across so the
                                // expanded one keeps it.
                                expander = new Playlist.PlaylistExpander(
                                        expandingPlaylist.id,
                                        expandingPlaylist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(
                                            filesResId);
                                    String[] titles =
                                            res.getStringArray(
                                                    titlesResId);
                                    String[] descriptions =
                                            res.getStringArray(
                                                    descriptionsResId);
                                    String[] trackTypes =
                                            res.getStringArray(
                                                    typesResId);

                                    expander.description =
                                            expandingPlaylist.description;
                                    expander.author =
                                            expandingPlaylist.author;
                                    expander.category =
                                            expandingPlaylist.category;
                                    expander.artwork =
                                            expandingPlaylist.artwork;
                                    expander.shuffleMode =
                                            expandingPlaylist.shuffleMode;
                                    expander.repeatMode =
                                            expandingPlaylist.repeatMode;

                                    expandedPlaylist = expander
                                            .addTracks(files, titles,
                                                    descriptions,
                                                    trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // The expander's own cancel flag is checked before its result, so a cancelled
                    // build is never published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; currentPlaylist is
                        // replaced with it below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(
                                    ACTION_PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, matching the
                            // LOAD path.
                            setCurrentPlaylist(expandedPlaylist);
                            intentBroadcast.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);

                            broadcastManager.sendBroadcast(intentBroadcast);
                        }

                        // Runs after the EXPANDED broadcast on the same worker thread, so status
                        // then moves on to SAVING and SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current; a null playlist ends in ERROR_SAVING inside
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(
                        EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here; see onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a cancel reaches the job in
        // progress instead of waiting behind it in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (fileIo != null) {
                fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Asks the service to stop; the cancelled flag and the loader and expander states set
            // above are what the worker checks.
            stopSelf();
        }

        // The CANCEL intent is still handed to IntentService and queued, and onHandleIntent
        // ignores it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }
}
