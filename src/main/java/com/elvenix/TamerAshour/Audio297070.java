/*
 * Shows one audio playlist with a transport bar (play, pause, previous, next, seek, shuffle,
 * repeat) and lets each row be played, cached, shared, set as a ringtone or inspected. Playback
 * runs in AudioService and downloads in AudioCacheService; onStart binds both and registers three
 * local broadcast receivers, and onStop undoes all of it, so every service call is guarded against
 * a missing binding. The playlist is either built at once from resource arrays or, when
 * expandable, requested from Audio297070_PlaylistManager, whose replies arrive through
 * PlaylistManagerReceiver and are pushed into the adapter, the service and CacheSyncTask.
 * AudioServiceReceiver mirrors player state onto the controls, but only while the service is
 * playing this activity's playlist. Ringtone requests pass through two permission steps whose
 * answers arrive in later callbacks, so the request is parked in fields until then.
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

public class Audio297070 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.OnTrackContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentActivityHelper navigationHelper = new AndromoActivity.ParentActivityHelper();
	/**
	 * Resource id handed to ColorResolver.resolve when a share has no track text; onCreate fills
	 * it once from ColorResolver.resolve(this).
	 */
	int appNameResId;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It survives
	 * recreation as "StatusText", and several paths compare it with the no_track string to decide
	 * whether a real title is showing.
	 */
	private String statusText;
	private LocalBroadcastManager localBroadcastManager;
	private boolean changingConfiguration;
	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy; it can be null at any
	 * other time too, so every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * onStart binds only when neither flag is set, and onStop unbinds when either is set.
	 * serviceBinding is raised on each bindService call and stays true after the connection is
	 * made, so it reads as "a bind has been requested" until onStop clears both.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * Set from the return value of bindService in onStart, set again in onServiceConnected, and
	 * cleared on disconnect or in onStop; it keeps onStart from binding twice.
	 */
	private boolean cacheBound;
	/**
	 * Null until the cache connection arrives; the context-menu cache actions fall back to sending
	 * intents to AudioCacheService while it is missing.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheApi cacheHelper;
	/**
	 * Parked ringtone request: the context-menu group (1–3) and the playlist position. Every path
	 * that finishes or abandons the request resets both.
	 */
	private int pendingRequestCode;
	private int pendingTrackIndex;
	private StreamType streamType;
	/**
	 * At most one run is kept; startCacheSync cancels the previous one and onStop cancels and
	 * drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The activity's own playlist. It may be replaced wholesale by the service's instance in
	 * onServiceConnected or by the manager's result in PlaylistManagerReceiver, so no other code
	 * should hold on to an older instance.
	 */
	private Playlist playlist;
	private boolean autoPlayPending;
	/**
	 * Track position from the launch intent's "AutoPlayTrack" extra, read only on a fresh launch.
	 * It is consumed by onServiceConnected or refreshPlaylistAdapter, whichever first finds both a
	 * service and a playlist.
	 */
	private int autoPlayTrack;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and null again when the menu drops
	 * it; while it is null the refresh animation is only recorded as owed.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	/**
	 * True when the track resources require the playlist manager to build the list; it then
	 * decides whether onStop saves and onRestart reloads. Restored from "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	/**
	 * Tells onCreateOptionsMenu to keep the refresh item; restored from "NeedRefreshAction".
	 */
	private boolean needRefreshAction;
	/**
	 * These view references are looked up lazily and stay null if the layout lacks them. onStop
	 * and playTrack null some of them so the next use looks them up again.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Blinks the current time while paused; started from the connection callback and the
	 * receivers, stopped through stopBlinking.
	 */
	private BlinkRunner blinker;
	private ServiceConnection playServiceConnection;
	private ServiceConnection cacheServiceConnection;
	/**
	 * A Handler built with no arguments is tied to the looper of the thread that constructs the
	 * activity, so runnables posted to it run there, after the current callback returns.
	 */
	private final Handler mainHandler;
	/**
	 * URI compared by hasNewHtml before a live stream's metadata is fetched again; saved and
	 * restored as "LastBad7Html". Being volatile, a write made on one thread is seen by reads on
	 * others.
	 */
	volatile String lastHtml;
	/**
	 * Fetch in flight for the progress dialog; cancelling the dialog or destroying the activity
	 * cancels it.
	 */
	ProgressBlinkTask pendingTask;
	private int displayRotation;
	/**
	 * Refreshes the seek bar and time label once and then reposts itself every 1000 ms while the
	 * service reports playing, so it stops by itself on pause and refreshPlaybackUi has to post it
	 * again.
	 */
	private Runnable seekBarUpdater;
	/**
	 * Item whose info is being fetched or about to be; saved as "GettingTrackInfo" so a recreated
	 * activity can run the fetch again when dialog 3 is prepared anew.
	 */
	AudioItem pendingItem;
	/**
	 * True while dialog 2 is up; cleared by its OK button or by cancel, and saved as
	 * "ShowingTrackInfo".
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Content of dialog 2. The texts live in fields, not only in the view, so onSaveInstanceState
	 * can store them and onPrepareDialog can lay them out again; a null or empty field hides its
	 * row.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * One reused Toast, created on the first showToast call that has text.
	 */
	private Toast toast;
	/**
	 * While true, showToast shows nothing.
	 */
	private boolean toastsHeld;
	/**
	 * Both start at the same constructor colour; applyThemeColors replaces them once the theme or
	 * toolbar swatch is known.
	 */
	private int tintColor;
	private int inactiveTintColor;
	/**
	 * Each is set true in the constructor; they gate the matching context-menu and options-menu
	 * entries.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuEnabled;
	private boolean blinkVisible;
	/**
	 * Last swatch colour applied to the music controls background.
	 */
	private int toolbarColor;

	/**
	 * Lower-cases the activity type, giving "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * -1 in pendingRequestCode, pendingTrackIndex, appNameResId, displayRotation and autoPlayTrack
	 * means not set.
	 */
	public Audio297070() {
		appNameResId = -1;
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		streamType = StreamType.STREAM;
		toast = null;
		tintColor = 0xDFFFFFFF;
		inactiveTintColor = 0xDFFFFFFF;
		serviceBound = false;
		serviceBinding = false;
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		shareMenuEnabled = true;
		blinkVisible = false;
		mainHandler = new Handler();
		displayRotation = -1;
		autoPlayTrack = -1;
		playServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				// The service instance comes from serviceRef on the binder. The UI is refreshed
				// right away so the controls show what the service is already doing before any
				// broadcast arrives.
				audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				serviceBound = true;
				refreshPlaybackUi();
				if (audioService != null && isPlayingCurrentPlaylist()
						&& audioService.getState() == AudioService.PlayerState.Paused) {
					// A service already paused on this playlist makes the time blink, as the
					// Paused broadcast would.
					if (blinker != null) {
						blinker.start();
					}
				}
				// Three cases: the service holds this same playlist, so the activity adopts the
				// service's instance with its index and state; the service holds no playlist or an
				// empty one, so it is given this one; or it holds another playlist, which is left
				// alone.
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}

					// A pending launch track wins over a generic autoplay, which starts at
					// position 0; both flags are cleared once used.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}

				// Indicators are redrawn from the stored modes now that the binding exists.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				serviceBound = false;
			}
		};
		// The cache service is pointed at the shared "audio_cache.dat" and entries from this
		// activity's own cache file are merged in before the first sync. startCacheSync does
		// nothing until a playlist exists; the playlist broadcast starts it then.
		cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				cacheBound = true;
				audioCacheService.setCacheFilename("audio_cache.dat");
				audioCacheService.mergeCache("Audio297070_cache.dat");
				startCacheSync();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				cacheHelper = null;
			}
		};
		// Blinks the current time while playback is paused.
		blinker = new BlinkRunner(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					// INVISIBLE rather than GONE keeps the time view's space, so the controls
					// do not shift while it blinks.
					currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
		seekBarUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null && seekBar != null) {
					int position = audioService.getPosition();
					// -1 from getPosition means no position yet and shows as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Reposting only while playing ends the loop after a pause or stop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		};
	}

	/**
	 * Builds the share text for one item. With a title, any present album, artist and year are
	 * added in brackets in that order, separated by commas; title "Song", no album, artist "Band"
	 * and year "1999" give "Song (Band, 1999)". When the item asks for its URL, the URI follows
	 * after a space. Without a title the URI alone is used, and with neither the text is empty;
	 * the result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					StringBuilder builder = new StringBuilder();
					builder.append(title + " (");
					if (hasAlbum) {
						builder.append(album);
						if (hasArtist) {
							builder.append(", ");
							builder.append(artist);
						}

						if (hasYear) {
							builder.append(", ");
							builder.append(year);
						}
					} else if (hasArtist) {
						builder.append(artist);
						if (hasYear) {
							builder.append(", ");
							builder.append(year);
						}
					} else if (hasYear) {
						builder.append(year);
					}

					builder.append(")");
					title = builder.toString();
				}

				if (item.shouldShowUrl()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * This is the second step of setting a ringtone, after write-settings access. requestCode is
	 * the context-menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the permission
	 * request code; itemId is the playlist position. Both are parked in pendingRequestCode and
	 * pendingTrackIndex first, because the answer comes back later in onRequestPermissionsResult
	 * or onActivityResult.
	 */
	private void setRingtoneWithPermission(int requestCode, int itemId) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = itemId;
		// Without storage access the request stays parked: a rationale dialog comes first when the
		// platform asks for one, otherwise the system prompt at once. Either way the answer
		// arrives in onRequestPermissionsResult with requestCode as its code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Anything other than positive abandons the parked request.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio297070.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), clickListener,
						cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}

		// Storage access is already held, so the request is acted on now and cleared; codes other
		// than 1–3 do nothing.
		switch (requestCode) {
			case 1: {
				this.setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				this.setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				this.setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to read "Audio297070_playlist.json"; the answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the second one starting an expansion.
	 * maxAge travels in the milliseconds extra; callers pass 86400000, one day (24 × 60 × 60 ×
	 * 1000), or 0.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.elvenix.TamerAshour.Audio297070.PlaylistManager.action.LOAD", null,
				this, Audio297070_PlaylistManager.class);
		intent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.FILENAME", "Audio297070_playlist.json");
		intent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Reached from Audio297070TrackListener and directly from onPrepareDialog. The dialog work is
	 * posted to mainHandler, so it runs on the main thread after the current callback returns,
	 * whichever path called this. pendingTask and pendingItem are cleared first, so
	 * onSaveInstanceState no longer records a fetch in progress.
	 */
	void showTrackInfo(final AudioItem item, final Track track) {
		this.pendingTask = null;
		this.pendingItem = null;

		Runnable runnable = new Runnable() {
			@Override
			public final void run() {
				// The progress dialog is removed, not just dismissed, before the info dialog
				// opens.
				Audio297070.this.removeDialog(3);
				String shoutcast;
				// Track.empty() is compared by identity; onPrepareDialog passes it when a live
				// stream's URI has not changed, and then only the item title is shown.
				if (track != null && track != Track.empty()) {
					String separator = System.getProperty("line.separator");
					if (track.getSongTitle().length() > 0) {
						// Two separators put a blank line between station and song: title "Radio"
						// and song "Tune" give "Radio", an empty line, then "Tune".
						Audio297070.this.trackInfoTitle = item.title + separator + separator + track.getSongTitle();
					} else {
						Audio297070.this.trackInfoTitle = item.title;
					}

					// status is an int; any non-zero value counts as online.
					int statusRes = track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

					StringBuilder builder = new StringBuilder();
					builder.append(Audio297070.this.getString(statusRes));
					builder.append(separator);
					builder.append(Audio297070.this.getString(R.string.metadata_current_listeners,
							track.currentListeners, track.uniqueListeners));
					builder.append(separator);
					builder.append(Audio297070.this.getString(R.string.metadata_peak_listeners,
							track.peakListeners));
					builder.append(separator);
					builder.append(Audio297070.this.getString(R.string.metadata_max_listeners,
							track.maxListeners));
					builder.append(separator);
					builder.append(Audio297070.this.getString(R.string.metadata_bitrate,
							track.bitrate));
					shoutcast = builder.toString();
				} else {
					Audio297070.this.trackInfoTitle = item.title;
					shoutcast = "";
				}

				Audio297070.this.trackInfoShoutcast = shoutcast;
				// Artist, album and year are blanked, so onPrepareDialog hides those rows and only
				// title, listener figures and description remain.
				Audio297070.this.trackInfoArtist = "";
				Audio297070.this.trackInfoAlbum = "";
				Audio297070.this.trackInfoYear = "";
				Audio297070.this.trackInfoDescription = item.description;
				// Scroll and the showing flag are set before showDialog because onPrepareDialog
				// reads them.
				Audio297070.this.trackInfoScrollY = 0;
				Audio297070.this.showingTrackInfo = true;
				Audio297070.this.showDialog(2);
				Audio297070.this.hasNewHtml(item.uri);
			}
		};
		if (this.mainHandler != null) {
			this.mainHandler.post(runnable);
		}
	}

	/**
	 * Called by the track-info helpers (Audio297070TrackInfoHandler,
	 * Audio297070ShowTrackInfoRunnable) before they rewrite the trackInfo fields: the fetch is no
	 * longer in progress, and showToast stays silent until enableTrackInfoToasts.
	 */
	void disableTrackInfoToasts() {
		this.pendingTask = null;
		this.pendingItem = null;
		this.toastsHeld = true;
	}

	/**
	 * New info starts scrolled to the top; onPrepareDialog shows or hides each row from the
	 * trackInfo fields.
	 */
	void setSelectorVisibilityFlags() {
		this.trackInfoScrollY = 0;
	}

	void enableTrackInfoToasts() {
		this.toastsHeld = false;
	}

	/**
	 * Runs CacheSyncTask once the cache service is connected and a playlist is present; called
	 * from both events, whichever comes last starts it. A run still going is cancelled first.
	 */
	private void startCacheSync() {
		if (this.audioCacheService != null && this.playlist != null) {
			if (this.cacheSyncTask != null) {
				this.cacheSyncTask.cancel(true);
			}
			this.cacheSyncTask = new CacheSyncTask();
			// The task reads the activity's fields from its background thread, so activity must be
			// set before execute.
			this.cacheSyncTask.activity = this;
			this.cacheSyncTask.execute();
		}
	}

	/**
	 * SEQUENTIAL and unknown modes show the shuffle icon in inactiveTintColor. SHUFFLE only switches
	 * to tintColor and keeps whatever drawable the button already has.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode value) {
		ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (value) {
				case SEQUENTIAL: {
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's, shuffling each on
	 * SHUFFLE, then redraws the rows and indicator, stores the mode as "PLAYLIST_MODE" and shows
	 * the toast text if any. For SEQUENTIAL only the mode field is set; no reorder is requested
	 * here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode value, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = value;
			if (value == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = value;
			// The service copy is shuffled when the activity has no playlist or when hasSameItems
			// reports the two lists differ; a matching list is not shuffled a second time.
			if (value == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		updateShuffleIndicator(value);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", value.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the plain icon in inactiveTintColor. ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in tintColor, so only the colour tells OFF from ALL_TRACKS.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF: {
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Pushes the mode to the service and the playlist, updates the indicator and stores it as
	 * "REPEAT_MODE", which getRepeatMode reads back. A null or empty toastText, as the options
	 * menu passes, shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode value, String toastText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(value);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = value;
		}

		this.updateRepeatIndicator(value);
		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", value.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			this.showToast(toastText);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back or an
	 * outside tap goes to cancelListener instead, so callers clear any parked state in both.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button replaces play only while the service is playing this activity's playlist;
	 * when another playlist plays, play stays visible. Exactly one of the two
	 * buttons occupies the slot.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause;
		if (!isPlaying || !this.isPlayingCurrentPlaylist()) {
			showPause = false;
		} else {
			showPause = true;
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null url that differs from lastHtml; with lastHtml null, any non-null url
	 * counts as new.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(this.lastHtml);
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the track the service is on. If
	 * the service holds no playlist the new one is handed over as is. If it holds one that is
	 * neither identical to this.playlist nor the same playlist as newPlaylist, the method returns
	 * and the service keeps its own.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.clearPendingLoads();
				if (!servicePlaylist.isIdenticalTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept when it still points at the item the service
					// is playing; otherwise the playing item is searched for in the new list,
					// first as an item and then by URI. Example: index 3 holding the playing track
					// gives 3; if index 3 holds another track and the playing one sits at 5 in the
					// new list, 5 is used.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index
					// untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state, so row icons match what is
				// playing.
				newPlaylist.state = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Parks the request and asks before leaving the app. OK opens the system write-settings screen
	 * for this package with request code 50, and onActivityResult picks the request up again from
	 * the parked fields; any other answer clears them.
	 */
	private void requestWriteSettings(int requestCode, int itemId) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = itemId;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						Audio297070.this.pendingRequestCode = -1;
						Audio297070.this.pendingTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.elvenix.TamerAshour"));
						Audio297070.this.startActivityForResult(intent, 50);
						break;
					}
					default: {
						Audio297070.this.pendingRequestCode = -1;
						Audio297070.this.pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio297070.this.pendingRequestCode = -1;
				Audio297070.this.pendingTrackIndex = -1;
			}
		};
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), clickListener,
				cancelListener);
	}

	/**
	 * Null or empty text is ignored. One Toast is reused, so repeated taps replace its text
	 * instead of queuing separate toasts. Nothing is shown between
	 * disableTrackInfoToasts and enableTrackInfoToasts.
	 */
	private void showToast(String text) {
		if (this.toastsHeld) {
			return;
		}
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * tint == -1 means take the primary colour of the toolbar theme. Because -1 is also opaque
	 * white as an ARGB int, white cannot be passed explicitly. If the toolbar theme attribute
	 * resolves to 0, tintColor keeps its previous value. Transport buttons and time labels use
	 * tintColor, while the shuffle and repeat indicators use inactiveTintColor, derived from
	 * tintColor within the toolbar theme.
	 */
	private void applyThemeColors(int tint) {
		if (tint == -1) {
			int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				this.tintColor = ThemeUtils.primaryColorOf(ThemeUtils.getThemedContext(this, themeRes));
			}
		} else {
			this.tintColor = tint;
		}

		this.inactiveTintColor = this.tintColor;
		int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.inactiveTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.tintColor);
		}

		ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}

		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}

		textView = (TextView) this.findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
	}

	/**
	 * ringtoneType must be 1, 2 or 4, because the error paths pass it to getTypeLabel. The checks
	 * run in order: external storage mounted, playlist present, valid index, item present, item
	 * not live, and for type 1 a phone radio. Only then is SetRingtoneService started with the
	 * item, the playlist folder and the type.
	 */
	private void setRingtoneFromItem(int itemId, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(itemId)) {
					item = this.playlist.getItem(itemId);
				}

				if (item != null) {
					if (!item.type.isLive()) {
						// The ringtone type needs a phone radio; notification and alarm sounds are
						// still allowed without one.
						if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.elvenix.TamerAshour.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.elvenix.TamerAshour.SetRingtoneService.AUDIO_FOLDER",
									this.playlist.folder);
							intent.putExtra("com.elvenix.TamerAshour.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							this.startService(intent);
						}
					} else {
						Toast.makeText(this,
								this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Looks the view up on first use and does nothing if the layout has none.
	 */
	private void setTotalTimeText(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}

	/**
	 * Moves the playlist cursor first, even when nothing else happens. Playback starts only when
	 * the adapter has an item at index and a service is present; the service receives this
	 * playlist and the index in TRACK_INDEX. titleView is cleared so setTrackTitle looks the view
	 * up again. If the binding was lost, binding again with BIND_AUTO_CREATE lets
	 * onServiceConnected refresh the UI; otherwise the UI is refreshed now.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.elvenix.TamerAshour.extra.TRACK_INDEX", index);
			this.startService(intent);
			this.titleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.playServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	/**
	 * Maps the RingtoneManager type to its label; any value other than 1, 2 or 4 throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		int labelRes;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				labelRes = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				labelRes = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				labelRes = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return this.getString(labelRes);
	}

	/**
	 * statusText is updated even when no title view exists, so the saved text and later no_track
	 * checks follow what was asked for.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	/**
	 * Starts a fresh expansion of the track resources in the playlist manager. An expander built
	 * without the resource arrays, carrying the current modes and this class name, is placed in
	 * the manager's static slot first; the four resource-array ids and the file name then go with
	 * the EXPAND action, with saving after expansion requested. The refresh animation runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void launchPlaylistExpand() {
		Intent intent = new Intent("com.elvenix.TamerAshour.Audio297070.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio297070_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.cacheKey = "Audio297070/playlist_779105_532887_297070";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.className = this.getClass().getName();
		Audio297070_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.FILES_RES_ID", R.array.Audio297070_track_files);
		intent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio297070_track_titles);
		intent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio297070_track_descriptions);
		intent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio297070_track_types);
		intent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.FILENAME", "Audio297070_playlist.json");
		intent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. The scroll position comes
	 * from listIndex, written by savePlaybackState. A pending autoplay track plays unless the
	 * service is paused on this same playlist, so a paused session of it is not restarted. A
	 * pending autoplay without a track runs only while the service is active, or paused on a
	 * different playlist. autoPlayTrack is cleared whether or not it played. autoPlayPending stays
	 * set until a service and a playlist are both present.
	 */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist,
						R.layout.audio_list_row_audio297070);
				this.recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			if (this.playlist != null && this.audioService != null) {
				if (this.autoPlayTrack >= 0) {
					boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (!this.audioService.isPaused() || !same) {
						this.playTrack(this.autoPlayTrack);
					}

					this.autoPlayTrack = -1;
				} else {
					if (this.autoPlayPending) {
						boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
						if (this.audioService.isActive() || this.audioService.isPaused() && !same) {
							this.playTrack(0);
						}
					} else {
						return;
					}
				}

				this.autoPlayPending = false;
			}
		}
	}

	/**
	 * Named preferences file for the two playback modes, separate from the activity's own
	 * getPreferences file that holds list position and player state.
	 */
	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences("com.elvenix.TamerAshour.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name wins. valueOf never returns null, so the playlist, service and OFF fallbacks
	 * run only when no preferences object is returned; a stored string naming no constant throws
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(
					preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION stored as 0, plus the playlist's
	 * state and current index. commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}

			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.state.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * False without a service or a playlist; otherwise isSamePlaylist decides whether the
	 * service's list counts as this one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Write-settings access is a runtime check only from API 23 (M); earlier versions are treated
	 * as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A null manager is treated as having phone service.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * When the menu item does not exist yet, progressWhenReady records that the animation is still
	 * owed. onCreateOptionsMenu starts it once the item exists, and the flag is saved as
	 * StartProgressWhenActionReady.
	 */
	private void startRefreshAnimation() {
		boolean spinning;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			spinning = false;
		} else {
			spinning = true;
		}

		this.progressWhenReady = spinning;
	}

	/**
	 * Also clears any owed start, so a menu built later does not begin spinning.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.progressWhenReady = false;
	}

	/**
	 * Resyncs the transport bar with the service. The seek bar is looked up on each call because
	 * onStop nulls it. When the service plays this playlist the bar is enabled, sized to the
	 * duration, given a seek listener and, while playing, the one-second updater; otherwise every
	 * control returns to its idle state.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The service title replaces the shown one only when none is shown yet or the
					// no_track text is up, so a title set by a broadcast is not overwritten.
					if (this.titleView == null || this.statusText == null
							|| this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getCurrentTitle());
					}

					int position = this.audioService.getPosition();
					String currentTime;
					if (position != -1) {
						this.seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						currentTime = "0:00";
					}

					this.setCurrentTimeText(currentTime);
					int duration = this.audioService.getDuration();
					// -1 from getDuration shows as 0:00.
					this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.seekBarUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only drags by the user seek; setProgress calls from the updater and the
						// receivers also reach this listener with fromUser false and are ignored.
						if (fromUser && Audio297070.this.audioService != null) {
							if (Audio297070.this.isPlayingCurrentPlaylist()) {
								Audio297070.this.audioService.seekTo(progress);
							}

							Audio297070.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				};
				this.seekBar.setOnSeekBarChangeListener(seekListener);

				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();
				// Rows are redrawn with the reset state.
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Puts this playlist in the manager's static slot and asks it to write
	 * "Audio297070_playlist.json"; the PLAYLIST_SAVED reply triggers nothing here.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.elvenix.TamerAshour.Audio297070.PlaylistManager.action.SAVE", null,
				this, Audio297070_PlaylistManager.class);
		intent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.FILENAME", "Audio297070_playlist.json");
		Audio297070_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * The time view is forced visible, since a stop between blinks could otherwise leave it
	 * hidden.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * The group id of each entry names the action and the item id carries the row position;
	 * onContextItemSelected decodes both. Invalid positions get no entries, the info entry appears
	 * only when the row has an item, and the ringtone entry only on devices with a phone radio.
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

			if (ringtoneEnabled && this.hasPhoneService()) {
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
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio297070_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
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
		// Request 50 is the write-settings screen; access is checked again rather than read from
		// resultCode. With access the parked request moves on to the storage step, without it the
		// request is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands this playlist to the service and starts at its current index, or 0
				// without a playlist.
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;

					intent.putExtra("com.elvenix.TamerAshour.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.elvenix.TamerAshour.extra.PLAYER_TYPE", 0);
					this.startService(intent);

					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Prev and next go to the service only while it plays this playlist; otherwise
				// they call the playlist's previous or advance and redraw the rows, without
				// starting playback.
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
				} else {
					if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else {
					if (this.playlist != null) {
						this.playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

				return;
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL turns shuffle off.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * itemId is the playlist position and groupId the action, as set in onCreateTrackContextMenu; -1
	 * means no item. Groups 1–3 first make sure the app may write system settings, then go through
	 * the storage permission step. Groups 11–19 drive caching and playback of one track, and
	 * unknown groups go to the superclass. Every path that is not passed to the superclass ends by
	 * returning true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent shareIntent = null;
				outer:
				switch (groupId) {
					// When the feature flag of a group is off, its case breaks out of the switch
					// and the method still returns true.
					case 1: {
						if (this.ringtoneEnabled) {
							if (this.canWriteSettings()) {
								this.setRingtoneWithPermission(1, itemId);
								return true;
							}
							this.requestWriteSettings(1, itemId);
							return true;
						}
						break;
					}
					case 2: {
						if (this.notificationEnabled) {
							if (this.canWriteSettings()) {
								this.setRingtoneWithPermission(2, itemId);
								return true;
							}
							this.requestWriteSettings(2, itemId);
							return true;
						}
						break;
					}
					case 3: {
						if (this.alarmEnabled) {
							if (this.canWriteSettings()) {
								this.setRingtoneWithPermission(3, itemId);
								return true;
							}
							this.requestWriteSettings(3, itemId);
							return true;
						}
						break;
					}
					// Sharing uses describeTrack for the row, falling back to the app name when
					// the text is empty. Without a playlist or an item a toast explains and
					// nothing is shared.
					case 4: {
						if (this.shareEnabled) {
							if (this.playlist != null) {
								AudioItem shareItem = this.playlist.getItem(itemId);
								if (shareItem != null) {
									String text = this.describeTrack(shareItem);
									if (text.length() == 0) {
										text = this.getString(R.string.listening_to,
												ColorResolver.resolve(this, appNameResId));
									}

									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, text);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (shareIntent != null) {
								this.startActivity(shareIntent);
								return true;
							}
						}
						break;
					}
					default: {
						switch (groupId) {
							// Group 11 downloads the row and plays it when done. The PLAY intent
							// is wrapped in a PendingIntent under a fresh request code, so it does
							// not replace one made earlier for another row, since PendingIntent
							// matching ignores extras.
							case 11: {
								if (this.playlist != null) {
									AudioItem playlistItem = this.playlist.getItem(itemId);
									if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLive()) {
										int requestCode = RequestCodeGenerator.next();
										String title = playlistItem.title;
										Intent playIntent = new Intent("com.elvenix.TamerAshour.audio.action.PLAY",
												null, this, AudioService.class);
										playIntent.putExtra("com.elvenix.TamerAshour.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("com.elvenix.TamerAshour.extra.PLAYER_TYPE", 0);
										if (this.playlist != null) {
											playIntent.putExtra("com.elvenix.TamerAshour.extra.PLAYLIST_ID", this.playlist.id);
										}

										playIntent.putExtra("com.elvenix.TamerAshour.extra.PLAYLIST_MANAGER_PREFIX",
												Audio297070_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty()) {
											playIntent.putExtra("com.elvenix.TamerAshour.extra.TITLE", title);
										}

										// A PLAY for this list while the service holds another
										// loads it from its file, so the rows are saved first.
										this.savePlaylist();
										// The load intent gets its own fresh request code for the
										// same reason.
										Intent loadIntent = Audio297070_PlaylistManager.createLoadIntent(this,
												"Audio297070_playlist.json");
										playIntent.putExtra("com.elvenix.TamerAshour.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
										PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
												playIntent, 0);
										// With the cache service bound the download starts
										// directly; otherwise a DOWNLOAD intent carries the same
										// PendingIntent to it. Both paths break to the analytics
										// step and return true.
										if (autoplayIntent != null) {
											if (this.audioCacheService != null) {
												this.audioCacheService.startDownload(playlistItem.uri, false, true,
														autoplayIntent);
												break;
											}
											Intent downloadIntent = new Intent(
													"com.elvenix.TamerAshour.AudioCache.action.DOWNLOAD", null,
													this.getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.elvenix.TamerAshour.extra.FROM_URI",
													playlistItem.uri);
											downloadIntent.putExtra("com.elvenix.TamerAshour.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.elvenix.TamerAshour.extra.AUTOPLAY_INTENT",
													autoplayIntent);
											startService(downloadIntent);
											break;
										}
										// A null PendingIntent means the play request could not be
										// built, which is reported with a toast.
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break outer;
							}
							// Group 12 queues a download without autoplay; live or uncacheable
							// rows are skipped.
							case 12: {
								if (this.playlist != null) {
									AudioItem playlistItem = this.playlist.getItem(itemId);
									if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLive()) {
										if (this.audioCacheService != null) {
											this.audioCacheService.queueDownload(playlistItem.uri);
											return true;
										}
										Intent downloadIntent = new Intent(
												"com.elvenix.TamerAshour.AudioCache.action.DOWNLOAD", null,
												this.getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.elvenix.TamerAshour.extra.FROM_URI", playlistItem.uri);
										downloadIntent.putExtra("com.elvenix.TamerAshour.extra.AUTOPLAY", false);
										this.startService(downloadIntent);
										return true;
									}
								}
								break outer;
							}
							// Group 13 cancels a download and needs the bound cache service.
							case 13: {
								if (this.playlist != null && this.audioCacheService != null) {
									AudioItem playlistItem = this.playlist.getItem(itemId);
									if (playlistItem != null) {
										this.audioCacheService.cancelDownload(playlistItem.uri);
										return true;
									}
								}
								break outer;
							}
							// Both groups start the row through playTrack and then reach the
							// analytics step.
							case 14:
							case 15: {
								this.playTrack(itemId);
								break;
							}
							// Pause and stop act only when the service is on this playlist and the
							// row is playable; startIndex and autoplay are reset first, as
							// everywhere the activity drives the service.
							case 16: {
								if (this.audioService != null && this.playlist != null
										&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
										&& this.playlist.isItemPlayable(itemId)) {
									this.audioService.startIndex = 0;
									this.audioService.setAutoPlay(false);
									this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
									return true;
								}
								break outer;
							}
							case 17: {
								if (this.audioService != null && this.playlist != null
										&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
										&& this.playlist.isItemPlayable(itemId)) {
									this.audioService.startIndex = 0;
									this.audioService.setAutoPlay(false);
									this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
									return true;
								}
								break outer;
							}
							// Group 18 rewinds: on the service's playlist it seeks to 0 and also
							// zeroes the stored cache progress; otherwise it zeroes only the
							// stored progress, when the cache service is bound. Rows are redrawn
							// when something changed.
							case 18: {
								if (this.audioService != null && this.playlist != null) {
									boolean changed = false;
									if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
											&& this.playlist.isItemPlayable(itemId)) {
										this.audioService.startIndex = 0;
										this.audioService.setAutoPlay(false);
										this.audioService.seekTo(0);
										if (this.audioCacheService != null) {
											this.audioCacheService.setProgress(this.playlist.getItemUrl(itemId), 0);
										}
										changed = true;
									} else if (this.audioCacheService != null) {
										this.audioCacheService.setProgress(this.playlist.getItemUrl(itemId), 0);
										changed = true;
									}

									if (changed) {
										RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break outer;
							}
							// Group 19 deletes the cached file of the row, directly or through a
							// DELETE intent when the cache service is not bound.
							case 19: {
								if (this.playlist != null) {
									AudioItem playlistItem = this.playlist.getItem(itemId);
									if (playlistItem != null) {
										if (this.audioCacheService != null) {
											this.audioCacheService.deleteCachedFile(playlistItem.uri);
											return true;
										}
										Intent deleteIntent = new Intent("com.elvenix.TamerAshour.AudioCache.action.DELETE",
												null, this.getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("com.elvenix.TamerAshour.extra.FROM_URI", playlistItem.uri);
										this.startService(deleteIntent);
										return true;
									}
								}
								break outer;
							}
							default: {
								return super.onContextItemSelected(item);
							}
						}
						getAnalyticsEventName();
						this.getActivityTitleForAnalytics();
						return true;
					}
				}
			} else if (this.playlist != null) {
				// Group 6 only records the item and shows dialog 3; onPrepareDialog starts the
				// fetch from pendingItem.
				AudioItem infoItem = this.playlist.getItem(itemId);
				if (infoItem != null) {
					infoItem.type.isLive();
					this.pendingItem = infoItem;
					this.showDialog(3);
				}
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Controls are inflated and wired before state is restored, and the playlist source is
		// chosen only after saved flags such as showingTrackInfo are back.
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio297070_activity_title);
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) this.findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameResId == -1) {
			this.appNameResId = ColorResolver.resolve(this);
		}

		boolean trackInfoPending;
		// A fetch cut off by recreation counts as pending track info, just like a showing dialog.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				trackInfoPending = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = this.getIntent();
		// A recreated screen has already used its launch's track.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;
		// When the manager is idle, an expandable list is loaded from its saved file, with maximum
		// age 0 while track info is showing or pending and one day otherwise; a plain list is
		// built from the resource arrays straight away. While the manager is busy its broadcast
		// delivers the list later, and the refresh animation runs if it is expanding.
		if (!Audio297070_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio297070_track_types, R.array.Audio297070_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.cacheKey = "Audio297070/playlist_779105_532887_297070";
				expander = expander.withResources(
						this, R.array.Audio297070_track_files, R.array.Audio297070_track_titles,
						R.array.Audio297070_track_descriptions, R.array.Audio297070_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.className = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio297070_track_types, R.array.Audio297070_track_files);
				// Only a fresh launch reads expandability here; a recreated one keeps the restored
				// flags.
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio297070_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a colour.
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its rows. OK and cancel both clear showingTrackInfo,
			// so the dialog is not saved as showing.
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Audio297070.this.showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio297070.this.showingTrackInfo = false;
					}
				};
				return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener).create();
			}
			// Dialog 3 is an indeterminate spinner. Cancelling it stops the fetch and removes the
			// dialog so it is not shown again after recreation; with no fetch in progress, cancel
			// only dismisses it.
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Audio297070.this.pendingTask != null) {
							Audio297070.this.pendingTask.cancel(true);
							Audio297070.this.pendingTask = null;
							Audio297070.this.pendingItem = null;
							Audio297070.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * The refresh item is kept only when the playlist can be expanded, and a refresh requested
	 * before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing on, the share item is always shown as an action with its icon; otherwise it
		// is removed from the menu.
		if (this.shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch so its result does not reach a destroyed activity, and drops the
	 * service reference.
	 */
	@Override
	protected void onDestroy() {
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			// No current track is looked up; this entry only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// List position and state are saved before a refresh rebuilds the list.
			case R.id.refresh:
				this.savePlaybackState();
				this.launchPlaylistExpand();
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			// Repeat entries need a playlist; without one they go on to the superclass.
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String text = "";
				// Share text prefers the service's current title, skipping the no_track text, with
				// the URI appended when the item asks for it; otherwise the activity's current row
				// is described. Empty text falls back to the app name.
				if (this.audioService != null && this.audioService.hasTrack()) {
					String title = this.audioService.getCurrentTitle();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, title);
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShowUrl()) {
						if (text.length() > 0) {
							text = text + " ";
						}

						text = text + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = this.describeTrack(this.playlist.getCurrentItem());
				}

				String shareText = text.length() == 0
						? this.getString(R.string.listening_to, ColorResolver.resolve(this, this.appNameResId)) : text;

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				this.startActivity(intent);
				handled = true;
				break;
			}
			// These two apply the mode with no toast and still pass the item on to the superclass.
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves list position, player state and current track each time the screen leaves the
		// front.
		this.savePlaybackState();
		this.changingConfiguration = false;
	}

	/**
	 * Called on every showDialog, including the automatic re-show after recreation. For dialog 2
	 * it fills the info rows from the trackInfo fields, hiding the heading, rule and text of any
	 * empty field. For dialog 3 it starts the info fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A null or empty title shows the track_has_no_title text instead.
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
							? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the view has content
						// height to scroll in.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio297070.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			return;
		}
		if (id != 3) {
			return;
		}
		final AudioItem item = this.pendingItem;
		if (item != null) {
			// For a live stream, metadata is fetched only when its URI differs from lastHtml;
			// otherwise the dialog opens at once with no station data.
			if (item.type.isLive()) {
				if (this.hasNewHtml(item.uri)) {
					this.pendingItem = item;
					MetadataFetchTask.Listener metadataListener = new Audio297070TrackListener(this, item);
					MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
					this.pendingTask = metadataTask;
					metadataTask.execute(item.uri);
					return;
				}
				this.showTrackInfo(item, Track.empty());
				return;
			}

			this.pendingItem = item;
			TrackInfoCallback infoListener = new Audio297070TrackInfoHandler(this, item);
			// Assets are opened from the playlist folder as "folder/uri" when a folder is set. If
			// opening fails the fetch is dropped and Audio297070ShowTrackInfoRunnable is posted
			// instead; non-asset items are read from their URI by StreamInfoTask.
			if (item.isAsset()) {
				AssetInfoTask assetTask = new AssetInfoTask(infoListener);
				this.pendingTask = assetTask;
				try {
					String url = item.uri;
					// A dialog restored before the list has loaded has no playlist, and so no folder.
					String folder = this.playlist != null ? this.playlist.folder : null;
					String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
					assetTask.execute(this.getAssets().openFd(path));
					return;
				} catch (IOException e) {
					e.printStackTrace();
					this.pendingTask = null;
					this.pendingItem = null;
					if (this.mainHandler != null) {
						this.mainHandler.post(new Audio297070ShowTrackInfoRunnable(this, item));
					}
					return;
				}
			}
			StreamInfoTask streamTask = new StreamInfoTask(infoListener);
			this.pendingTask = streamTask;
			streamTask.execute(item.uri);
			return;
		}
		// With no pending item, Audio297070UnableToGetInfoRunnable is posted instead of a fetch.
		if (this.mainHandler != null) {
			this.mainHandler.post(new Audio297070UnableToGetInfoRunnable(this));
		}
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * opens; an unknown repeat mode checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						checkedId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						checkedId = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1–3 come from setRingtoneWithPermission. An empty
	 * grantResults is treated as denied. The parked request is cleared for every code, including
	 * those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists react: a manager status of EXPANDED starts a fresh expansion, and
		// SAVED reloads the file with a one-day maximum age; other statuses leave the list alone.
		if (this.playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio297070_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.launchPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.changingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match those restored in onCreate. The scroll offset of dialog 2 is read from its
	 * live view and written only while the dialog shows; the text fields are always written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the playback service with the START action and the cache service, registers each local
	 * receiver once, and resets the controls; onServiceConnected updates them again when the
	 * binding arrives. The receivers are kept in fields so onStop can unregister exactly these.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.streamType = PodcastPreferences.getStreamType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.elvenix.TamerAshour.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.elvenix.TamerAshour.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheBound) {
			this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elvenix.TamerAshour.broadcast.STATE_CHANGED");
			filter.addAction("com.elvenix.TamerAshour.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elvenix.TamerAshour.broadcast.POSITION_CHANGED");
			filter.addAction("com.elvenix.TamerAshour.broadcast.TRACK_CHANGED");
			filter.addAction("com.elvenix.TamerAshour.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elvenix.TamerAshour.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elvenix.TamerAshour.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elvenix.TamerAshour.Audio297070.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elvenix.TamerAshour.Audio297070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elvenix.TamerAshour.Audio297070.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elvenix.TamerAshour.Audio297070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elvenix.TamerAshour.Audio297070.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		this.refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved back unless isSavingOrExpanding reports the manager already
		// busy with it.
		if (this.playlistExpandable && !Audio297070_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Either flag means bindService was called, so the connection is released.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.playServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.cacheBound) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Views are nulled so the next start looks them up again.
		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
		// A paused track blinks again once the service connects on the next start.
		this.stopBlinking();
	}

	/**
	 * swatchColor -1 leaves the controls background alone. toolbarColor is passed on as the tint,
	 * where -1 means resolve from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(toolbarColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.elvenix.TamerAshour.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.elvenix.TamerAshour.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED both replace the activity's
	 * playlist with the manager's current one, reapply the stored modes, sync it with the service
	 * and adapter and restart the cache sync; LOADED also saves the list back and refreshes the
	 * controls, while EXPANDED stops the refresh animation. NOT_LOADED starts an expansion, and an
	 * ERROR with ERROR_EXPANDING status stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;

			if ("com.elvenix.TamerAshour.Audio297070.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service is not handed the new list
				// when there is no service, or when it holds a different non-null playlist. So
				// audioService is non-null whenever updateService stays true below.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio297070_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					startCacheSync();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				return;
			}

			if ("com.elvenix.TamerAshour.Audio297070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio297070.this.launchPlaylistExpand();
				return;
			}

			if ("com.elvenix.TamerAshour.Audio297070.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio297070_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					startCacheSync();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				Audio297070.this.stopRefreshAnimation();
				return;
			}

			if (!"com.elvenix.TamerAshour.Audio297070.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.elvenix.TamerAshour.Audio297070.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A status naming no PlaylistStatus constant makes valueOf throw.
				String status = intent.getStringExtra("com.elvenix.TamerAshour.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio297070.this.stopRefreshAnimation();
							return;
						default:
							return;
					}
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
	 * Applies player broadcasts to the transport bar and the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about any other playlist are ignored, so its state never shows on this
			// bar.
			if (!Audio297070.this.isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.elvenix.TamerAshour.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.elvenix.TamerAshour.extra.STATE");
				intent.getIntExtra("com.elvenix.TamerAshour.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no PlayerState.
				switch (AudioService.PlayerState.valueOf(stateName)) {
					// Preparing shows the new title and the pause button at once, with the time
					// reset.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A real title is blanked on stop, while the no_track text is left in
						// place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						// refreshPlaybackUi also posts the seek-bar updater while the service is
						// playing.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					default: {
						break;
					}
				}
				// Rows are redrawn after every state change so their play state follows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.elvenix.TamerAshour.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.elvenix.TamerAshour.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}

			} else if ("com.elvenix.TamerAshour.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.elvenix.TamerAshour.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					// Text arriving while stopped blanks a real title instead of showing it,
					// matching the Stopped case.
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);

			} else if (!"com.elvenix.TamerAshour.broadcast.TRACK_CHANGED".equals(action)) {
				if ("com.elvenix.TamerAshour.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.elvenix.TamerAshour.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Brings the cache service's records for every playlist row in line with the files on disk and
	 * with the player, off the main thread. A row is checked only if the cache service tracks its
	 * URI, and the loop ends early once the task is cancelled. The result tells whether any record
	 * changed, and onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio297070 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				// With cache keeping disallowed, fileExists is false for every row, so completed
				// rows lose their cached mark.
				boolean cacheAllowed = AudioPolicy.isKeepCacheAllowed();
				boolean downloadAllowed = AudioPolicy.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared instead
					// of the service's current item.
					AudioItem currentItem =
							activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A completed row whose file is gone loses its cached mark; a
								// DOWNLOADED row is marked cached when the file exists, else reset
								// to NONE.
								if (cacheItem.completed) {
									boolean fileExists =
											cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null
													&& cacheItem.fileName.length() > 0
													&& new File(activity.audioCacheService.getCachePath(
															cacheItem.fileName)).exists();
									if (!fileExists) {
										activity.audioCacheService.setCached(url, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean fileExists =
											cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null
													&& cacheItem.fileName.length() > 0
													&& new File(activity.audioCacheService.getCachePath(
															cacheItem.fileName)).exists();
									if (fileExists) {
										activity.audioCacheService.setCached(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								// Queued rows are queued again when downloads are allowed, but
								// only cacheable non-live ones. PLAYING or STREAMING on anything
								// other than the service's current item becomes STOPPED.
								if (downloadAllowed && status == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.type.isLive()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!activePlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							// The service's current row then takes STREAMING or PLAYING while
							// playing, or PAUSED while paused.
							if (activePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setStatus(url,
											activity.audioService.isStreaming()
													? CacheItem.Status.STREAMING
													: CacheItem.Status.PLAYING);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only the file checks run; no play status is
					// changed.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.completed) {
									boolean fileExists =
											cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null
													&& cacheItem.fileName.length() > 0
													&& new File(activity.audioCacheService.getCachePath(
															cacheItem.fileName)).exists();
									if (!fileExists) {
										activity.audioCacheService.setCached(url, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean fileExists =
											cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null
													&& cacheItem.fileName.length() > 0
													&& new File(activity.audioCacheService.getCachePath(
															cacheItem.fileName)).exists();
									if (fileExists) {
										activity.audioCacheService.setCached(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changedResult = (Boolean) result;
			// A cancelled run leaves the rows as they are, even if records were updated.
			if (!isCancelled() && changedResult.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
