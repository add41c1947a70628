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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio297078_PlaylistManager extends IntentService
{
	// extras use a different prefix from actions and broadcasts
	private static final String EXTRA_NAME_PREFIX = "com.elvenix.TamerAshour.PlaylistManager.";

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = EXTRA_NAME_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_NAME_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAME_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAME_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAME_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_NAME_PREFIX + "extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NAME_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String SHARED_PREFS_NAME = "com.elvenix.TamerAshour.Audio297078.PlaylistManager";
	private static final String BROADCAST_NAME_PREFIX = getActionPrefix() + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_NAME_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_NAME_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_NAME_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_NAME_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_NAME_PREFIX + "ERROR";
	private static final String EXTRA_STATUS = EXTRA_NAME_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_NAME_PREFIX + "extra.PLAYLIST_ID";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Shared by every instance and by callers through getLoadedPlaylist; it outlives the service,
	 * so the last loaded or expanded playlist stays available after onDestroy.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	static void setLoadedPlaylist ( Playlist loadedPlaylist )
	{
		Audio297078_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Create intent to load a playlist
	 *
	 * @param context the calling {@link Context}
	 * @param filename
	 * @return the loading {@link Intent}
	 */
	static Intent createLoadIntent ( Context context, String filename )
	{
		Intent loadIntent = new Intent ( ACTION_LOAD, null, context, Audio297078_PlaylistManager.class );
		loadIntent.putExtra ( EXTRA_FILENAME, filename );
		// 0 disables the age check, so a file of any age is loaded; an intent without this extra
		// gets a 24 hour limit instead.
		loadIntent.putExtra ( EXTRA_MAX_AGE_MILLISECS, 0L );

		return loadIntent;
	}

	public static String getActionPrefix ()
	{
		return "com.elvenix.TamerAshour.Audio297078.PlaylistManager.";
	}

	/**
	 * Save the specified playlist. A blocking call until the save is complete or failed.
	 *
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist ( Playlist playlist, String filename )
	{
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
		// broadcast.
		if ( playlist != null && filename != null && ! "".equals ( filename ) )
		{
			setStatus ( PlaylistStatus.SAVING );

			// create a playlist loader and save the playlist
			loader = new Playlist.PlaylistLoader ( playlist );
			if ( loader != null )
			{
				try
				{
					loader.write ( this, filename );
					// Status is committed before the broadcast so receivers calling readStatus
					// already see SAVED.
					setStatus ( PlaylistStatus.SAVED );

					Intent intent = new Intent ();
					intent.setAction ( BROADCAST_PLAYLIST_SAVED );
					intent.addCategory ( Intent.CATEGORY_DEFAULT );
					intent.putExtra ( EXTRA_FILENAME, filename );
					broadcastManager.sendBroadcast ( intent );
					return;
				}
				catch ( IOException e )
				{
					e.printStackTrace ();
				}
			}
		}

		// Reached on rejected input or an IOException from save.
		setStatus ( PlaylistStatus.ERROR_SAVING );
		broadcastError ( filename, null );
	}

	/**
	 * Writes the specified {@link PlaylistStatus} to the {@link android.content.SharedPreferences}
	 *
	 * @param status the status to write
	 */
	private void setStatus ( PlaylistStatus status )
	{
		this.status = status;
		// Persisted so other components can query it through readStatus; commit writes
		// synchronously, so the stored value is current before any broadcast that follows.
		SharedPreferences prefs = getSharedPreferences ( SHARED_PREFS_NAME, Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit ();
			if ( editor != null )
			{
				editor.putString ( KEY_STATUS, status.name () );
				editor.commit ();
			}
		}
	}

	public Audio297078_PlaylistManager ()
	{
		super ( "Audio297078_PlaylistManager" );
	}

	@Override
	public void onCreate ()
	{
		super.onCreate ();
		broadcastManager = LocalBroadcastManager.getInstance ( this );
	}

	@Override
	public void onDestroy ()
	{
		// A loader that is saving is left running, so destroying the service does not abort a
		// write.
		if ( status != PlaylistStatus.SAVING )
		{
			if ( loader != null && ( loader.isStarted () || loader.isRunning () ) )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ( expander != null && ( expander.isRunning () || expander.isStarted () ) )
		{
			expander.cancel ();
		}
		super.onDestroy ();
	}

	/**
	 * Returns one of the States from {@link PlaylistStatus} read from {@link android.content.SharedPreferences}
	 *
	 * @param context the {@link Context}
	 * @return one of the values from {@link PlaylistStatus}
	 */
	static PlaylistStatus readStatus ( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences ( SHARED_PREFS_NAME, Context.MODE_PRIVATE );
		if ( prefs != null && prefs.contains ( KEY_STATUS ) )
		{
			// The stored string must be a PlaylistStatus constant name; valueOf throws
			// IllegalArgumentException for anything else.
			status = PlaylistStatus.valueOf ( prefs.getString ( KEY_STATUS, PlaylistStatus.UNKNOWN.name () ) );
		}

		return status;
	}

	/**
	 * Reads the {@link PlaylistStatus} from {@link android.content.SharedPreferences} and returns
	 * whether the service is currently expanding.
	 *
	 * @param context the {@link Context}
	 */
	static boolean isExpanding ( ContextWrapper context )
	{
		PlaylistStatus status = readStatus ( context );
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the {@link PlaylistStatus} from {@link android.content.SharedPreferences} and returns
	 * whether the service is currently loading/expanding.
	 *
	 * @param context the {@link Context}
	 */
	static boolean isLoadingOrExpanding ( ContextWrapper context )
	{
		PlaylistStatus status = readStatus ( context );
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the {@link PlaylistStatus} from {@link android.content.SharedPreferences} and returns
	 * whether the service is currently saving/expanding.
	 *
	 * @param context the {@link Context}
	 */
	static boolean isSavingOrExpanding ( ContextWrapper context )
	{
		PlaylistStatus status = readStatus ( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates a {@link Playlist} instance initialised
	 * from the specified playlist file
	 *
	 * @param filename the name of the file containing the playlist
	 * @param fileMaxAgeMillisecs the maximum age of the file, or 0 or less for no limit
	 * @return a {@link Playlist} object initialised from the file
	 */
	private Playlist loadPlaylist ( String filename, long fileMaxAgeMillisecs )
	{
		Playlist playlist = null;
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

		loader = new Playlist.PlaylistLoader ();
		if ( loader != null )
		{
			try
			{
				// Taken before reading so the age is measured from when the read began.
				long readStartTime = System.currentTimeMillis ();
				loader.read ( this, filename );
				// On cancel null is returned with no new status; the caller reports the cancel.
				if ( loader.isCancelled () )
				{
					return playlist;
				}
				if ( loader.hasFailed () )
				{
					setStatus ( PlaylistStatus.ERROR_LOADING );
					return playlist;
				}

				// Example: a file stamped 3,600,000 ms before the read is one hour old and loads
				// under the 86,400,000 ms default. A timestamp later than the read gives a
				// negative age, which counts as stale unless there is no limit.
				long ageMillisecs = readStartTime - loader.timestamp;
				if ( fileMaxAgeMillisecs <= 0 || ( ageMillisecs >= 0 && ageMillisecs <= fileMaxAgeMillisecs ) )
				{
					playlist = loader.createPlaylist ( this );
					setStatus ( PlaylistStatus.FRESH );

					// AudioService is told before onHandleIntent stores the playlist and
					// broadcasts.
					AudioService.onPlaylistLoaded ( playlist );
					return playlist;
				}
				else
				{
					setStatus ( PlaylistStatus.STALE );
					return null;
				}
			}
			catch ( FileNotFoundException e )
			{
				// Must stay before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch ( IOException e )
			{
				e.printStackTrace ();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus ( errorStatus );
		}

		return playlist;
	}

	/**
	 * Broadcasts an error carrying the current status and, where given,
	 * the file name and playlist id
	 *
	 * @param filename the name of the playlist file, or null
	 * @param playlistId the id of the playlist, or null
	 */
	private void broadcastError ( String filename, String playlistId )
	{
		Intent intent = new Intent ();
		intent.setAction ( BROADCAST_ERROR );
		intent.addCategory ( Intent.CATEGORY_DEFAULT );
		intent.putExtra ( EXTRA_STATUS, status.name () );
		if ( filename != null )
		{
			intent.putExtra ( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null )
		{
			intent.putExtra ( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast ( intent );
	}

	@Override
	protected void onHandleIntent ( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction ();
			if ( ACTION_LOAD.equals ( action ) )
			{
				setStatus ( PlaylistStatus.LOADING );

				final String filename = intent.getStringExtra ( EXTRA_FILENAME );
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the extra is absent;
				// createLoadIntent always sends 0.
				final long fileMaxAgeMillisecs = intent.getLongExtra ( EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000 );
				if ( filename == null || "".equals ( filename ) )
				{
					setStatus ( PlaylistStatus.ERROR_LOADING );
					broadcastError ( filename, null );
					return;
				}

				Playlist playlist = loadPlaylist ( filename, fileMaxAgeMillisecs );

				// onStartCommand sets these flags from the main thread, so a cancel that arrives
				// during the load is seen here.
				if ( ! cancelled && ( loader == null || ! loader.isCancelled () ) &&
						( expander == null || ! expander.isCancelled () ) )
				{
					if ( playlist != null )
					{
						Intent i = new Intent ();
						i.setAction ( BROADCAST_PLAYLIST_LOADED );
						i.addCategory ( Intent.CATEGORY_DEFAULT );
						loadedPlaylist = playlist;
						if ( loadedPlaylist != null )
						{
							i.putExtra ( EXTRA_FILENAME, filename );
							i.putExtra ( EXTRA_PLAYLIST_ID, loadedPlaylist.id );
							broadcastManager.sendBroadcast ( i );
						}
					}
					else
					{
						Intent i = new Intent ();
						i.setAction ( BROADCAST_PLAYLIST_NOT_LOADED );
						i.addCategory ( Intent.CATEGORY_DEFAULT );
						// The status tells receivers why nothing loaded, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						i.putExtra ( EXTRA_STATUS, status.name () );
						i.putExtra ( EXTRA_FILENAME, filename );
						broadcastManager.sendBroadcast ( i );
					}
				}
				else
				{
					setStatus ( PlaylistStatus.CANCELLED_LOADING );
					broadcastError ( filename, null );
				}
			}
			else if ( ACTION_EXPAND.equals ( action ) )
			{
				setStatus ( PlaylistStatus.EXPANDING );

				Playlist playlist = null;
				// This local shadows the static field; the static one is replaced only once
				// expansion succeeds.
				Playlist loadedPlaylist = Audio297078_PlaylistManager.getLoadedPlaylist ();
				if ( loadedPlaylist == null )
				{
					setStatus ( PlaylistStatus.ERROR_EXPANDING );
					broadcastError ( null, null );
				}
				else
				{
					String oldPlaylistId = loadedPlaylist.id;
					// All four array ids must be supplied; 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					int newPlaylistFilesResId = intent.getIntExtra ( EXTRA_FILES_RES_ID, 0 );
					int newPlaylistTitlesResId = intent.getIntExtra ( EXTRA_TITLES_RES_ID, 0 );
					int newPlaylistDescriptionsResId = intent.getIntExtra ( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int newPlaylistTrackTypesResId = intent.getIntExtra ( EXTRA_TRACK_TYPES_RES_ID, 0 );

					String playlistFileName = intent.getStringExtra ( EXTRA_FILENAME );
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpansion = ! "".equals ( playlistFileName ) &&
							intent.getBooleanExtra ( EXTRA_SAVE_AFTER_EXPANDING, false );

					// Covers a cancel that arrived before the expander was created.
					if ( cancelled )
					{
						setStatus ( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError ( null, loadedPlaylist.id );
						return;
					}
					else if ( loadedPlaylist != null )
					{
						Resources resources = getResources ();
						if ( resources != null )
						{
							// create expander
							expander = new Playlist.PlaylistExpander ( loadedPlaylist.id, loadedPlaylist.title );
							if ( expander != null )
							{
								String[] playlistFiles = resources.getStringArray ( newPlaylistFilesResId );
								String[] playlistTitles = resources.getStringArray ( newPlaylistTitlesResId );
								String[] playlistDescriptions = resources.getStringArray ( newPlaylistDescriptionsResId );
								String[] trackTypes = resources.getStringArray ( newPlaylistTrackTypesResId );

								expander.description = loadedPlaylist.description;
								expander.author = loadedPlaylist.author;
								expander.category = loadedPlaylist.category;
								expander.artwork = loadedPlaylist.artwork;
								expander.shuffleMode = loadedPlaylist.shuffleMode;
								expander.repeatMode = loadedPlaylist.repeatMode;
								playlist = expander.addTracks ( playlistFiles, playlistTitles,
										playlistDescriptions, trackTypes ).build ();
							}

						}
					}

					// Checked after build, so a cancel during expansion discards the result.
					if ( expander != null && expander.isCancelled () )
					{
						setStatus ( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError ( null, oldPlaylistId );
						return;
					}

					if ( playlist != null )
					{
						setStatus ( PlaylistStatus.EXPANDED );

						// AudioService receives the expanded playlist, which is stored and
						// broadcast below.
						AudioService.onPlaylistExpanded ( playlist );
						if ( playlist != null )
						{
							Intent i = new Intent ();
							i.setAction ( BROADCAST_PLAYLIST_EXPANDED );
							i.addCategory ( Intent.CATEGORY_DEFAULT );
							// Stored before the broadcast so receivers calling getLoadedPlaylist
							// get the expanded playlist.
							Audio297078_PlaylistManager.loadedPlaylist = playlist;
							i.putExtra ( EXTRA_PLAYLIST_ID, playlist.id );
							broadcastManager.sendBroadcast ( i );
						}

						if ( saveAfterExpansion )
						{
							// Runs on this worker thread, so status moves from EXPANDED to SAVING,
							// then to SAVED or ERROR_SAVING, before the next queued intent starts.
							savePlaylist ( playlist, playlistFileName );
						}
					}
					else
					{
						setStatus ( PlaylistStatus.ERROR_EXPANDING );
						broadcastError ( null, oldPlaylistId );
					}
				}
			}
			else if ( ACTION_SAVE.equals ( action ) )
			{
				setStatus ( PlaylistStatus.SAVING );

				Playlist playlist = Audio297078_PlaylistManager.getLoadedPlaylist ();
				String filename = intent.getStringExtra ( EXTRA_FILENAME );
				savePlaylist ( playlist, filename );
			}
			else if ( ACTION_CANCEL.equals ( action ) )
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand ( Intent intent, int flags, int startId )
	{
		// Runs on the main thread, so the flags reach a load or expansion already running in
		// onHandleIntent. The intent still goes through super, and onHandleIntent ignores it
		// there.
		if ( intent != null && ACTION_CANCEL.equals ( intent.getAction () ) )
		{
			cancelled = true;

			if ( loader != null )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if ( expander != null )
			{
				expander.cancel ();
			}

			// Leads to onDestroy, which cancels the loader and expander again unless a save is
			// under way.
			stopSelf ();
		}

		return super.onStartCommand ( intent, flags, startId );
	}

	static Playlist getLoadedPlaylist ()
	{
		return loadedPlaylist;
	}
}
