/*
 * Drives an audio playlist screen: it builds or loads the track list, shows it in a RecyclerView,
 * and relays play, pause, seek, shuffle and repeat choices to a bound AudioService, while
 * reflecting that service's state back into the control bar. Three local broadcast receivers,
 * registered in onStart and removed in onStop, bring state from the audio service, the playlist
 * manager service and the ringtone service. A second binding to AudioCacheService lets
 * CacheSyncTask bring each row's download status in line with the files on disk and the player.
 * The activity's playlist and the service's playlist are kept in step through
 * applyPlaylistToService and the connection callback, and most control updates first ask
 * isPlayingPlaylist, so a different list playing in the service leaves these controls idle.
 * Context-menu actions set sounds after a write-settings and storage-permission chain, start or
 * cancel downloads, and open a track-info dialog filled by background fetch tasks.
 */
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
import android.graphics.PorterDuff;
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
import android.support.v4.content.ContextCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control bar and as the adapter's track-selection and context-menu
 * callback, which is why refreshList passes this activity to the adapter three times.
 */
public class Audio297080 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.OnTrackContextMenuListener {

	// request ID for requesting permission to write settings before setting ringtone
	private static final int REQUEST_CODE_RINGTONE = 50;
	/**
	 * Last text given to setTrackTitle. Other code compares it with the no-track string to decide
	 * whether a title may be replaced or cleared, and it is saved and restored across recreation.
	 */
	private String statusText;
	/**
	 * Last swatch color other than -1 from onToolbarSwatchReady, used as the control bar
	 * background.
	 */
	private int toolbarColor;
	/**
	 * -1 until onCreate resolves it; the share fallbacks pass it back to ColorResolver to get the
	 * app name text.
	 */
	int appNameResId = -1;

	/**
	 * Receives the ringtone service's success and error broadcasts; both branches take no action,
	 * so the only effect is that the filter stays registered between onStart and onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.elvenix.TamerAshour.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// ringtone is set; nothing to do
			} else if ("com.elvenix.TamerAshour.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Mirrors the audio service's broadcasts into the control bar and the list. Every action is
	 * dropped while the service plays a list that is not this screen's, so broadcasts about
	 * another playlist leave these controls unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				// the service is not playing our playlist; don't change anything
				return;
			}

			// The state arrives as a PlayerState name. Each case sets the play or pause button and
			// the blinking of the time text, and the list is redrawn afterwards for every state.
			if ("com.elvenix.TamerAshour.broadcast.STATE_CHANGED".equals(action)) {
				// state has changed; update buttons
				String state = intent.getStringExtra("com.elvenix.TamerAshour.extra.STATE");
				intent.getIntExtra("com.elvenix.TamerAshour.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws on a missing extra or an unknown name. The service must send
				// one of the exact PlayerState constant names.
				AudioService.PlayerState newState = AudioService.PlayerState.valueOf(state);
				switch (newState) {
					// Preparing shows the pause button at once and zeroes the position, so the bar
					// does not keep the previous track's time while the new one loads.
					case Preparing:
						// update UI
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						// clear seek bar and time text
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// clear seek bar and time text
						resetSeekBar();
						// we stopped; reset play and pause buttons
						updatePlayPauseButtons(false);
						stopBlinking();

						// A title that already shows the no-track string is left alone; any other
						// title is blanked when playback stops.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							// clear the current text
							setTrackTitle("");
						}
						break;

					case Playing:
						// update UI
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused keeps the play button and blinks the current time until a later state
					// calls stopBlinking.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}
				// update list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.elvenix.TamerAshour.broadcast.POSITION_CHANGED".equals(action)) {
				// show position
				if (seekBar != null) {
					// A missing extra moves the bar to 0 and shows the formatted time for 0.
					int seekPosition = intent.getIntExtra("com.elvenix.TamerAshour.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.elvenix.TamerAshour.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// change scrolling text
				String text = intent.getStringExtra("com.elvenix.TamerAshour.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the no-track string. Real text is blanked instead
				// when the service is stopped and the title is not already the no-track string,
				// matching the Stopped case above.
				if (text != null && text.length() != 0) {
					if (audioService != null &&
							audioService.getState() == AudioService.PlayerState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.elvenix.TamerAshour.broadcast.TRACK_CHANGED".equals(action)) {
				// track has changed to next or previous track
			} else if ("com.elvenix.TamerAshour.broadcast.ERROR".equals(action)) {
				// service error
				String errorMessage = intent.getStringExtra("com.elvenix.TamerAshour.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the current title as it is.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles results from the playlist manager service. A loaded or expanded list replaces this
	 * screen's playlist and is pushed to the service, a missing saved file starts an expansion,
	 * and an expansion error ends the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (Audio297080_PlaylistManager.ACTION_PLAYLIST_LOADED.equals(action)) {
				// hand the loaded playlist to the service only if the service has none
				// or is already using an equivalent one
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// get repeat and shuffle mode to re-apply them to the loaded playlist
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				// updateService was computed above from the old playlist, before the assignment
				// below replaces it; moving that test below the assignment would compare the
				// service list with the new one instead.
				Playlist newPlaylist = Audio297080_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// we have an updated playlist
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// Carries the service's current row and player state into the new list before
					// handing it over.
					applyPlaylistToService(playlist);

					refreshList();
					updateModeIndicators();

					// tell the playlist manager to save the current playlist
					savePlaylist();

					// The service gets the list a second time only when it had none or held the
					// same playlist; startIndex 0 follows each setPlaylist, as everywhere else in
					// this class.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Runs after the service holds the new list, because updateControls tests
					// isPlayingPlaylist against it.
					updateControls();
					// if paused, indicate it
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if (Audio297080_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				// no saved playlist exists; create one
				expandPlaylist();
			} else if (Audio297080_PlaylistManager.ACTION_PLAYLIST_EXPANDED.equals(action)) {
				// Same test as in the loaded case, taken before playlist is replaced.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// get repeat and shuffle mode to re-apply them to the loaded playlist
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist newPlaylist = Audio297080_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					// we have an updated playlist
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					applyPlaylistToService(playlist);

					refreshList();
					updateModeIndicators();

					// Unlike the loaded case, no save is sent here; expandPlaylist already asked
					// the manager to save after expanding.
					if (updateService) {
						// update service's playlist
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// stop showing progress icon
				stopRefreshIcon();
			} else if (Audio297080_PlaylistManager.ACTION_PLAYLIST_SAVED.equals(action)) {
				// something was saved
			} else if (Audio297080_PlaylistManager.ACTION_ERROR.equals(action)) {
				// The status extra is a PlaylistStatus name; valueOf throws if the manager sends
				// any other text.
				String status = intent.getStringExtra(Audio297080_PlaylistManager.EXTRA_STATUS);
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Only an expansion error ends the refresh spinner; save and load errors
						// leave the screen unchanged.
						case ERROR_EXPANDING:
							// error expanding the playlist
							stopRefreshIcon();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Second step of the sound-setting chain: with write-settings access already checked by the
	 * caller, it makes sure storage write permission is held and then hands the row to
	 * setRingtoneFromItem. requestType 1, 2 or 3 doubles as the permission request code, so
	 * onRequestPermissionsResult can tell which sound to set. Example: type 2 for row 5 with
	 * permission held sets row 5 as the notification sound and resets both pending values to -1.
	 */
	private void setSoundWithPermission(int requestType, int trackIndex) {
		// The pending values must be stored first. When permission has to be requested, this
		// method returns early, and the result callback reads pendingTrackIndex to find the
		// track.
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		// check if we have permission to write to external storage
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// no, we need permission

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// show a rationale and request permission
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// user approved, so request permission to write external storage
										ActivityCompat.requestPermissions(Audio297080.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// request cancelled. Reset to default.
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// request processing cancelled. Reset to default.
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// no need for rationale; just request permission
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}
			return;
		}

