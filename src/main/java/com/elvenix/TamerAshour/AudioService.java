/*
 * Drives one MediaPlayer at a time and holds the playback state that the screens read. play, skip
 * and onCompletion all end in startTrack, which releases the old player, picks a source and
 * prepares asynchronously. The player callbacks act only when their player is still the current
 * one. Every state change goes through setState, which copies the state into the playlist,
 * broadcasts it and updates the notification. A PLAY for a list the service does not hold parks
 * the list's id and index until the list arrives.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer, whether or not a screen is open. The
 * screens bind it (START) to read its state and hand it their playlist, and send it the actions
 * PLAY {TRACK_INDEX, PLAYER_TYPE}, PAUSE, STOP, PREV and NEXT with startService. Binding never
 * starts playback.
 *
 * Every change is broadcast locally with category DEFAULT: STATE_CHANGED {STATE, PLAYER_TYPE},
 * POSITION_CHANGED {SEEK_POSITION} after a seek, NOW_PLAYING_TEXT_CHANGED {NOW_PLAYING_TEXT},
 * TRACK_CHANGED, and ERROR {ERROR_MESSAGE} with a readable message.
 *
 * Asset tracks are opened from the APK's assets (folder/uri), a track with a downloaded copy in
 * the shared cache plays from that file, and every other track, the live stream included, is
 * streamed from its uri. At a track's end the next one follows the repeat mode; the shuffled
 * order is the playlist's own, since the screens shuffle the list itself.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names are sent as the STATE extra and read back with valueOf, so they keep this case.
     */
    public enum PlayerState {
        Preparing, Stopped, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.elvenix.TamerAshour.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.elvenix.TamerAshour.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.elvenix.TamerAshour.audio.action.STOP";
    private static final String ACTION_PREV = "com.elvenix.TamerAshour.audio.action.PREV";
    private static final String ACTION_NEXT = "com.elvenix.TamerAshour.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.elvenix.TamerAshour.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.elvenix.TamerAshour.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.elvenix.TamerAshour.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.elvenix.TamerAshour.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.elvenix.TamerAshour.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.elvenix.TamerAshour.extra.TITLE";

    /**
     * The shared cache file the screens choose; its map is registered in AudioCacheService.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the managers' hooks, which are static and run on their worker
     * threads. They post their work to the main thread.
     */
    private static volatile AudioService instance;

    /**
     * The index playback starts at when auto play is on and a playlist is handed over. The screens
     * set it to 0, with auto play off, whenever they hand over or adopt a playlist.
     */
    public int startIndex;
    /**
     * Read only in setPlaylist: when set, each handed-over list that no PLAY is waiting for starts
     * at startIndex.
     */
    private boolean autoPlay;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager localBroadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * Changed only in setState, so the playlist, the broadcast and the notification always follow
     * it.
     */
    private PlayerState state = PlayerState.Stopped;
    /**
     * The list the last state broadcast went out with: a screen shows only its own list's state.
     */
    private Playlist announcedPlaylist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private AudioItem currentItem;
    private String currentTitle;
    /**
     * False for assets and cached files. startTrack sets it before the data source.
     */
    private boolean streaming;
    /**
     * The PLAYER_TYPE of the last PLAY, sent with every state broadcast until the next PLAY.
     */
    private int playerType;

    /**
     * A PLAY for a playlist this service does not hold waits here for that list to arrive from
     * its manager (onPlaylistLoaded) or from a screen (setPlaylist).
     */
    private String pendingPlaylistId;
    /**
     * Never negative, because awaitPlaylist turns -1 into 0.
     */
    private int pendingTrackIndex;
    /**
     * Listens for the manager's PLAYLIST_NOT_LOADED during a wait. It is registered only when the
     * PLAY carried a manager prefix, and clearPendingPlaylist unregisters it.
     */
    private BroadcastReceiver pendingLoadReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        currentTitle = getString(R.string.no_track);
        // Channels exist only from Android O; on earlier versions the builder ignores the channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Set after the broadcast manager exists, since the work a hook posts may broadcast.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch. START_NOT_STICKY tells
        // the system not to recreate the service after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // STOP also drops a PLAY that is still waiting for its list, so a later load does not
            // start it.
            clearPendingPlaylist();
            stopPlayback();
        } else if (ACTION_PREV.equals(action)) {
            skip(-1);
        } else if (ACTION_NEXT.equals(action)) {
            skip(1);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The static is cleared only while it points here, so an instance created since then stays
        // registered.
        if (instance == this) {
            instance = null;
        }
        clearPendingPlaylist();
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    // the managers' hooks

    /**
     * Called on a manager's worker thread with a freshly loaded playlist. A service waiting for
     * that list plays the waiting track from it; a service holding another copy of the same list
     * takes the new one, keeping its place on the track that plays.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once here. The posted work then runs on the main thread, where all of the service's
        // fields are changed.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A waiting PLAY comes first: setPlaylist sees the matching pending id and
                    // starts the waiting track.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.setPlaylist(loaded);
                    } else if (service.playlist != loaded && loaded.isSamePlaylist(service.playlist)) {
                        if (service.currentItem != null) {
                            // Falls back to a lookup by uri when the item itself is not found.
                            // When neither lookup finds the track, the copy keeps its own current
                            // index.
                            int index = loaded.indexOf(service.currentItem);
                            if (index == -1) {
                                index = loaded.indexOf(service.currentItem.uri);
                            }
                            if (index != -1) {
                                loaded.setCurrentIndex(index);
                            }
                        }
                        // With autoPlay off, the player is untouched and only the held list object
                        // changes.
                        service.setPlaylist(loaded);
                    }
                }
            });
        }
    }

    /**
     * Called on a manager's worker thread with the expanded playlist, just before the manager
     * publishes it. The service takes it as it takes a loaded one.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    // the screens' calls

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The list may be null. The track that plays goes on playing; the list takes the player's
     * state. A PLAY waiting for this list is served now.
     */
    public void setPlaylist(Playlist playlist) {
        // Stored before the null check, so a null argument clears the held list.
        this.playlist = playlist;
        if (playlist == null) {
            return;
        }
        // A list without its own mode keeps the service's current mode.
        if (playlist.repeatMode != null) {
            repeatMode = playlist.repeatMode;
        }
        playlist.state = state;
        if (pendingPlaylistId != null && pendingPlaylistId.equals(playlist.id)) {
            int index = pendingTrackIndex;
            clearPendingPlaylist();
            // startTrack replaces the Preparing state that awaitPlaylist announced, and shows the
            // list's own title for the track.
            startTrack(index);
        } else if (autoPlay) {
            startTrack(startIndex);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Milliseconds into the track, or -1 without a prepared track.
     */
    public int getPosition() {
        // Both checks require a player, so a released player is never queried.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, or -1 while unknown: before the track is prepared, and
     * always for a live stream, which has no length whatever the player reports for it.
     */
    public int getDuration() {
        // startTrack always sets currentItem before creating a player, so the isLive check needs
        // no null check.
        return (isPlaying() || isPaused()) && !currentItem.type.isLive() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing && player != null;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused && player != null;
    }

    /**
     * True while a track is being prepared or plays.
     */
    public boolean isActive() {
        // Unlike isPlaying, this needs no player: a PLAY waiting for its list is Preparing without
        // one.
        return state == PlayerState.Preparing || state == PlayerState.Playing;
    }

    /**
     * True when the track comes over the network rather than from the APK or the cache.
     */
    public boolean isStreaming() {
        // streaming stays set after a stop, so hasTrack is what makes this false then.
        return streaming && hasTrack();
    }

    public boolean hasTrack() {
        return player != null && state != PlayerState.Stopped;
    }

    /**
     * The title of the track that plays, or no_track when stopped.
     */
    public String getCurrentTitle() {
        return currentTitle;
    }

    /**
     * The last track started, or null before the first.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int ms) {
        if (isPlaying() || isPaused()) {
            // The broadcast goes out at once, while MediaPlayer may still be completing the seek.
            player.seekTo(ms);
            Intent intent = new Intent("com.elvenix.TamerAshour.broadcast.POSITION_CHANGED");
            intent.putExtra("com.elvenix.TamerAshour.extra.SEEK_POSITION", ms);
            send(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The list's own mode wins. The field is the fallback for a null list or a list without a
        // mode.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Kept in both places, so the mode survives a later list that has no mode of its own.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Read from the list only; the service keeps no shuffle state of its own.
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode
                : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The action strings are private, so screens build their intents from these getters.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    // actions

    /**
     * TRACK_INDEX -1 (or none) means the list's current track, or the first. The track that is
     * already prepared or playing goes on, and is announced again when it now plays from another
     * list; a paused one resumes. With a PLAYLIST_ID this service does not hold (the
     * download-then-play intent), the list is loaded first through PLAYLIST_LOAD_INTENT, and TITLE
     * names the track in the notification meanwhile.
     */
    private void play(Intent intent) {
        // playerType is taken even when this PLAY ends in a wait or an error, so the next state
        // broadcast carries it.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Any earlier wait is dropped first. For example, while waiting for list A, a PLAY for the
        // held list B plays B, and A's later arrival no longer starts the track A was waiting for.
        clearPendingPlaylist();
        // A missing PLAYLIST_ID means the held list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            awaitPlaylist(intent, playlistId, index);
            return;
        }
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            // For example, with current index 3 in a list of 5, track 3 plays; an invalid current
            // index such as -1 plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The same player with the same track by uri and title at the current index does not
        // restart.
        if (player != null && index == playlist.getCurrentIndex() && currentItem != null
                && currentItem.isSameAs(playlist.getItem(index))) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
                return;
            }
            if (isActive()) {
                // announcedPlaylist differs after a fresh copy of the list was handed over.
                // Sending again lets the screen of the new copy show the track.
                if (announcedPlaylist != playlist) {
                    setState(state);
                    broadcastNowPlaying(currentTitle);
                }
                return;
            }
        }
        // Every other case, a stopped track included, starts the track anew on a fresh player.
        startTrack(index);
    }

    private void awaitPlaylist(Intent intent, String playlistId, int index) {
        pendingPlaylistId = playlistId;
        // Here -1 becomes 0, not the list's current track as it does in play.
        pendingTrackIndex = index < 0 ? 0 : index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        // The old track stops at once. Preparing, with TITLE or no_track, shows while the list
        // loads, and isActive is true meanwhile.
        releasePlayer();
        currentTitle = title != null ? title : getString(R.string.no_track);
        // setState also rebuilds the notification, whose tap target during the wait is the pending
        // id rather than the held list.
        setState(PlayerState.Preparing);
        // A list the manager cannot load (never saved, or stale) ends the wait with an error.
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            pendingLoadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    clearPendingPlaylist();
                    stopPlayback();
                    broadcastError(getString(R.string.error_no_playlist));
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            localBroadcastManager.registerReceiver(pendingLoadReceiver, filter);
        }
        // Without a load intent nothing requests the list. The wait then lasts until the list
        // arrives or a PLAY or STOP ends it.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                clearPendingPlaylist();
                stopPlayback();
                broadcastError(getString(R.string.error_no_playlist));
            }
        }
    }

    /**
     * pendingTrackIndex is left as it is, because only the id marks a wait.
     */
    private void clearPendingPlaylist() {
        pendingPlaylistId = null;
        if (pendingLoadReceiver != null) {
            localBroadcastManager.unregisterReceiver(pendingLoadReceiver);
            pendingLoadReceiver = null;
        }
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE while Preparing does nothing.
        if (isPlaying()) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    /**
     * Moves one track back or forward and plays it. At either end of the list it stays put,
     * unless the repeat mode is ALL_TRACKS, which wraps around.
     */
    private void skip(int step) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // For example, current 0 with step -1 gives -1, which wraps to size - 1 under ALL_TRACKS
        // and otherwise does nothing. Current -1 with step 1 gives 0.
        int index = playlist.getCurrentIndex() + step;
        if (!playlist.isValidIndex(index)) {
            if (getRepeatMode() != Playlist.RepeatMode.ALL_TRACKS) {
                return;
            }
            index = step > 0 ? 0 : playlist.size() - 1;
        }
        startTrack(index);
    }

    private void stopPlayback() {
        releasePlayer();
        currentTitle = getString(R.string.no_track);
        setState(PlayerState.Stopped);
    }

    // the player

    private void startTrack(int index) {
        // A null item, whether from having no list or from getItem, stops playback instead.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stopPlayback();
            return;
        }
        // Releasing first keeps at most one MediaPlayer alive at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // An empty or null title falls back to the uri, so an untitled web track shows its URL.
        currentTitle = !TextUtils.isEmpty(item.title) ? item.title : item.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                streaming = false;
                String folder = playlist.folder;
                // Assets open from folder/uri; for example, folder a and uri b.mp3 open a/b.mp3.
                // An empty or null folder opens the uri alone.
                AssetFileDescriptor descriptor = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    // Offset and length locate the asset inside the APK. The player no longer
                    // needs the descriptor once setDataSource returns, so it is closed here.
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                // Live streams skip the cache lookup, and a web track with no copy on disk streams
                // from its uri.
                String path = item.type.isLive() ? null : getCachedPath(item.uri);
                streaming = path == null;
                player.setDataSource(path != null ? path : item.uri);
            }
            // TRACK_CHANGED, then Preparing, then the title go out before prepareAsync; onPrepared
            // later moves the state to Playing.
            send(new Intent("com.elvenix.TamerAshour.broadcast.TRACK_CHANGED"));
            setState(PlayerState.Preparing);
            broadcastNowPlaying(currentTitle);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any failure to open or set the source ends in fail, which stops playback and
            // broadcasts unable_to_play_track.
            fail();
        }
    }

    /**
     * The downloaded copy of a track, if the shared cache holds one that is still on disk.
     */
    private static String getCachedPath(String uri) {
        // Only the shared file's map is consulted, and only while it is registered; with no map
        // registered, the track streams.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && uri != null && cache.isCached(uri)) {
            String path = cache.getPath(uri);
            // A cached entry whose file is gone counts as not cached.
            if (path != null && new File(path).isFile()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A prepared callback from a player replaced in the meantime is ignored.
        if (mp == player) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * ONE_TRACK plays the same track again; otherwise the next one follows, and after the last
     * ALL_TRACKS starts over while OFF stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // For example, with three tracks at index 2, ONE_TRACK replays track 2, ALL_TRACKS goes to
        // track 0, and OFF stops.
        int index = playlist != null ? playlist.getCurrentIndex() : -1;
        Playlist.RepeatMode mode = getRepeatMode();
        if (mode == Playlist.RepeatMode.ONE_TRACK && playlist != null && playlist.isValidIndex(index)) {
            startTrack(index);
            return;
        }
        if (playlist != null && playlist.isValidIndex(index + 1)) {
            startTrack(index + 1);
        } else if (playlist != null && mode == Playlist.RepeatMode.ALL_TRACKS && playlist.size() > 0) {
            startTrack(0);
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /**
     * The track cannot be played: playback stops and the screens show why.
     */
    private void fail() {
        // The title is kept first because stopPlayback replaces it with no_track.
        String title = currentTitle;
        stopPlayback();
        broadcastError(getString(R.string.unable_to_play_track, title));
    }

    private void releasePlayer() {
        if (player != null) {
            // Releasing leaves state unchanged; callers set state afterwards.
            player.release();
            player = null;
        }
    }

    // state, broadcasts and the notification

    private void setState(PlayerState newState) {
        state = newState;
        // Recorded so that play can re-announce when a different list object now holds the track.
        announcedPlaylist = playlist;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent("com.elvenix.TamerAshour.broadcast.STATE_CHANGED");
        intent.putExtra("com.elvenix.TamerAshour.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
        updateNotification();
    }

    private void broadcastNowPlaying(String text) {
        Intent intent = new Intent("com.elvenix.TamerAshour.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.elvenix.TamerAshour.extra.NOW_PLAYING_TEXT", text);
        send(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent("com.elvenix.TamerAshour.broadcast.ERROR");
        intent.putExtra("com.elvenix.TamerAshour.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * In the foreground while a track is prepared or plays; a paused track keeps its notification
     * and a stop removes it.
     */
    private void updateNotification() {
        if (state == PlayerState.Stopped) {
            // Stopped leaves the foreground and removes the notification.
            stopForeground(true);
        } else if (state == PlayerState.Paused) {
            // Paused leaves the foreground but keeps the notification, posted again with the pause
            // icon and not ongoing, so the user can dismiss it.
            stopForeground(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(NOTIFICATION_ID, buildNotification());
        } else {
            // Preparing and Playing keep the service in the foreground, so it keeps running with
            // no screen bound.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * A tap reopens the screen that owns the playlist: its id is that screen's class name.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(currentTitle)
                .setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOngoing(state != PlayerState.Paused)
                .setShowWhen(false);
        // A pending id wins, so a tap during a wait opens the screen that asked for that list.
        String screen = pendingPlaylistId != null ? pendingPlaylistId : playlist != null ? playlist.id : null;
        if (screen != null) {
            Intent intent = new Intent().setClassName(this, screen);
            intent.putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent for the same
            // screen. FLAG_IMMUTABLE exists only from M.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        }
        return builder.build();
    }
}
