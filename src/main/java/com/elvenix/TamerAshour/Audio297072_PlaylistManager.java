/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome through local broadcasts. A load reads a file into a Playlist and
 * stores it in the static currentPlaylist. Expand and save then both work on that stored playlist,
 * so a load or setCurrentPlaylist call must come first. Every step's PlaylistStatus is kept in
 * memory and also committed to SharedPreferences, so getStatus can read it without a service
 * instance. A cancel request is handled on the main thread in onStartCommand: it flags the running
 * loader or expander, and the worker checks those flags after each step.
 */
package com.elvenix.TamerAshour;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio297072_PlaylistManager extends IntentService {
	/**
	 * The status is stored under STATUS_KEY in this private preferences file, as the name of a
	 * PlaylistStatus constant.
	 */
	private static final String PREFERENCES_KEY = "com.elvenix.TamerAshour.Audio297072.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_PREFIX = "com.elvenix.TamerAshour.Audio297072.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXTRA_FILENAME = "com.elvenix.TamerAshour.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.elvenix.TamerAshour.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.elvenix.TamerAshour.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.elvenix.TamerAshour.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvenix.TamerAshour.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvenix.TamerAshour.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvenix.TamerAshour.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.elvenix.TamerAshour.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.elvenix.TamerAshour.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Created in onCreate; all outcome broadcasts go through it, so they reach only receivers
	 * inside this app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it
	 * and mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a cancel intent.
	 */
	private volatile boolean cancelled;
	public Audio297072_PlaylistManager() {
		super("Audio297072_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * With a max age of 0, the load skips the staleness check and accepts a file of any age.
	 */
	static Intent newLoadIntent(Context context,String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio297072_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}
	/**
	 * Returns null if the file is stale, missing or unreadable, or if the loader was cancelled or
	 * failed. A cancelled load leaves the status as the caller left it.
	 */
	private Playlist loadPlaylist(String filename,long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the age does not include how long the read
				// took.
				long curMillis = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = curMillis - loader.timestamp; 
					// A max age of 0 or less turns the check off. Example: timestamp 1000, now
					// 5000, max age 3000 gives age 4000, so STALE. A timestamp later than now
					// gives a negative age and is also STALE.
					if (maxAgeMillisecs > 0l && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent stores
						// it in currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}
	/**
	 * Returns UNKNOWN when nothing is stored yet. A stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips writing entirely and goes straight to
	 * ERROR_SAVING and an error broadcast. On success it broadcasts PLAYLIST_SAVED with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist,String filename) {
		boolean error = false; 
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field, so a cancel that arrives during a write marks this
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);			
				} catch (IOException e) {
					error = true;
					e.printStackTrace();
				}
			}
		} 
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}
	/**
	 * The in-memory field is set first because broadcastError reads it. commit() writes
	 * synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY,MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, this.status.name());
				editor.commit();
			}
		}
	}
	private void broadcastError(String filename,String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn which step failed from the status name, for example ERROR_SAVING or
		// CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster  = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader being used to write a save is not marked cancelled when the service is
		// destroyed.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isStarted() || loader.isRunning()) {
				// mark the loader as cancelled
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isStarted() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the max age defaults to 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000l);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} else {
					Playlist playlist = loadPlaylist(filename,maxAgeMillisecs);
					// Cancellation wins even if the load itself succeeded: the result is then
					// dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);			
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);			
					}
				}
					
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Kept in a final local so that replacing currentPlaylist later does not change
				// what this expansion reads.
				final Playlist preexpansionPlaylist = currentPlaylist;
				String id = null;
				if (preexpansionPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				} else {
					id = preexpansionPlaylist.id;
					// Each of the four ids names a string-array resource. The arrays are passed to
					// addTracks together, so their entries are expected to line up by index.
					final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off here. A null filename still passes,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Only the service-wide flag is checked here, because the expander for this
					// request has not been created yet.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, preexpansionPlaylist.id);
						return;
					} else {
						if (preexpansionPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(preexpansionPlaylist.id,preexpansionPlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(fileResId);
									String[] titles = resources.getStringArray(titleResId);
									String[] descs = resources.getStringArray(descResId);
									String[] types = resources.getStringArray(typeResId);
									// The expanded playlist keeps the pre-expansion playlist's id,
									// title, metadata and modes.
									expander.author = preexpansionPlaylist.author;
									expander.description = preexpansionPlaylist.description;
									expander.category = preexpansionPlaylist.category;
									expander.artwork = preexpansionPlaylist.artwork;
									expander.shuffleMode = preexpansionPlaylist.shuffleMode;
									expander.repeatMode = preexpansionPlaylist.repeatMode;
									playlist = expander.addTracks(files,titles,descs,types).build();
								}
							}
						}
					}
					// The expander's own flag is checked after build(). A cancel that arrived
					// mid-expansion therefore reports CANCELLED_EXPANDING even though a playlist
					// was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, preexpansionPlaylist.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, and currentPlaylist is
						// replaced with it.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);			
						}
						// Saving happens only after EXPANDED has been set and broadcast, so
						// receivers see PLAYLIST_EXPANDED before any PLAYLIST_SAVED or save error.
						if (saveAfterExpanding) {
							savePlaylist(playlist,filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} 
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself. It is set here as well so that a null
				// playlist or filename still moves from SAVING to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do - this is handled immediately by onStartCommand().
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued. That lets a cancel reach a
			// load or expansion that is still running, instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// mark the loader as cancelled
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any loader or expander still started
				// or running. The cancel intent is still handed to super below, so it is queued
				// and later does nothing in onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