		// permission is granted; do what we have to do
		switch (requestType) {
			// Types 1, 2 and 3 map to ringtone, notification and alarm; any other type sets
			// nothing but still clears the pending values below.
			case 1:
				// set ringtone
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				// set notification sound
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				// set alarm sound
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		// reset to default
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returns "audio_event" on every call.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for one item. With a title, whichever of artist, album and year are
	 * present are joined in parentheses after it, and a URL item appends its address; without a
	 * title the address alone is used. Example: title "Song", artist "Band", no album, year "1999"
	 * gives "Song (Band, 1999)", which is then placed into the listening_to format string.
	 */
	private String getNowPlayingText(AudioItem item) {

		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					if (hasArtist) {
						// start title with artist
						title += " (" + artist;
						if (hasAlbum) {
							// add album
							title += ", " + album;
						}
						if (hasYear) {
							// add year
							title += ", " + year;
						}
					} else if (hasAlbum) {
						// start title with album
						title += " (" + album;
						if (hasYear) {
							// add year
							title += ", " + year;
						}
					} else if (hasYear) {
						// start title with year
						title += " (" + year;
					}
					title += ")";
				}
				// append the address for URL items
				if (item.shouldShowUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				nowPlaying = title;
			} else {
				// no metadata present; default to the file name
				if (item.uri != null && item.uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		// A null item, or one with neither title nor address, formats an empty string into
		// listening_to.
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Title and type handed to the parent class for its analytics events.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio297080_activity_title);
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

	/**
	 * Reachability of the parent screen is decided by the shared helper for the "material" style.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * One helper shared by all instances of this class, since the field is static.
	 */
	private static AndromoActivity.ParentActivityHelper activityHelper =
			new AndromoActivity.ParentActivityHelper();

	/**
	 * List shown by this screen. It may be replaced by the playlist manager's result or by the
	 * service's own list in onServiceConnected, so code holding the old object should not assume
	 * it is still current.
	 */
	private Playlist playlist;
	/**
	 * True when the track resources need expanding by the playlist manager; it decides whether
	 * onStop saves the list and onRestart reloads it.
	 */
	private boolean playlistExpandable;

	// request type while waiting for permission to write settings
	private int pendingRequestType = -1;
	/**
	 * With pendingRequestType, holds the sound type and row across the settings screen and the
	 * permission dialog; -1 in either field means nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Set to null when the cache connection drops; the cache calls in this class go through
	 * audioCacheService.
	 */
	private AudioCacheApi cacheService;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private StreamType playbackMode = StreamType.STREAM;

	/**
	 * Local broadcasts only: receivers registered here see intents sent within this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Set in cacheConnection.onServiceConnected and null until then; each use in this class checks
	 * it first, directly or through isCachedFileAvailable.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Taken from the binder when connected and set to null in onDestroy; null means no connection
	 * has been made yet.
	 */
	private AudioService audioService;
	/**
	 * Inflated once by onCreateDialog(2), filled by onPrepareDialog(2) and read by
	 * onSaveInstanceState for the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog; it is restored after the dialog is laid out and reset to 0
	 * whenever new info arrives.
	 */
	int trackInfoScrollY;
	/**
	 * The info-dialog texts live in fields so they survive recreation through the saved-state
	 * bundle.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is saved across recreation so onPrepareDialog(3) can
	 * start the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * Running fetch for the info dialog, held so the spinner's cancel handler and onDestroy can
	 * cancel it.
	 */
	ProgressBlinkTask trackInfoTask;
	/**
	 * Address compared by isNewHtml: a live item whose address equals it is shown without a
	 * metadata fetch. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Created on each cache connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * True while the info dialog should be visible; cleared by its OK and cancel handlers and
	 * saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * One toast reused by showToast, so a new message replaces the visible text instead of
	 * queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * Switched off and on by the track-info helpers through disableTrackInfoToasts and
	 * enableTrackInfoToasts.
	 */
	private boolean toastsEnabled = true;

	/**
	 * Asks for row 0 to play once both the service and the list are ready; refreshList and the
	 * connection callback clear it after use.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when state is retained for a configuration change and cleared again in onPause.
	 */
	private boolean resumedFromConfigChange;
	/**
	 * Default tint until applyThemeColors derives the accent from the toolbar theme or swatch.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;

	protected RecyclerView recyclerView;
	/**
	 * Keeps the refresh item in the options menu; it follows playlistExpandable when the flags are
	 * set in onCreate.
	 */
	private boolean needRefresh;
	/**
	 * Remembers that the refresh spinner should start once onCreateOptionsMenu provides the menu
	 * item.
	 */
	private boolean progressWhenReady;
	/**
	 * Null until the menu is created, and null for lists without a refresh action.
	 */
	private MenuItem refreshMenuItem;
	protected LinearLayoutManager layoutManager;
	/**
	 * serviceBound follows the connection callbacks while serviceBinding marks a bind call in
	 * flight; onStart binds only when both are false, so one connection is made at a time.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;

	/**
	 * Visibility the blinker applies next; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Created with the activity on the main thread; the track-info code posts dialog changes
	 * through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Menu switches: each one hides its context-menu entry and blocks the matching action.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Binding callback for AudioService. On connect it refreshes the controls, adopts the
	 * service's list when it is the same playlist or gives the service this list when it has none,
	 * and then runs any pending autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// called when the service is bound to the activity
			ServiceBinder binder = (ServiceBinder) service;
			// The checks below allow this reference to yield null, in which case the list
			// reconciliation and autoplay are skipped.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updateControls();

			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			// ensure that the current Playlist for this activity matches
			// the Playlist presently used by the service
			if (playlist != null &&
					audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with an empty or missing list takes ours; a service holding a
				// different non-empty list is left untouched.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						// use the service's list
						playlist = serviceList;

						// don't overwrite service's state upon next access
						audioService.startIndex = 0;
						// disable auto play as well
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// set player's playlist to this list
					audioService.setPlaylist(playlist);
					// don't overwrite service's state upon next access
					audioService.startIndex = 0;
					// disable auto play
					audioService.setAutoPlay(false);
				}

				// auto play if we have been asked to do so
				if (autoPlayTrack >= 0) {
					// A row from the launch intent wins over the generic autoplay, and both
					// requests are consumed so a later reconnect does not start playback again.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// set shuffle and repeat indicator icons
			updateModeIndicators();
		}

		// audioService keeps its last value here; only the bound flag changes.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// called when the service is unbound from the activity
			serviceBound = false;
		}
	};

	/**
	 * Binding callback for AudioCacheService: it picks the shared cache file, merges this screen's
	 * own cache file into it, and starts a status sync when a playlist is already present.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// called when the service is bound to the activity
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// select the cache file we are going to use
			audioCacheService.setCacheFilename("audio_cache.dat");

			// merge the activity's own cache file
			audioCacheService.mergeCache("Audio297080_cache.dat");

			// bring the cached items in step with their files and the player
			if (playlist != null) {
				// A new task is made for each connection; onStop cancels the latest one.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio297080.this;
				cacheSyncTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// called when the service is unbound from the activity
			cacheBound = false;
			// The cache service is dropped along with the connection.
			cacheService = null;
		}
	};
	private boolean cacheBound;
	private boolean cacheBinding;

	// toggles the visibility of the current time indicator while paused
	private BlinkRunner blinker = new BlinkRunner(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible
						? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Fills the info-dialog fields from an item and the stream metadata fetched for it. Example:
	 * item title "Radio" with song title "Tune" gives "Radio", two line separators, then "Tune"; a
	 * missing or empty track gives "Radio" alone and an empty stream section. Artist, album and
	 * year are cleared here, so those sections stay hidden on this path.
	 */
	private void fillTrackInfo(AudioItem item, Track track) {
		String shoutcast;
		if (track != null && track != Track.empty()) {
			// get system's line separator
			String nl = System.getProperty("line.separator");

			if (track.getSongTitle().length() > 0) {
				// display item's title, two line separators and the song title
				trackInfoTitle = item.title + nl + nl + track.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// A nonzero status picks the online text, zero the offline text.
			String status = getString(track.status != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline);
			String current = getString(R.string.metadata_current_listeners,
					track.currentListeners, track.uniqueListeners);
			String peak = getString(R.string.metadata_peak_listeners, track.peakListeners);
			String max = getString(R.string.metadata_max_listeners, track.maxListeners);
			String bitrate = getString(R.string.metadata_bitrate, track.bitrate);

			// Five lines: status, current and unique listeners, peak, maximum and bitrate.
			shoutcast = status + nl + current + nl + peak + nl + max + nl + bitrate;
		} else {
			// display only item title
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True only when the cache service is bound, the file name is non-empty and a file exists at
	 * the path the service gives for that name.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * True for any non-null address other than the last recorded bad one; a null address gives
	 * false.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Last step of the sound-setting chain. The checks run in order: external storage mounted, a
	 * playlist present, a valid row, not a live stream, and telephony for ringtones; the first
	 * failure shows a toast and stops. On success the item, its folder and the sound type go to
	 * SetRingtoneService, whose replies reach SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int position, int type) {

		// check if external storage is available
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// An out-of-range position, such as -1 after a reset, ends in the could-not-get-item toast
		// below.
		AudioItem item = playlist.isValidIndex(position)
				? playlist.getItem(position)
				: null;
		if (item != null) {
			// live streams can't be set; check this first
			if (item.type.isLive()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}

			// can't set a ringtone on devices without telephony
			if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
				// Notification and alarm sounds pass this check on devices without telephony; only
				// the ringtone type is refused.
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
						.show();
				return;
			}

			// get service intent
			Intent serviceIntent = new Intent(this, SetRingtoneService.class);
			// add item and folder to intent
			serviceIntent.putExtra("com.elvenix.TamerAshour.SetRingtoneService.AUDIO_ITEM", item);
			serviceIntent.putExtra("com.elvenix.TamerAshour.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			// set ringtone type
			serviceIntent.putExtra("com.elvenix.TamerAshour.SetRingtoneService.RINGTONE_TYPE", type);
			// start the service
			startService(serviceIntent);
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws, so callers
	 * must pass one of those three.
	 */
	private String getSoundTypeName(int soundType) {

		int soundNameResId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundNameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundNameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				soundNameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(soundNameResId);
	}

	/**
	 * Moves the seek bar once a second while the service plays. It reposts itself on the seek bar
	 * only while isPlaying is true, and the chain ends once seekBar is null, as after onStop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// update seek bar progress
					int position = audioService.getPosition();
					// -1 means the service has no position; the text then shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// continue if still playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Background pass over the playlist that makes each cache entry agree with the files on disk
	 * and with the player's state. It returns whether any entry changed, and onPostExecute redraws
	 * the list only in that case.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Assigned by the creator before execute; the task reads the activity's playlist and
		 * services through this reference.
		 */
		Audio297080 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;

			if (activity.playlist != null &&
					activity.audioCacheService != null) {
				// update the cache file to ensure it has the correct status
				// for whether the cached files still exist
				boolean offline = AudioPolicy.isKeepCacheAllowed();
				// offline decides whether cached files count at all; download decides whether
				// queued entries may start.
				boolean download = AudioPolicy.isDownloadAllowed();

				if (activity.audioService != null) {
					// are we playing the current playlist?
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// get AudioItem that is playing or empty item otherwise
					AudioItem trackItem = isPlaying
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					// for each item in the playlist,
					int count = activity.playlist.size();
					// isCancelled is checked for each item, so a cancel from onStop ends the loop
					// early.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);

						if (item != null) {
							String url = item.uri;

							// is this the item that is playing?
							boolean isItem = item.isSameAs(trackItem);

							// is it in the cache?
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// does it have a completed file?
								if (cacheItem.completed) {
									// When keeping the cache is not allowed, a completed entry is
									// marked not cached even if its file still exists.
									boolean isFile = offline && activity.isCachedFileAvailable(cacheItem.fileName);

									if (!isFile) {
										// file doesn't exist, so mark it as not completed
										activity.audioCacheService.setCached(url, false);
										modified = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									// A DOWNLOADED entry becomes cached when its file exists and
									// offline use is allowed, and falls back to NONE otherwise;
									// either way the list needs a redraw.
									boolean isFile = offline && activity.isCachedFileAvailable(cacheItem.fileName);

									// mark item as completed
									if (isFile) {
										activity.audioCacheService.setCached(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
									}
									modified = true;
								}

								CacheItem.Status status = cacheItem.status;

								// start queued items
								if (download && status == CacheItem.Status.QUEUED) {
									// Only cacheable items that are not live streams are queued;
									// any other queued entry keeps its status.
									if (item.isCacheable() && !item.type.isLive()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!isPlaying || !isItem)) {
									// a playing item that is not the current item is stopped
									activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
									modified = true;
								}
							}

							// update current item's status based on player's state
							if (isPlaying && isItem) {
								// The playing row's status follows the player: STREAMING or
								// PLAYING while playing, PAUSED when paused; other player states
								// leave it as it is.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
									}
									modified = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// no player; only check the cached files
					int count = activity.playlist.size();
					// Without a bound player only the file checks run; play statuses are not
					// touched.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;

							// is it in the cache?
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// does it have a completed file?
								if (cacheItem.completed) {
									boolean isFile = offline && activity.isCachedFileAvailable(cacheItem.fileName);

									if (!isFile) {
										// file doesn't exist, so mark it as not completed
										activity.audioCacheService.setCached(url, false);
										modified = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean isFile = offline && activity.isCachedFileAvailable(cacheItem.fileName);

									// mark item as completed
									if (isFile) {
										activity.audioCacheService.setCached(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			}
			return modified;
		}

		@Override
		protected final void onPostExecute(Object result) {

			Boolean modified = (Boolean) result;

			// A cancelled task or an unchanged cache leaves the list as drawn.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}

	/**
	 * Asks the playlist manager service to expand the track resources into a full list. The
	 * manager first receives a list built with this screen's cache key and current modes but
	 * without track resources; the four resource arrays travel as extras, and the result returns
	 * as an expanded or error broadcast to PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		// create an intent for expanding the playlist
		Intent intent = new Intent(Audio297080_PlaylistManager.ACTION_EXPAND, null,
				getApplicationContext(), Audio297080_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.cacheKey = "Audio297080/playlist_779105_532887_297080";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = this.getClass().getName();

		Audio297080_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(Audio297080_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio297080_track_files);
		intent.putExtra(Audio297080_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio297080_track_titles);
		intent.putExtra(Audio297080_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio297080_track_descriptions);
		intent.putExtra(Audio297080_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio297080_track_types);
		intent.putExtra(Audio297080_PlaylistManager.EXTRA_FILENAME, "Audio297080_playlist.json");
		// The manager saves the expanded list itself, which is why the expanded branch of the
		// receiver does not call savePlaylist.
		intent.putExtra(Audio297080_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);

		// Starts the refresh spinner now, or once the menu exists.
		updateRefreshIcon();
	}

	/**
	 * Row to play from the launch intent's AutoPlayTrack extra, -1 for none; it is reset to -1
	 * once used in refreshList or onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Shows the current playlist, restores the saved scroll row and runs a pending autoplay. The
	 * adapter is created once; later calls only swap its list. Example: autoPlayTrack 3 while the
	 * service is paused on this same playlist does not restart playback, yet autoPlayTrack still
	 * becomes -1.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// create the adapter
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio297080));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// restore prior scroll position
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			// listIndex is written by savePlaybackState; before the first save the list scrolls to
			// row 0.
			int currentIndex = pref.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(currentIndex);
			}
		}

		// Autoplay needs both a list and a connected service; otherwise the requests stay pending
		// for onServiceConnected.
		if (playlist != null && audioService != null) {
			// auto play
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				// A different list in the service, or a service that is not paused, starts the
				// requested row.
				if (!audioService.isPaused() || !matches) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return; // we're not auto-playing
				}
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				// Row 0 starts when the service reports itself active, or when it is paused on a
				// different list.
				if (audioService.isActive() || (audioService.isPaused() && !matches)) {
					playTrackAt(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Named preferences file holding the repeat and shuffle modes, separate from the
	 * activity-private store that getPreferences uses for the scroll row and track state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.elvenix.TamerAshour.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode name, with OFF when nothing is stored. The playlist and the
	 * service are asked only when the preferences object is null. A stored name that is not a
	 * RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode;

		// check preferences first
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}

		if (repeatMode == null) {
			// check playlist first
			if (playlist != null) {
				return playlist.repeatMode;
			}
			// check service next
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			// switch off
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, reading the PLAYLIST_MODE key with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode;

		// check preferences first
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}

		if (shuffleMode == null) {
			// check playlist first
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			// check service next
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			// switch to sequential
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Tints the shuffle button: icon color for SEQUENTIAL, accent color for SHUFFLE. The SHUFFLE
	 * case keeps the current drawable and changes only the tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to this list and to the service's list, redraws the list and the
	 * indicator, stores the mode, and shows the message when one is given. Switching to SHUFFLE
	 * reorders the lists at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			// The service's list is shuffled on its own only when it does not report the same
			// items as this screen's list.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !serviceList.hasSameItems(playlist))) {
				serviceList.shuffle();
			}
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateShuffleIndicator(mode);

		// save to preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode reads the new mode straight
				// afterwards.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Three looks: plain repeat icon with the icon color for OFF, repeat-one icon with the accent
	 * for ONE_TRACK, plain icon with the accent for ALL_TRACKS; the setColorFilter after the
	 * switch sets the tint each case ends with.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets repeat on the service directly and on this list, then shows and stores it; a non-empty
	 * message is toasted.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		// save to preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; a back press
	 * or an outside tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Drops the message while the track-info helpers have toasts turned off, and ignores null or
	 * empty text.
	 */
	private void showToast(String message) {
		if (!toastsEnabled) {
			return;
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The pause button shows only when playing is true and the service holds this screen's
	 * playlist; otherwise play shows. The buttons are looked up on first use and kept.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Derives the accent and icon colors and tints the control bar. -1 takes the accent from the
	 * toolbar theme's primary color, and a theme lookup returning 0 keeps the previous accent. The
	 * icon color for the shuffle and repeat indicators is an inactive variant of the accent when a
	 * toolbar theme exists.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			// take the color from the toolbar theme
			int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.primaryColorOf(ThemeUtils.getThemedContext(this, themeId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		// Without a toolbar theme the icon color equals the accent.
		iconColor = accentColor;
		int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}

	/**
	 * Hands toPlay to the service while keeping the service's playback position. When the service
	 * holds a list that is neither identical to ours nor the same playlist as toPlay, nothing
	 * changes. Otherwise the current row is carried over. Example: the service has no current
	 * index and toPlay holds the playing item at row 4, so toPlay's current row becomes 4 before
	 * the handover.
	 */
	private void applyPlaylistToService(Playlist toPlay) {
		if (audioService != null && toPlay != null) {
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {
				Playlist.clearPendingLoads();
				// When isIdenticalTo reports the service's list equal to this screen's list, the
				// row search is skipped and only the state is copied.
				if (!serviceList.isIdenticalTo(playlist)) {
					if (!serviceList.isSamePlaylist(toPlay)) {
						return;
					}
					// keep the track that is current in the service's playlist
					int index = serviceList.getCurrentIndex();
					// The service's own index is kept only when its item is the one playing;
					// otherwise toPlay is searched for the playing item.
					if (index == -1 ||
							!AudioItem.isSameTrack(serviceList.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = toPlay.indexOf(currentItem);
							if (index == -1) {
								// not found; try matching the file field
								index = toPlay.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index still at -1 leaves toPlay's current row unchanged.
					if (toPlay.isValidIndex(index)) {
						toPlay.setCurrentIndex(index);
					}
				}
				// copy current state to new playlist
				toPlay.state = audioService.getState();
			}
			// A service without a list receives toPlay with no checks.
			audioService.setPlaylist(toPlay);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Looks the seek bar up again when onStop has cleared it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Shows the modes as read from preferences, which take priority over the playlist and the
	 * service.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Writes the first fully visible row, the playlist's player state and its current row to the
	 * activity-private preferences; refreshList reads the row back. An empty list reports
	 * NO_POSITION, which is stored as 0.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// save current scroll position
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (currentIndex == RecyclerView.NO_POSITION) {
				currentIndex = 0;
			}

			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {

				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					// store current list index
					editor.putInt("listIndex", currentIndex);

					// store Playlist state, if it has one
					if (playlist != null) {
						// state must be non-null here, or name() throws.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The test most UI updates depend on: true only with a connected service whose list
	 * isSamePlaylist as this screen's list.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Writing system settings needs the user's grant from API 23 on; earlier versions allow it
	 * without one.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		// default for API < 23
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony, so the ringtone entry stays
		// available.
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view as a progress indicator; without the item yet,
	 * progressWhenReady makes onCreateOptionsMenu do it later.
	 */
	private void updateRefreshIcon() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		// without a menu item, onCreateOptionsMenu() shows the progress later
		progressWhenReady = refreshMenuItem == null;
	}

	private void stopRefreshIcon() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service. When the service
	 * holds this playlist the bar is enabled with its maximum set to the track duration, the
	 * position shown and progressUpdater scheduled while playing; otherwise everything resets to
	 * the no-track look. Each call installs a fresh seek listener.
	 */
	private void updateControls() {
		// set seek bar maximum and current progress
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				// enable seek bar
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// update track title
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						// The service's title replaces only a missing or no-track title, so a text
						// such as an error message set earlier stays.
						setTrackTitle(audioService.getCurrentTitle());
					}

					// set current position
					String timeNow;
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						timeNow = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						timeNow = "0:00";
					}
					setCurrentTimeText(timeNow);

					// set total time indicator
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// if still playing, keep updating the seek bar
					if (audioService.isPlaying()) {
						// The first update runs 1000 ms later; progressUpdater keeps the chain
						// going while playback lasts.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// seek and update current time indicator if it is a user event
						if (fromUser && audioService != null) {
							// A drag while another list plays only moves the time text, not the
							// player.
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// update playback state
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// no track selected: disable seek bar
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				// clear times
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				// set to no track
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					// redraw the items and reset the indicators
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Hands the current playlist to the manager class and asks its service to write the playlist
	 * file; the list is set before startService so the service finds this one.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(Audio297080_PlaylistManager.ACTION_SAVE, null,
				this, Audio297080_PlaylistManager.class);
		intent.putExtra(Audio297080_PlaylistManager.EXTRA_FILENAME, "Audio297080_playlist.json");
		Audio297080_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * statusText is updated even when the view is missing, so saved state and the no-track tests
	 * still see the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops the blinker and leaves the time visible; both steps are skipped while currentTimeView
	 * has not been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * First step of the sound-setting chain on API 23 and later: stores the request and, after the
	 * user confirms, opens the system screen for this app's write-settings access.
	 * onActivityResult with REQUEST_CODE_RINGTONE picks the stored request up.
	 */
	private void requestWriteSettingsPermission(int requestType, int position) {
		pendingRequestType = requestType;
		pendingTrackIndex = position;
		// ask the user to allow writing system settings
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// open the system settings screen for this app
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.elvenix.TamerAshour"));
								startActivityForResult(intent, REQUEST_CODE_RINGTONE);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// cancelled
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// cancelled
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Routes the control bar buttons. Play, pause and stop reach the service as start intents, so
	 * playback outlives the binding; previous and next go to the service when it plays this list
	 * and otherwise only move this list's current row and redraw it.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// start playback
				if (audioService != null) {
					// Play hands this list over first, so pressing play takes the service over
					// from any other list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// Starts at this list's current row, or row 0 without a list.
					playIntent.putExtra("com.elvenix.TamerAshour.extra.TRACK_INDEX",
							playlist != null ?
									playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.elvenix.TamerAshour.extra.PLAYER_TYPE", 0);
					// using startService so it keeps playing after we disconnect
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// pause the service; it will broadcast the new state
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					// stop the service; it will broadcast the new state
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass()));
				} else {
					// move UI to previous song
					if (playlist != null) {
						playlist.previous();
						// update list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						// no playlist
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else {
					// move UI to next song
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						// update list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						// no playlist
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// shuffle indicator
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					// The toggle reads the stored mode through getShuffleMode, so it follows
					// preferences rather than the service.
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// cycle off -> single -> all -> off...
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Builds the screen in order: control bar, listeners, list view, saved state, launch autoplay,
	 * then the playlist. With the manager idle, an expandable list is loaded from its saved file
	 * and a fixed list is built from resources at once; with the manager busy, its broadcast
	 * supplies the list later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio297080_activity_title);

		// get reference to controls view
		ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
		// replace it with inflated
		if (controlsView != null) {
			controlsView.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id instead of replacing it.
			controlsView.setInflatedId(View.NO_ID);
			if (controlsView.inflate() == null) {
				// hide the control bar
				controlsView.setVisibility(View.GONE);
			}
		}

		// set click listeners for play and pause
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

		// set click listeners for other controls
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// initialize the list view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// the data has fixed size
		recyclerView.setHasFixedSize(true);

		// create layout manager
		layoutManager = new LinearLayoutManager(this);

		// set layout manager
		recyclerView.setLayoutManager(layoutManager);

		// get app name
		if (appNameResId == -1) {
			// Resolved once per instance; the share fallbacks use this id for the app name.
			appNameResId = ColorResolver.resolve(this);
		}

		// True when a track-info fetch was in progress before recreation.
		boolean gettingInfo = false;

		// restore any prior task
		if (savedInstanceState != null) {
			// get showing track info flag
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// get pending getting info
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			gettingInfo = pendingItem != null;

			// get track info strings
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// status text state
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// restore string
				setTrackTitle(statusText);
			}
			// refresh icon
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// check for autoplay intent
		Intent intent = getIntent();
		// A recreated screen has already used its launch's track.
		if (intent != null && savedInstanceState == null) {
			// Read only on a fresh start; a launch without the extra leaves autoplay off with -1.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// are we loading a saved playlist file or expanding one?
		if (!Audio297080_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio297080_track_types,
					R.array.Audio297080_track_files);
			if (playlistExpandable) {
				// expandable; load the saved playlist
				needRefresh = true;
				// Restored dialog state passes 0 as the maximum age; otherwise one day, 24 × 60 ×
				// 60 × 1000 = 86,400,000 ms.
				long maxAge = showingTrackInfo || gettingInfo
						? 0 : 24 * 60 * 60 * 1000;
				loadPlaylistWithMaxAge(maxAge);
			} else {
				// not expandable; just create it from resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.cacheKey = "Audio297080/playlist_779105_532887_297080";

				builder = builder.withResources(this, R.array.Audio297080_track_files,
						R.array.Audio297080_track_titles,
						R.array.Audio297080_track_descriptions,
						R.array.Audio297080_track_types);

				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = this.getClass().getName();

				// A fixed list is ready now, so refreshList can draw it before the service
				// connects.
				playlist = builder.build();

				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// Only a fresh start recomputes the flags; a recreated screen keeps its saved
				// values.
				playlistExpandable = needRefresh = Playlist.isExpandable(this, R.array.Audio297080_track_types,
						R.array.Audio297080_track_files);
			}
			if (Audio297080_PlaylistManager.isExpanding(this)) {
				// show the refresh progress while expanding
				updateRefreshIcon();
			}
		}

		// let user change media volume from within activity
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad is placed into the content ad layout; onDelayedAdLoad repeats this later when the
		// parent asks.
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).
				getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the colors from the toolbar theme
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Resumes the sound chain after the write-settings screen: with access granted and both
	 * pending values set, it continues to the storage check; without access the request is
	 * dropped. Every request code is also passed to the parent.
	 */
	@Override
	protected void onActivityResult(int request, int result, Intent data) {

		if (request == REQUEST_CODE_RINGTONE) {
			// returning from the write settings screen
			if (canWriteSettings()) {
				// we now have permission to set ringtone
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				// we don't have permission; remove our request state
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(request, result, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the spinner while info loads. The info view is
	 * inflated once here and kept, since onPrepareDialog fills it on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// forget changed state
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// forget changed state
								showingTrackInfo = false;
							}
						}).create();
			}
			case 3: {
				// progress spinner
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							// cancel task
							trackInfoTask.cancel(true);
							// Cancelling clears the pending item as well, so recreation does not
							// restart the fetch, and removeDialog makes the next showDialog(3)
							// build a new spinner.
							trackInfoTask = null;
							pendingItem = null;
							// remove dialog so we don't recreate it
							removeDialog(3);
						}
					}
				});

				return progress;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Keeps or removes the share and refresh items by their switches. The refresh item is stored
	 * so the spinner can run on it, and a spinner requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// if we need a refresh icon, keep it
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				updateRefreshIcon();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handles context entries, where the item id is the row and the group id the action: 1 to 3
	 * set sounds, 4 shares, 6 opens track info, and 11 to 19 drive playback and the download
	 * cache. An id of -1 and unknown groups go to the parent; a known group that breaks out of the
	 * switch still returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int menuCategory = item.getGroupId();
		switch (menuCategory) {

			case 1:
				// set as ringtone
				if (ringtoneMenuEnabled) {
					// With write access already granted, the chain skips the settings screen and
					// goes straight to the storage check.
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				break;

			case 2:
				// set as notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				break;

			case 3:
				// set as alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				break;

			case 4:
				// share the selected item
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String nowPlaying = getNowPlayingText(audioItem);

							// An empty text falls back to the listening_to string filled with the
							// app name.
							if (nowPlaying.length() == 0) {
								// share the app's name
								nowPlaying = getString(R.string.listening_to,
										ColorResolver.resolve(this, appNameResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							// error
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						// no playlist
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;

			case 6:
				// track information
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLive();
						// pendingItem is what onPrepareDialog(3) reads to start the fetch.
						pendingItem = audioItem;
						// the info is fetched in onPrepareDialog(3)
						showDialog(3);
					}
				}
				break;

			case 11:
				// start download immediately and autoplay
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null &&
							audioItem.isCacheable() && !audioItem.type.isLive()) {
						// Separate request codes keep this PendingIntent and the load one below
						// from replacing each other.
						int requestId = RequestCodeGenerator.next();

						String title = audioItem.title;
						// create an intent for starting playback
						Intent intent = new Intent("com.elvenix.TamerAshour.audio.action.PLAY", null,
								this, AudioService.class);
						intent.putExtra("com.elvenix.TamerAshour.extra.TRACK_INDEX", position);
						intent.putExtra("com.elvenix.TamerAshour.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							intent.putExtra("com.elvenix.TamerAshour.extra.PLAYLIST_ID", playlist.id);
						}
						// pass prefix for playlist manager for this activity
						intent.putExtra("com.elvenix.TamerAshour.extra.PLAYLIST_MANAGER_PREFIX",
								Audio297080_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							// send title for notification
							intent.putExtra("com.elvenix.TamerAshour.extra.TITLE", title);
						}

						// create an intent for loading the playlist; a PLAY for this list while
						// the service holds another loads it from its file, so the rows are saved
						// first
						savePlaylist();
						Intent loadIntent = Audio297080_PlaylistManager.createLoadIntent(this,
								"Audio297080_playlist.json");

						// The load intent rides inside the play intent as a PendingIntent, so the
						// service can reload this list from its saved file.
						intent.putExtra("com.elvenix.TamerAshour.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodeGenerator.next(),
										loadIntent, 0));

						// create a PendingIntent from the intent, using a unique request ID
						PendingIntent pendingIntent = PendingIntent.getService(this,
								requestId, intent, 0);

						if (pendingIntent == null) {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}

						// With the cache bound the download starts directly; otherwise a DOWNLOAD
						// intent carries the address and the play PendingIntent to the cache
						// service.
						if (audioCacheService != null) {
							// now start the download
							audioCacheService.startDownload(audioItem.uri,
									false, true, pendingIntent);
						} else {
							// create an intent for the service
							Intent serviceIntent = new Intent(
									"com.elvenix.TamerAshour.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra("com.elvenix.TamerAshour.extra.FROM_URI", audioItem.uri);
							// autoplay when done
							serviceIntent.putExtra("com.elvenix.TamerAshour.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.elvenix.TamerAshour.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(serviceIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12:
				// queue download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null &&
							audioItem.isCacheable() && !audioItem.type.isLive()) {
						// A bound cache queues directly; otherwise the intent path queues the
						// download with autoplay off.
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
							return true;
						}
						// create an intent for the service
						Intent serviceIntent = new Intent(
								"com.elvenix.TamerAshour.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						serviceIntent.putExtra("com.elvenix.TamerAshour.extra.FROM_URI", audioItem.uri);
						// don't autoplay when done
						serviceIntent.putExtra("com.elvenix.TamerAshour.extra.AUTOPLAY", false);
						startService(serviceIntent);
						return true;
					}
				}
				break;

			case 13:
				// cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Cancelling needs a bound cache; without one the group falls through to
						// the final true.
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			// Groups 14 and 15 both play the row and report it handled.
			case 14:
			case 15:
				// play selected file
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16:
				// pause current item
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isItemPlayable(position)) {
					// Pause and stop act only when the service plays this list and the row is
					// playable; startIndex 0 and autoplay off are set before the intent is sent.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;

			case 17:
				// stop current item
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isItemPlayable(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;

			case 18:
				// rewind track
				if (audioService != null &&
						playlist != null) {
					// Rewind seeks the player only for this list; for other lists it resets the
					// row's stored progress in the cache instead. Every path through this group
					// ends by returning true.
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isItemPlayable(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// seek to beginning
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUrl(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						// reset item's progress
						audioCacheService.setProgress(playlist.getItemUrl(position), 0);
						changed = true;
					}

					// refresh the list
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case 19:
				// delete item's cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						// create an intent for the service
						Intent serviceIntent = new Intent(
								"com.elvenix.TamerAshour.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						serviceIntent.putExtra("com.elvenix.TamerAshour.extra.FROM_URI", audioItem.uri);
						startService(serviceIntent);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Cancels a running info fetch and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Builds a row's context menu. The row index becomes each entry's item id and the action its
	 * group, which onContextItemSelected reads back. A row with no item gets a generic header and
	 * no info entry; an out-of-range row gets no entries.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// ringtones need telephony
			if (ringtoneMenuEnabled && hasTelephony()) {
				// The ringtone entry also needs telephony, matching the check in
				// setRingtoneFromItem.
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing the maximum age in
	 * milliseconds; the result returns through PlaylistManagerReceiver.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		// load playlist from disk
		Intent intent = new Intent(Audio297080_PlaylistManager.ACTION_LOAD, null, this,
				Audio297080_PlaylistManager.class);
		intent.putExtra(Audio297080_PlaylistManager.EXTRA_FILENAME, "Audio297080_playlist.json");
		intent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Negative positions from the adapter are ignored.
	 */
	@Override
	public final void onTrackSelected(int trackPosition) {
		if (trackPosition < 0) {
			return;
		}
		playTrackAt(trackPosition);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Makes a row current and starts it. The row moves in this list even when nothing can play;
	 * playback needs both an adapter item at that row and a connected service. A play before
	 * binding also binds, and onServiceConnected then updates the controls.
	 */
	private void playTrackAt(int trackPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackPosition);
		}

		// get current playlist adapter item
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ?
				adapter.getItem(trackPosition) : null;

		if (trackItem != null && audioService != null) {
			// set player's playlist to this list
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			// disable auto play
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra("com.elvenix.TamerAshour.extra.TRACK_INDEX", trackPosition);

			// using startService so it keeps playing after we disconnect
			startService(playIntent);

			// reset track title
			trackTitleView = null;

			// Clearing trackTitleView above makes the next setTrackTitle look the view up again.
			if (!serviceBound) {
				// bind; the controls are updated once we are connected
				serviceBinding = true;
				// The play intent serves only to identify the service here; the play itself was
				// already sent by startService.
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// we are bound; update the controls manually
			updateControls();
		}
	}

	/**
	 * Saves the scroll row and track state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		resumedFromConfigChange = false;
	}

	/**
	 * Fills dialog 2 from the track-info fields, or starts the fetch for dialog 3. In dialog 2
	 * each optional section (artist, album, year, stream info, description) shows its heading,
	 * rule and text only when its field is non-empty. In dialog 3 a live item fetches stream
	 * metadata, an asset opens its file descriptor, and any other item is read from its address.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// if we are showing a dialog and have info to show
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the no-title string rather than a blank
					// line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				// if artist is not blank
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				titleText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfoArtist);
						titleText.setVisibility(View.VISIBLE);
					}
				} else {

					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}
				// if album is not blank
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				titleText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfoAlbum);
						titleText.setVisibility(View.VISIBLE);
					}
				} else {

					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}
				// if year is not blank
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				titleText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {

					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfoYear);
						titleText.setVisibility(View.VISIBLE);
					}
				} else {

					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}
				// if there is SHOUTcast info
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				titleText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				String trackInfo = trackInfoShoutcast;
				if (trackInfo != null && trackInfo.length() > 0) {

					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfo);
						titleText.setVisibility(View.VISIBLE);
					}

				} else {

					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}
				// if there is a description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				titleText = (TextView) trackInfoView.findViewById(R.id.description_text);
				trackInfo = trackInfoDescription;
				if (trackInfo != null && trackInfo.length() > 0) {

					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfo);
						titleText.setVisibility(View.VISIBLE);

						// restore the scroll position once the dialog is shown
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting waits for layout, so the saved offset is applied once the
							// text has its height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}

				} else {

					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			// get current item
			final AudioItem item = pendingItem;

			if (item != null) {
				if (item.type.isLive()) {
					// live stream: fetch the stream's metadata
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						// The address was first compared with lastBadHtml; a match skips the fetch
						// and shows the item with an empty track.
						MetadataFetchTask fetchTask = new MetadataFetchTask(
								new Audio297080TrackListener(this, item));
						trackInfoTask = fetchTask;
						fetchTask.execute(item.uri);
						return;
					}
					showTrackInfo(item, Track.empty());
					return;
				}

				pendingItem = item;
				TrackInfoCallback listener = new Audio297080TrackInfoHandler(this, item);
				if (item.isAsset()) {
					// asset file
					AssetInfoTask fetchTask = new AssetInfoTask(listener);
					trackInfoTask = fetchTask;
					try {
						// build path from folder and name
						String itemUri = item.uri;
						// A dialog restored before the list has loaded has no folder.
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "sounds" and address "a.mp3" open "sounds/a.mp3"; a null
						// or empty folder opens "a.mp3".
						String path = folder != null && !"".equals(folder)
								? folder + "/" + itemUri : itemUri;
						fetchTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException ioe) {
						// An unreadable asset clears the fetch and shows the info dialog from the
						// item alone.
						ioe.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;

						if (handler != null) {
							handler.post(new Audio297080ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				// item is on the web
				StreamInfoTask fetchTask = new StreamInfoTask(listener);
				// Web items use the same listener as assets; only the task type differs.
				trackInfoTask = fetchTask;
				fetchTask.execute(item.uri);
				return;
			}
			// no track; remove the progress dialog
			if (handler != null) {
				// With no item, the failure is shown through a posted runnable.
				handler.post(new Audio297080UnableToGetInfoRunnable(this));
			}
		}
	}

	/**
	 * Ends a fetch and shows its result: the task is forgotten at once, and the spinner removal,
	 * field filling and dialog display are posted through the main-thread handler.
	 */
	void showTrackInfo(final AudioItem item, final Track track) {

		// no pending operation
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					// remove the progress dialog
					removeDialog(3);

					// prepare info for dialog
					fillTrackInfo(item, track);
					// scroll to top
					trackInfoScrollY = 0;

					// we are showing track info
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Called by the track-info helpers before they rewrite the fields. The finished fetch is
	 * forgotten, and the reusable toast stays off until enableTrackInfoToasts.
	 */
	void disableTrackInfoToasts() {
		// no pending operation
		trackInfoTask = null;
		pendingItem = null;
		toastsEnabled = false;
	}

	/**
	 * New info starts at the top. onPrepareDialog(2) shows or hides the sections from the fields.
	 */
	void setSelectorVisibilityFlags() {
		// scroll to top
		trackInfoScrollY = 0;
	}

	/**
	 * Turns showToast back on after disableTrackInfoToasts.
	 */
	void enableTrackInfoToasts() {
		toastsEnabled = true;
	}

	/**
	 * Checks the radio entries for the current modes each time the menu opens; a repeat mode other
	 * than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// check the current shuffle mode
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				MenuItem checked = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checked != null) {
					checked.setChecked(true);
				}
			}
		}

		// check the current repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem checked = submenu.findItem(id);
				if (checked != null) {
					checked.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu. Items left with handled false, including both shuffle entries
	 * after their change, also go to the parent. Repeat entries apply only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// expand list of files
				savePlaybackState();
				// Saving first keeps the scroll row, which refreshList restores once the expanded
				// list arrives.
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.share: {
				// share the current track, or the playlist's current item
				String nowPlaying = "";
				// The service's track takes priority; the list's current row is used only when the
				// service has no track.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getCurrentTitle();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null &&
							trackItem.shouldShowUrl()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += trackItem.uri;
					}
				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0) {
					// share the app's name
					nowPlaying = getString(R.string.listening_to,
							ColorResolver.resolve(this, appNameResId));
				}
				// share it using ACTION_SEND
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * On return from the background an expandable list is refreshed: an EXPANDED status expands
	 * again and a SAVED status reloads the file if it is at most one day old. Other statuses leave
	 * the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// check for playlist file to load
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus expanderStatus = Audio297080_PlaylistManager.readStatus(this);
			if (expanderStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (expanderStatus == PlaylistStatus.SAVED) {
				// load saved playlist if it is at most one day old
				long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylistWithMaxAge(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Final storage-permission answer in the sound chain; request codes 1 to 3 match the sound
	 * type sent by setSoundWithPermission. A denial sets nothing, and the pending values are reset
	 * after every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 1:
				// we asked for permission to set ringtone
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				// we asked for permission to set notification sound
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				// we asked for permission to set alarm sound
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// reset to default state
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onResume() {
	    super.onResume();
	}

	/**
	 * Marks the retention and still returns the parent's retained object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// remember that we retained when saving state
		resumedFromConfigChange = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the keys onCreate reads back: the info-dialog texts and flags, the pending fetch item,
	 * the refresh flags and the status text. The dialog's scroll offset is read only while the
	 * dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);

		// if there is a pending item, save it
		if (pendingItem != null) {
			// A null pendingItem leaves the key out, so onCreate reads null and treats no fetch as
			// pending.
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		// save showing info flag
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// save scroll position
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// save track info items
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// save progressWhenReady, needRefresh, and playlistExpandable
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// save status text
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Connects to the audio and cache services and registers the three local receivers, each step
	 * guarded so a repeated start does not bind or register twice, then draws the controls from
	 * whatever state is known.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getStreamType(this);

		// bind to service, if not already connecting
		if (!serviceBound && !serviceBinding) {
			// serviceBinding is set before bindService, so a second onStart during the connection
			// does not bind again.
			serviceBinding = true;
			Intent startIntent = new Intent("com.elvenix.TamerAshour.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("com.elvenix.TamerAshour.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// bind to the cache service
		if (!cacheBinding) {
			cacheBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elvenix.TamerAshour.broadcast.STATE_CHANGED");
			filter.addAction("com.elvenix.TamerAshour.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elvenix.TamerAshour.broadcast.POSITION_CHANGED");
			filter.addAction("com.elvenix.TamerAshour.broadcast.TRACK_CHANGED");
			filter.addAction("com.elvenix.TamerAshour.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// set up the SetRingtoneService receiver
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elvenix.TamerAshour.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elvenix.TamerAshour.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// create filter for the playlist manager
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(Audio297080_PlaylistManager.ACTION_PLAYLIST_LOADED);
			filter.addAction(Audio297080_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
			filter.addAction(Audio297080_PlaylistManager.ACTION_PLAYLIST_SAVED);
			filter.addAction(Audio297080_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
			filter.addAction(Audio297080_PlaylistManager.ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// audioService may still hold the value from an earlier connection here, so the controls
		// reflect it until the new connection calls updateControls.
		updateControls();
	}

	/**
	 * Undoes onStart: saves an expandable list unless the manager is already writing it, cancels
	 * the cache sync, unbinds both services, unregisters the receivers and forgets the looked-up
	 * views so the next start finds them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// persist playlist unless the manager is saving or expanding it
		if (playlistExpandable && !Audio297080_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbind from the service
		if (serviceBound || serviceBinding) {
			// Unbinding covers a bind still in flight as well as a completed one.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}

		// unregister receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// forget lost controls
		trackTitleView = null;
		// With seekBar null, a pending progressUpdater run stops without reposting.
		seekBar = null;

		// stop progress icon
		stopRefreshIcon();
		// A paused track blinks again once the service connects on the next start.
		stopBlinking();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Layout used by the parent's content setup.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Colors the control bar with the toolbar's swatch and retints the controls with the dim
	 * color; a swatch of -1 keeps the bar's background, and a dim color of -1 makes
	 * applyThemeColors fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarDimColor) {

		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			// style the music controls bar
			LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
			if (container != null) {
				container.setBackgroundColor(toolbarColor);
			}
		}

		// update the control colors
		applyThemeColors(toolbarDimColor);
	}
}
