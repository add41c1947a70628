package com.elvenix.TamerAshour;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvenix.TamerAshour.Playlist.ShuffleMode;
import com.elvenix.TamerAshour.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio297078 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm sounds.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * This request code is for the system write-settings screen and is handled in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_SET_SYSTEM_PERMISSIONS = 50;

    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    private static AndromoActivity.ParentActivityHelper navigationHelper = new AndromoActivity.ParentActivityHelper();

    int appNameResId = -1;

    private final static String LISTINDEX = "listIndex";
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 means no request is pending.
     */
    private int pendingRingtoneRequest = -1;
    private int pendingTrackIndex = -1;
    private boolean cacheServiceBound;
    private StreamType playerType = StreamType.STREAM;
    private Toast toast = null;
    /**
     * While this is true, showToast shows nothing (see disableTrackInfoToasts).
     */
    private boolean toastsDisabled;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * -1 means there is no explicit track to auto play.
     */
    private int autoPlayTrackIndex = -1;
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    private MenuItem refreshMenuItem;
    /**
     * This is true while the refresh indicator is owed to a menu item that does not exist yet.
     */
    private boolean progressWhenReady;
    /**
     * This decides whether the options menu keeps its refresh item.
     */
    private boolean needRefreshAction;
    private int displayRotation = -1;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;

    // For track details
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    int trackInfoScrollY;
    /**
     * Both icon colors start equal and are replaced in applyThemeColors.
     */
    private int lightIconColor = 0xdfffffff;
    private int darkIconColor = 0xdfffffff;
    private int toolbarColor;

    ProgressBlinkTask infoTask;

    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioService audioService;
    private boolean audioServiceBound = false;
    private boolean bindPending = false;
    private String statusText;

    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheService;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private boolean blinkVisible = false;

    /**
     * The handler is created on the thread that constructs the activity, so posted runnables run
     * there.
     */
    private final Handler mainHandler = new Handler();

    /**
     * It is compared in isNewHtml and is saved and restored with the instance state.
     */
    volatile String lastHtml;

    /**
     * On connect, this adopts or seeds the service's playlist and runs any pending auto play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            bindSeekBar();
            // A paused track on this playlist shows the blinking time right after reconnecting.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist savedPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one gets this activity's playlist,
                // without autoplay. A service holding a different, non-empty playlist is left
                // untouched.
                if (savedPlaylist != null && savedPlaylist.size() != 0) {
                    // When the service already holds this playlist, the activity adopts the
                    // service's object so both share one current index and state, and the adapter
                    // is pointed at it.
                    if (playlist.isSamePlaylist(savedPlaylist)) {
                        // Set the saved playlist as the current one
                        playlist = savedPlaylist;
                        // Whenever the service's playlist is adopted or replaced here, startIndex
                        // goes back to 0 and autoplay is switched off.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(savedPlaylist);
                        }
                    }
                } else {
                    // Use this playlist, and don't autoplay
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit index from the launching intent wins over a plain pending auto play,
                // which starts at track 0. Both are cleared so a reconnect does not play again.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The cache file names are set again on every connection.
            audioCacheService.setCacheFilename("audio_cache.dat");
            audioCacheService.mergeCache("Audio297078_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    @Override
    public void onTrackSelected(int position) {
        // position can be -1
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Item ids carry the track position and group ids carry the action; onContextItemSelected
        // reads both back.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices with telephony.
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio297078_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the system write-settings screen, the stored request resumes only if the
        // permission is now held; otherwise it is forgotten.
        if (requestCode == REQUEST_CODE_SET_SYSTEM_PERMISSIONS) {
            if (canWriteSettings()) {
                if (pendingRingtoneRequest != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRingtoneRequest, pendingTrackIndex);
                }
            } else {
                pendingRingtoneRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();

        // Play hands the service this playlist and resumes at the playlist's current index, or at
        // 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                // Play or resume
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.elvenix.TamerAshour.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.elvenix.TamerAshour.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist, prev and next go to the service. Otherwise
            // only the local current index moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE.
            ShuffleMode mode = getShuffleMode();
            String message;
            if (mode == ShuffleMode.SEQUENTIAL) {
                mode = ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(mode, message);
        } else if (id == R.id.indicator_repeat) {
            RepeatMode mode = getRepeatMode();
            String message;
            // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF.
            switch (mode) {
                case OFF:
                    mode = RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    mode = RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    mode = RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            setRepeatMode(mode, message);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // The group id selects the action and the item id is the track position; -1 goes to super.
        int groupId = item.getGroupId();
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (groupId) {
            case 1:
                // Setting ringtone
                handled = true;
                // Write-settings is checked first. If it is missing, the user is sent to the
                // settings screen and the storage request resumes from onActivityResult.
                if (ringtoneEnabled) {
                    // Setting a ringtone requires WRITE_STORAGE and WRITE_SETTINGS permissions
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
                    }
                }
                break;
            case 2:
                // Setting notification sound
                handled = true;
                if (notificationEnabled) {
                    // Setting a sound requires WRITE_STORAGE and WRITE_SETTINGS permissions
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case 3:
                // Setting alarm sound
                handled = true;
                if (alarmEnabled) {
                    // Setting a sound requires WRITE_STORAGE and WRITE_SETTINGS permissions
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, position);
                    }
                }
                break;
            case 4: {
                // Share
                handled = true;
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String message = buildNowPlayingText(selectedItem);
                            if (message.length() == 0) {
                                String name = ColorResolver.resolve(this, appNameResId);
                                message = getString(R.string.listening_to, name);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6:
                // Track info
                handled = true;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and then play. pendingIntent starts AudioService's PLAY action at this
            // position, carrying the playlist id, the manager prefix, the title and a second
            // PendingIntent that reloads the playlist file.
            case 11:
                // Download item and play it when done
                handled = true;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Each PendingIntent gets its own request code. PendingIntent matching
                        // ignores extras, so reusing a code with an equal intent and flags 0 would
                        // return an existing PendingIntent that still holds its old extras.
                        int requestCode = RequestCodeGenerator.next();
                        String title = audioItem.title;
                        Intent autoPlayIntent = new Intent("com.elvenix.TamerAshour.audio.action.PLAY", null,
                                this, AudioService.class);
                        autoPlayIntent.putExtra("com.elvenix.TamerAshour.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.elvenix.TamerAshour.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.elvenix.TamerAshour.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        autoPlayIntent.putExtra("com.elvenix.TamerAshour.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio297078_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.elvenix.TamerAshour.extra.TITLE", title);
                        }
                        // A PLAY for this list while the service holds another loads it from
                        // its file, so the rows are saved first.
                        savePlaylist();
                        Intent playlistLoadIntent = Audio297078_PlaylistManager.createLoadIntent(this,
                                "Audio297078_playlist.json");
                        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this,
                                RequestCodeGenerator.next(), playlistLoadIntent, 0);
                        autoPlayIntent.putExtra("com.elvenix.TamerAshour.extra.PLAYLIST_LOAD_INTENT",
                                playlistLoadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, autoPlayIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise the same request goes out as a DOWNLOAD intent that starts
                            // the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                Intent intent = new Intent("com.elvenix.TamerAshour.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elvenix.TamerAshour.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.elvenix.TamerAshour.extra.AUTOPLAY", true);
                                intent.putExtra("com.elvenix.TamerAshour.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            // This returns before the analytics calls below.
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Queue item to cache
                handled = true;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            // Queue download
                            Intent intent = new Intent("com.elvenix.TamerAshour.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elvenix.TamerAshour.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.elvenix.TamerAshour.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel downloading or queued download
                handled = true;
                // Cancel needs a bound cache service; unlike download, queue and delete, it has no
                // intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: // fall through
            case 15:
                // Play
                handled = true;
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                handled = true;
                // Pause and stop reach the service only when it holds this playlist and the row is
                // playable. startIndex and autoplay are reset first.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isItemPlayable(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop
                handled = true;
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isItemPlayable(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Reset progress
                handled = true;
                // When the service is on this playlist, the track is also rewound. Otherwise only
                // the cached progress is reset, and the list is redrawn only if something changed.
                boolean notify = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isItemPlayable(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(position), 0);
                        }
                        notify = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(position), 0);
                            notify = true;
                        }
                    }

                    if (notify) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete item
                handled = true;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.elvenix.TamerAshour.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elvenix.TamerAshour.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio297078_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                // Hide stub view
                stub.setVisibility(View.GONE);
            }
        }

        // Playback controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton= (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton= (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        // -1 marks the app name resource id as not yet resolved.
        if (appNameResId == -1) {
            appNameResId = ColorResolver.resolve(this);
        }
        boolean trackInfoPending;
        // This restores the track-info state, the status line and the refresh flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A fetch that was running before recreation counts as pending track info, which makes
            // the load below use a maximum age of 0.
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        // We may be called from a notification
        Intent intent = getIntent();
        // A recreated screen has already used its launch's track.
        if (intent != null && savedInstanceState == null) {
            // -1 means the launching intent asked for no particular track.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending starts false on every create, so only an explicit track index starts
        // playback once the service connects.
        autoPlayPending = false;

        // We need to load the playlist
        if (!Audio297078_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable decides between loading the playlist through the manager service and
            // building it here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio297078_track_types,
                    R.array.Audio297078_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. While the track-info dialog is
                // showing, or its fetch is pending, 0 is passed as the maximum age instead.
                long maxAgeMillis = !showingTrackInfo && !trackInfoPending
                        ? 86400000L
                        : 0L;
                startPlaylistLoad(maxAgeMillis);
            } else {
                // When not prepared, the playlist is built synchronously from the parallel arrays
                // of files, titles, descriptions and types.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.cacheKey = "Audio297078/playlist_779105_532887_297078";
                builder = builder.withResources(this,
                        R.array.Audio297078_track_files,
                        R.array.Audio297078_track_titles,
                        R.array.Audio297078_track_descriptions,
                        R.array.Audio297078_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already working. The expandable flag is recomputed only on a fresh
            // start, because otherwise the bundle restored it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio297078_track_types,
                        R.array.Audio297078_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The refresh indicator is restarted for an expansion that is still running.
            if (Audio297078_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        // Keep track of display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation stays -1 when no display is returned.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors use the theme's toolbar color until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track details; dialog 3 is the indeterminate progress shown while
        // they are fetched. Both dismiss paths of dialog 2 clear showingTrackInfo, so it is not
        // reopened after recreation.
        switch (id) {
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(
                        this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling only acts while a fetch task exists: it stops the task, forgets the
                // item and drops the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When share is visible it is forced into the toolbar; otherwise it is removed from the
        // menu.
        if (shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only while a refresh action is wanted. A refresh that started
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // Any running track-info fetch is stopped and its item dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on: // fall through
            case R.id.shuffle_mode_off:
                handled = false;
                ShuffleMode mode = item.getItemId() == R.id.shuffle_mode_on
                        ? ShuffleMode.SHUFFLE
                        : ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.repeat_mode_all: // fall through
            case R.id.repeat_mode_off: // fall through
            case R.id.repeat_mode_single:
                // A repeat change needs a playlist; without one the item falls through to super.
                if (playlist != null) {
                    RepeatMode repeatMode;
                    switch (item.getItemId()) {
                        case R.id.repeat_mode_off:
                            repeatMode = RepeatMode.OFF;
                            break;
                        case R.id.repeat_mode_all:
                            repeatMode = RepeatMode.ALL_TRACKS;
                            break;
                        case R.id.repeat_mode_single:
                            repeatMode = RepeatMode.ONE_TRACK;
                            break;
                        default:
                            repeatMode = RepeatMode.OFF;
                            break;
                    }
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String message = "";
                // Share prefers what the service is playing, even from another playlist. A title
                // equal to the no-track text is skipped, and the uri is appended only when the
                // item allows it.
                if (audioService != null && audioService.hasTrack()) {
                    // We are playing something
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShowUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Otherwise the playlist's current item is used, if one is set.
                    message =
                            buildNowPlayingText(playlist.getCurrentItem());
                }
                // This is the fallback text when nothing above produced a message.
                if (message.length() == 0) {
                    String name = ColorResolver.resolve(this, appNameResId);
                    message = getString(R.string.listening_to, name);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                Intent stopIntent = null;
                if (audioService != null) {
                    stopIntent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause saves the list scroll row, the player state and the current track to this
        // activity's own preferences.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView title;
        TextView text;
        switch (id) {
            case 2:
                // This runs each time dialog 2 is shown. Each optional field hides its heading,
                // divider and text together when it is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set up dialog
                    title =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        title.setText(titleText);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    text =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    text =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    text =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    text =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    text =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog's layout pass;
                                // scrolling before the content has a height would stay at 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Getting track info
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // For a live item, metadata is fetched only when its uri differs from
                    // lastHtml. The same uri shows just the item's title and description.
                    if (item.type.isLive()) {
                        // Live
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            Audio297078TrackListener callback = new Audio297078TrackListener(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, Track.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        Audio297078TrackInfoHandler callback = new Audio297078TrackInfoHandler(this, item);
                        // Local assets are opened with the playlist folder prefixed when it is
                        // set. For example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                        if (item.isAsset()) {
                            // Local
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String filename = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed. The catch then shows what the item itself knows.
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio297078ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // External
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after the fetch was cancelled, the
                    // progress dialog is removed on a later pass of the main loop.
                    if (mainHandler != null) {
                        mainHandler.post(new Audio297078UnableToGetInfoRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check appropriate options for this menu
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The submenu entry that matches the stored modes is checked each time the menu is
                // shown.
                item = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            // Check off the appropriate menu item
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                // grantResults can be empty when the request is interrupted, so length is checked
                // before index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
        // Pending state is cleared after every result, including request codes passed to super.
        pendingRingtoneRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a playlist loaded through the manager is refreshed on return. EXPANDED runs the
        // expansion again; SAVED reloads the saved file with the one-day maximum age.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio297078_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only a configuration change calls this, so the flag marks the rest of the life of an
        // instance that is being replaced.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingTrackItem is saved so that a recreated activity restores it in onCreate, and
        // dialog 3 starts the fetch again.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the details dialog is up.
        // Otherwise the key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // playerType is read again on every start, while the intents in this class send
        // PLAYER_TYPE 0.
        playerType = PodcastPreferences.getStreamType(this);

        // Bind to the AudioService
        if (!audioServiceBound && !bindPending) {
            // bindPending blocks a second bind while the first connection is still outstanding.
            bindPending = true;
            Intent intent = new Intent("com.elvenix.TamerAshour.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.elvenix.TamerAshour.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the AudioCacheService; onStop unbinds it.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when null. onStop unregisters and nulls them, so the next
        // onStart registers fresh ones.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elvenix.TamerAshour.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elvenix.TamerAshour.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elvenix.TamerAshour.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elvenix.TamerAshour.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elvenix.TamerAshour.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elvenix.TamerAshour.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elvenix.TamerAshour.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.elvenix.TamerAshour.Audio297078.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elvenix.TamerAshour.Audio297078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elvenix.TamerAshour.Audio297078.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elvenix.TamerAshour.Audio297078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elvenix.TamerAshour.Audio297078.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The seek bar is refreshed now in case the service is already bound.
        bindSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio297078_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding still waiting for its connection is released too.
        if (audioServiceBound || bindPending) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindPending = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These are cleared so that setTrackTitle and bindSeekBar look the views up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        // A paused track blinks again once the service connects on the next start.
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int darkBodyColor) {
        // -1 means no swatch. The controls' background is replaced only for a real color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(darkBodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName() {
        final String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * This is true only for a non-null uri that differs from lastHtml; a null uri never counts as
     * new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * The result is false when the cache service is not bound or the name is empty, so callers
     * treat the file as absent.
     */
    private boolean isCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * This clears the task fields at once, then posts the rest through mainHandler, so
     * removeDialog and showDialog run on the thread that created the activity.
     */
    void showTrackInfo(final AudioItem item, final Track track) {
        infoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText;
                    // A track with data adds a blank line and its summary to the title. It also
                    // fills the server lines: a non-zero status reads online, then listeners,
                    // peak, maximum and bitrate, one per line.
                    if (track != null && track != Track.empty()) {
                        String line = System.getProperty("line.separator");
                        trackInfoTitle = track.getSongTitle().length() > 0
                                ? item.title + line + line + track.getSongTitle()
                                : item.title;
                        shoutcastText = getString(track.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcastText += line + getString(R.string.metadata_current_listeners,
                                track.currentListeners, track.uniqueListeners);
                        shoutcastText += line + getString(R.string.metadata_peak_listeners, track.peakListeners);
                        shoutcastText += line + getString(R.string.metadata_max_listeners, track.maxListeners);
                        shoutcastText += line + getString(R.string.metadata_bitrate, track.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked so that values from an earlier track do
                    // not show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // Track info
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The helpers call this before they rewrite the track-info fields: the fetch task and the
     * pending item are cleared, and showToast stays quiet until enableTrackInfoToasts.
     */
    void disableTrackInfoToasts() {
        infoTask = null;
        pendingTrackItem = null;
        toastsDisabled = true;
    }

    /**
     * New track info opens at the top; onPrepareDialog shows or hides each row from the fields.
     */
    void setSelectorVisibilityFlags() {
        trackInfoScrollY = 0;
    }

    void enableTrackInfoToasts() {
        toastsDisabled = false;
    }

    /**
     * The stored preference wins, and the playlist and the service are asked only when no
     * preferences object is returned. valueOf throws if the stored name is not a RepeatMode
     * constant.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Get the repeat mode
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            // Fall back to off
            repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The mode is applied to the service and the local playlist at once, then the indicator is
     * updated. Last, it is stored by name with commit(), which writes synchronously.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // Apply the new setting right away
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save it in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Tell the user what happened
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        int color;
        Drawable drawable;
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            // OFF is drawn dim, while ONE_TRACK and ALL_TRACKS are drawn bright with different
            // icons. Any other value is drawn dim and returns before the shared filter call.
            switch (repeatMode) {
                case OFF:
                    color = darkIconColor;
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImageView.setImageDrawable(drawable);
                    break;
                case ALL_TRACKS:
                    color = lightIconColor;
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImageView.setImageDrawable(drawable);
                    repeatImageView.setColorFilter(ThemeUtils
                            .getColorAttr(this, R.attr.colorPrimary));
                    break;
                case ONE_TRACK:
                    color = lightIconColor;
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatImageView.setImageDrawable(drawable);
                    break;
                default:
                    repeatImageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private String getRingtoneTypeName(int type) {
        final int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            // Only the three RingtoneManager types used in this class are accepted.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setShuffleMode(ShuffleMode mode, String message) {
        // Apply the new setting right away
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // If a local playlist with the same content was shuffled above, the service's copy
                // is not shuffled a second time. With no local playlist, the service's copy is
                // always shuffled.
                if (playlist != null ? !playingPlaylist.hasSameItems(playlist) : true) {
                    playingPlaylist.shuffle();
                }
            }
        }
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIndicator(mode);

        // Save it in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Tell the user what happened
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(ShuffleMode mode) {
        int color;
        Drawable drawable;
        ImageButton indicator;
        indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    color = lightIconColor;
                    break;
                case SEQUENTIAL:
                    color = darkIconColor;
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(drawable);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * This uses the same lookup order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Get the playlist mode
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            // Fall back to sequential
            mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * statusText is kept even when the view is not found, so it is still saved and re-applied
     * after recreation.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * This stops the blinking and forces the time visible. It does nothing when the time view has
     * not been looked up yet.
     */
    private void stopBlinking() {
        if (progressBlinker != null) {
            if (currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void savePlaylistState() {
        if (playlistLayoutManager != null) {
            // This is the first fully visible row. NO_POSITION, meaning an empty list or no row
            // fully shown, is stored as 0.
            int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // getPreferences is this activity's private file, separate from getPrefs.
            // refreshPlaylistAdapter reads LISTINDEX back from this same file.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LISTINDEX, listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.elvenix.TamerAshour.Audio297078.PlaylistManager.action.LOAD", null,
                this, Audio297078_PlaylistManager.class);
        intent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.FILENAME",
                "Audio297078_playlist.json");
        // This is one day from onCreate and onRestart, and 0 from onCreate while track info is
        // showing or pending.
        intent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.elvenix.TamerAshour.Audio297078.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio297078_PlaylistManager.class);
        // The manager gets a playlist built with key, type and modes but no resource arrays.
        // Alongside it go the four array ids to expand from and a flag to save afterwards.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.cacheKey = "Audio297078/playlist_779105_532887_297078";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio297078_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio297078_track_files);
        intent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio297078_track_titles);
        intent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio297078_track_descriptions);
        intent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio297078_track_types);
        intent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.FILENAME",
                "Audio297078_playlist.json");
        intent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // This starts the refresh indicator, or defers it until the menu exists.
        updateRefreshMenu();
    }

    /**
     * If the refresh item exists, the call on it is made now and progressWhenReady becomes false.
     * If the menu is not built yet, the flag stays true and onCreateOptionsMenu makes the call
     * once the item exists. The flag survives recreation under START_PROGRESS_WHEN_ACTION_READY.
     */
    private void updateRefreshMenu() {
        boolean start = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            start = true;
        }
        progressWhenReady = start;
    }

    /**
     * The owed flag is cleared even without a menu item, so a rebuilt menu does not restart the
     * indicator.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.elvenix.TamerAshour.Audio297078.PlaylistManager.action.SAVE", null,
                this, Audio297078_PlaylistManager.class);
        intent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.FILENAME",
                "Audio297078_playlist.json");
        // The playlist is handed to the manager before the SAVE intent is sent.
        Audio297078_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * This named file holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.elvenix.TamerAshour.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The adapter is created once, and afterwards only its playlist is swapped. Then the saved
     * scroll row is restored and any pending auto play is started.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio297078));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LISTINDEX, 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }

        startCacheSync();

        // Start any pending auto play
        if (playlist != null && audioService != null) {
            // While audioService is still null nothing here is cleared, so onServiceConnected runs
            // the pending play instead.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // A service paused on this same playlist is left paused rather than restarted.
                if (!audioService.isPaused() || !samePlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The requested index is used up whether or not it played, so a later refresh
                // cannot fire it again.
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Once the cache service is connected and a playlist is present, CacheSyncTask matches the
     * rows' cache states to the files on disk and to the player.
     */
    private void startCacheSync() {
        if (audioCacheService != null && playlist != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * The index is looked up in the adapter. If the adapter or the item is missing, nothing is
     * sent to the service.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // Make this the current track and play it
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(trackIndex)
                : null;
        if (item != null) {
            // Replace the playlist in the audio service and play
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.elvenix.TamerAshour.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // The title view is forced to be looked up again, which also makes bindSeekBar
                // refresh the title.
                trackTitleView = null;
                // If the service is not bound yet, this binds with the same intent; otherwise the
                // seek bar is refreshed at once.
                if (!audioServiceBound) {
                    bindPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    bindSeekBar();
                }
            }
        }
    }

    /**
     * For example, title "Song", artist "Band" and album "Live" give "Song (Band, Live)", and
     * album alone gives "Song (Live)". A shown uri is appended after a space. Without a title the
     * uri alone is used. The text always goes through listening_to, even when it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String message = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                // We know at least the title of current track
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.shouldShowUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                message = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                // No title. Show the URI instead.
                message = item.uri;
            }
        }
        return getString(R.string.listening_to, message);
    }

    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // pendingTrackIndex holds the track index, not a RingtoneManager type. The type is
        // derived later from the request code.
        pendingRingtoneRequest = requestCode;
        pendingTrackIndex = trackIndex;
        // Write-settings has already been checked by the caller, so only storage is checked here.
        // The code and index are stored first so that the rationale dialog, the permission result
        // and onActivityResult can resume with them.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio297078.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneRequest);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneRequest = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // permission has been granted, continue as usual
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Settings.System.canWrite exists only from API 23. Earlier releases grant WRITE_SETTINGS
        // at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRingtoneRequest = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The package: URI has to name this app's own package for the
                                // screen to open its toggle. The result comes back to
                                // onActivityResult under code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elvenix.TamerAshour"));
                                startActivityForResult(intent, REQUEST_CODE_SET_SYSTEM_PERMISSIONS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A missing telephony service counts as a phone; only PHONE_TYPE_NONE rules it out.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // We'll assume it is a real phone if we can't get the info
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                phoneCapable = false;
            }
        }
        return phoneCapable;
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayControls(boolean showPause) {
        // Pause is shown only while this activity's playlist is the one in the service.
        showPause = showPause && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        if (toastsDisabled) {
            return;
        }
        if (message != null && message.length() > 0) {
            // One Toast is kept and reused, so a new mode message replaces the one on screen
            // instead of queuing behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void bindSeekBar() {
        // The seek bar is looked up on every call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The max comes from the service's duration, and -1 from either position or
                    // duration shows 0:00.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached yet, nothing is stored, or
                    // it shows the no-track text.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int position = audioService.getPosition();
                    String timeString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);

                    position = audioService.getDuration();
                    timeString = position != -1 ? TimeFormatter.format(position) : "0:00";
                    setTotalTime(timeString);

                    // This starts the 1000 ms update loop while playing; progressUpdater reposts
                    // itself for as long as playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A user drag seeks only while this playlist is playing, but the time
                        // label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String text = TimeFormatter.format(progress);
                            setCurrentTime(text);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayControls(audioService.isPlaying());
            } else {
                // With no service, or a service on another playlist, the controls are reset and
                // the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * An invalid index shows the could-not-get-item message.
     */
    private void setRingtone(int itemIndex, int type) {
        // External storage has to be mounted. The type name in each message comes from
        // getRingtoneTypeName.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item != null) {
                // Live streams cannot be set. A ringtone is refused on devices without telephony,
                // while notification and alarm sounds still go through.
                if (item.type.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.elvenix.TamerAshour.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.elvenix.TamerAshour.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.elvenix.TamerAshour.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // Keeps the playlist the service plays in step with a newly loaded one
    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearPendingLoads();
                // When called from the receivers, playlist is newPlaylist, so this asks whether
                // the service already holds that exact object. If it does, only the player state
                // is copied below.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // A service playing some other playlist is left alone, and the early return
                    // also skips the setPlaylist call at the end.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track being played as the new playlist's current track
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only while it still points at the item the
                    // service reports as current. Otherwise that item is looked up in the new
                    // playlist, first as an item, then by its uri.
                    if (trackIndex == -1 || !AudioItem.isSameTrack(
                            servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new playlist, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's player state, also when the service
                // already held it.
                newPlaylist.state = audioService.getState();
            }
            // This is also reached when the service had no playlist, so a loaded playlist is
            // handed to an idle service.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * This ticks once a second while playing, and stops rescheduling itself when playback stops or
     * the service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                String timeString;
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Each run flips the time label between visible and invisible. It is used while paused, and
     * stopBlinking stops it.
     */
    private BlinkRunner progressBlinker =
            new BlinkRunner(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible
                                ? View.VISIBLE
                                : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    private void applyThemeColors(int color) {
        // -1 means no color was given. It is also the int value of opaque white, 0xFFFFFFFF, so
        // white cannot be passed as a real color. If the toolbar theme does not resolve,
        // lightIconColor keeps its previous value.
        if (color == -1) {
            // Fall back to theme color
            int tintThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (tintThemeResId != 0) {
                color = ThemeUtils.primaryColorOf(ThemeUtils.getThemedContext(this, tintThemeResId));
                lightIconColor = color;
            }
        } else {
            lightIconColor = color;
        }
        // darkIconColor starts equal to the light color and is blended only when the toolbar theme
        // resolves. Shuffle and repeat use the dark color; every other control uses the light one.
        darkIconColor = lightIconColor;
        int tintThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (tintThemeResId != 0) {
            darkIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, tintThemeResId), lightIconColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(lightIconColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(lightIconColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(lightIconColor);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * This reconciles cache entries with the files on disk and with what the service is doing,
     * then returns whether the list needs redrawing. activity must be assigned before execute,
     * because doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio297078 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needRefresh = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // When keeping the cache is not allowed, every file is treated as missing:
                // downloads are marked incomplete and downloaded items drop to NONE.
                boolean keepCache = AudioPolicy.isKeepCacheAllowed();
                boolean allowQueue = AudioPolicy.isDownloadAllowed();

                String url;
                CacheItem cacheItem;
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // Off this playlist, currentItem is AudioItem.empty(). thisIsCurrent is only
                    // used together with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem thisItem = activity.playlist.getItem(i);
                        if (thisItem != null) {
                            url = thisItem.uri;
                            boolean thisIsCurrent = thisItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.completed) {
                                    boolean isFinished = keepCache &&
                                            activity.isCachedFile(cacheItem.fileName);
                                    if (!isFinished) {
                                        activity.audioCacheService.setCached(url, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = keepCache &&
                                            activity.isCachedFile(cacheItem.fileName);
                                    // It was downloaded before. Is it still downloaded?
                                    if (fileExists) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.Status.NONE);
                                    }
                                    needRefresh = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // Queued items are queued again only when queuing is allowed and
                                // the item is downloadable and not live.
                                if (allowQueue && status == CacheItem.Status.QUEUED) {
                                    if (thisItem.isCacheable() && !thisItem.type.isLive()) {
                                        activity.audioCacheService.queueDownload(thisItem.uri);
                                    }
                                } else if (status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current one becomes STOPPED.
                                    if (!isCurrentPlaylist || !thisIsCurrent) {
                                        // No longer playing, so change status
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.Status.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }

                            // Ensure status of current track is correct
                            if (isCurrentPlaylist && thisIsCurrent) {
                                // The current track gets STREAMING or PLAYING, or PAUSED. In any
                                // other state it is skipped without asking for a refresh.
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(url,
                                            activity.audioService.isStreaming()
                                                    ? CacheItem.Status.STREAMING
                                                    : CacheItem.Status.PLAYING);
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.Status.PAUSED);
                                } else {
                                    continue;
                                }
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a service only download state is checked, and play marks are left as
                    // they are.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem thisItem = activity.playlist.getItem(i);
                        if (thisItem != null) {
                            url = thisItem.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.completed) {
                                    boolean isFinished = keepCache &&
                                            activity.isCachedFile(cacheItem.fileName);
                                    if (!isFinished) {
                                        activity.audioCacheService.setCached(url, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = keepCache &&
                                            activity.isCachedFile(cacheItem.fileName);
                                    // It was downloaded before. Is it still downloaded?
                                    if (fileExists) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.Status.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(needRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean) result;
            // A cancelled task never touches the adapter, even when it found changes.
            if (!isCancelled() && needRefresh) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvenix.TamerAshour.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing needed
            } else if ("com.elvenix.TamerAshour.SetRingtoneService.ERROR".equals(action)) {
                // Nothing needed
            }
        }
    }

    /**
     * Broadcasts are dropped unless the service is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String text = null;

            // Ignore if this is for some other playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.elvenix.TamerAshour.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elvenix.TamerAshour.extra.STATE");
                intent.getIntExtra("com.elvenix.TamerAshour.extra.PLAYER_TYPE", 0);
                // STATE has to name a PlayerState constant, because valueOf throws for a null or
                // unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        stopBlinking();
                        // A stopped track clears the title unless the title already shows the
                        // no-track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        bindSeekBar();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    // While paused, the elapsed time blinks until another state stops it.
                    case Paused:
                        updatePlayControls(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elvenix.TamerAshour.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED is ignored until a seek bar has been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.elvenix.TamerAshour.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTime(timeString);
                }
            } else if ("com.elvenix.TamerAshour.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.elvenix.TamerAshour.extra.NOW_PLAYING_TEXT");
                // Text that arrives while stopped is blanked if a title is already shown. Missing
                // or empty text shows the no-track string.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.elvenix.TamerAshour.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing needed
            } else if ("com.elvenix.TamerAshour.broadcast.ERROR".equals(action)) {
                // Show the error message as the title
                String errorMessage = intent.getStringExtra("com.elvenix.TamerAshour.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * This handles the manager's load, expand, save and error results for this activity's playlist
     * file.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elvenix.TamerAshour.Audio297078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist savedPlaylist;
                RepeatMode repeatMode;
                ShuffleMode shuffleMode;

                // Don't replace the playlist in the AudioService unless it
                // matches our current playlist
                boolean refreshAudioService =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Restore user preference for repeat and shuffle mode
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // refreshAudioService above was worked out against the playlist this assignment
                // replaces. If that check ran after this line, it would compare the service's
                // playlist with the newly loaded one instead.
                savedPlaylist = Audio297078_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The playlist field itself is passed, so inside mergeWithServicePlaylist
                    // newPlaylist and playlist are the same object.
                    mergeWithServicePlaylist(playlist);

                    // Now update the playlist
                    refreshPlaylistAdapter();

                    // Make sure shuffle and repeat indicators are correctly set
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back through the manager once the modes have
                    // been applied.
                    savePlaylist();

                    // Update the service
                    if (refreshAudioService) {
                        // This repeats after mergeWithServicePlaylist so that the service holds
                        // this playlist whenever it had none or the matching one.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Keep the seek bar up to date
                    bindSeekBar();
                    // A paused track on this playlist resumes blinking after the reload.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.elvenix.TamerAshour.Audio297078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.elvenix.TamerAshour.Audio297078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Don't replace the playlist in the AudioService unless it
                // matches our current playlist
                boolean refreshAudioService =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist savedPlaylist;
                RepeatMode repeatMode;
                ShuffleMode shuffleMode;
                // Restore user preference for repeat and shuffle mode
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // As in the loaded case, refreshAudioService has to be decided before playlist is
                // replaced here.
                savedPlaylist = Audio297078_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);

                    // Now update the playlist
                    refreshPlaylistAdapter();

                    // Make sure shuffle and repeat indicators are correctly set
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Update the service
                    if (refreshAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh indicator ends even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.elvenix.TamerAshour.Audio297078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing else to do
            } else if ("com.elvenix.TamerAshour.Audio297078.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                        intent.getStringExtra("com.elvenix.TamerAshour.PlaylistManager.extra.STATUS");
                // When present, STATUS has to name a PlaylistStatus constant. Only an expansion error
                // ends the refresh indicator.
                PlaylistStatus status = statusName != null
                        ? PlaylistStatus.valueOf(statusName)
                        : null;
                if (status != null) {
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
