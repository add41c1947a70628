/*
 * Loads, expands and saves a playlist, one intent at a time, on IntentService's worker thread.
 * LOAD reads a stored playlist through a PlaylistLoader and rejects it when it is older than a
 * maximum age. EXPAND builds a full playlist from string-array resources using currentPlaylist's
 * metadata and can save it afterwards, while SAVE writes currentPlaylist. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, which the static helpers
 * read back, and results go out as local broadcasts. CANCEL is acted on in onStartCommand by
 * flagging the service and cancelling the active loader or expander.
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

public class Audio297070_PlaylistManager extends IntentService {

   /**
    * This is the last status set by this instance, UNKNOWN at first. Error intents carry its name.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set only by a CANCEL intent in onStartCommand on the main thread and read on the worker
    * thread, hence volatile. It is never reset, so it affects every later intent this instance
    * handles.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   /**
    * Static, so it outlives service instances. LOAD and EXPAND replace it, SAVE and EXPAND read
    * it, and callers reach it through the static accessors.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
    * worker thread is using them.
    */
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader loader;

   public Audio297070_PlaylistManager() {
      super("Audio297070_PlaylistManager");
   }

   /**
    * MAX_AGE 0 turns off the age check in loadPlaylist. An intent without that extra gets 86400000
    * ms in onHandleIntent instead.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.elvenix.TamerAshour.Audio297070.PlaylistManager.action.LOAD", null, context, Audio297070_PlaylistManager.class);
      intent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the playlist only when reading succeeded and it is fresh enough. Otherwise it returns
    * null after setting STALE, ERROR_LOADING or NOT_FOUND. A cancelled read sets no status here,
    * so LOADING stays in place.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if (this.loader != null) {
         try {
            long startTime = System.currentTimeMillis();
            this.loader.read(this, fileName);
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
               // Age in ms, measured from when reading began. Example: maxAge 86400000 and a
               // timestamp two days earlier give diff 172800000, so STALE. A timestamp later than
               // startTime gives a negative diff and is treated as stale too.
               long diff = startTime - this.loader.timestamp;
               // A stored playlist older than the allowed age is not used.
               if (maxAgeMillisecs > 0L && (diff < 0L || diff > maxAgeMillisecs)) {
                  this.setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = this.loader.createPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService is told before onHandleIntent stores the playlist in
                  // currentPlaylist and sends PLAYLIST_LOADED.
                  AudioService.onPlaylistLoaded(playlist);
               }
            } else if (this.loader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException notFound) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ioException) {
            ioException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
         
      }

      return playlist;
   }

   /**
    * Reads the status saved by setStatus, so any component with a ContextWrapper can check
    * progress. Returns UNKNOWN when nothing has been saved yet; valueOf throws
    * IllegalArgumentException if the stored string names no constant.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // Same preferences name and key as setStatus.
      SharedPreferences prefs = context.getSharedPreferences("com.elvenix.TamerAshour.Audio297070.PlaylistManager", MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   public static String getActionPrefix() {
      return "com.elvenix.TamerAshour.Audio297070.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Writes the playlist and broadcasts PLAYLIST_SAVED with the file name. A null playlist, a null
    * or empty name, or an IOException all end in ERROR_SAVING and an ERROR broadcast carrying the
    * file name.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if (playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if (this.loader == null) {
            return;
         }

         try {
            this.loader.write(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.elvenix.TamerAshour.Audio297070.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(intent);
            return;
         } catch (IOException ioException) {
            ioException.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * The field and the stored value are updated together. commit writes synchronously, so the new
    * value is on disk before the caller continues.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences prefs = this.getSharedPreferences("com.elvenix.TamerAshour.Audio297070.PlaylistManager", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null) {
            ed.putString("STATUS", status.name());
            ed.commit();
         }
      }

   }

   /**
    * Error broadcasts carry the current status name so receivers can tell which step failed. File
    * name and playlist id are added only when they are non-null.
    */
   private void broadcastError(String fileName, String playlistID) {
      Intent intent = new Intent();
      intent.setAction("com.elvenix.TamerAshour.Audio297070.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.STATUS", this.status.name());
      if (fileName != null) {
         intent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.FILENAME", fileName);
      }

      if (playlistID != null) {
         intent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.PLAYLIST_ID", playlistID);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * These checks read the stored status, not the instance field, so they work without a reference
    * to the service.
    */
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

   @Override
   public void onCreate() {
      super.onCreate();
      // onCreate runs before any intent reaches onStartCommand or onHandleIntent, so every
      // broadcast below can rely on this manager.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A running load is cancelled only when the status is not SAVING. An expansion is cancelled
      // whenever it has started or is still running.
      if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isStarted() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         String filename;
         if ("com.elvenix.TamerAshour.Audio297070.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.elvenix.TamerAshour.PlaylistManager.extra.FILENAME");
            // With no extra the limit defaults to one day, but createLoadIntent always puts 0.
            long maxAge = intent.getLongExtra("com.elvenix.TamerAshour.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAge);
               // A result is broadcast only when neither the cancel flag, a cancelled loader nor a
               // cancelled expander is seen. Otherwise CANCELLED_LOADING replaces whatever status
               // loadPlaylist set.
               if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if (playlist == null) {
                     // PLAYLIST_NOT_LOADED carries the status left by loadPlaylist, such as STALE
                     // or NOT_FOUND, so receivers can tell why.
                     Intent notLoadedIntent = new Intent();
                     notLoadedIntent.setAction("com.elvenix.TamerAshour.Audio297070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     notLoadedIntent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.STATUS", this.status.name());
                     notLoadedIntent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.FILENAME", filename);
                     this.broadcastManager.sendBroadcast(notLoadedIntent);
                  } else if (playlist != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.elvenix.TamerAshour.Audio297070.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // currentPlaylist is replaced before the broadcast, so receivers calling
                     // getCurrentPlaylist get the new playlist.
                     currentPlaylist = playlist;
                     loadedIntent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.FILENAME", filename);
                     loadedIntent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcastManager.sendBroadcast(loadedIntent);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               }
            } else {
               // A missing or empty file name fails without reading anything.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else if ("com.elvenix.TamerAshour.Audio297070.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on whatever currentPlaylist holds, set by an earlier LOAD or EXPAND or
            // by setCurrentPlaylist. With none, it ends in ERROR_EXPANDING with no ids.
            Playlist sourcePlaylist = currentPlaylist;
            boolean saveAfter = false;
            if (sourcePlaylist != null) {
               String playlistId = sourcePlaylist.id;
               // Resource ids default to 0, and getStringArray throws Resources.NotFoundException
               // for an id that names no array.
               int filesResID = intent.getIntExtra("com.elvenix.TamerAshour.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResID = intent.getIntExtra("com.elvenix.TamerAshour.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResID = intent.getIntExtra("com.elvenix.TamerAshour.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResID = intent.getIntExtra("com.elvenix.TamerAshour.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               filename = intent.getStringExtra("com.elvenix.TamerAshour.PlaylistManager.extra.FILENAME");
               // saveAfter is skipped only for an empty name. A null name still reads it, and
               // savePlaylist then turns null into ERROR_SAVING.
               if (!"".equals(filename)) {
                  saveAfter = intent.getBooleanExtra("com.elvenix.TamerAshour.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               }

               Playlist expandedPlaylist;
               // A cancel seen before expansion starts ends here with CANCELLED_EXPANDING,
               // reported against the source playlist's id.
               if (this.cancelled) {
                  expandedPlaylist = null;
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, sourcePlaylist.id);
                  return;
               } else {
                  if (sourcePlaylist != null) {
                     Resources resources = this.getResources();
                     if (resources != null) {
                        // Build the full playlist from the track arrays in the resources.
                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (this.expander != null) {
                           String[] files = resources.getStringArray(filesResID);
                           String[] titles = resources.getStringArray(titlesResID);
                           String[] descriptions = resources.getStringArray(descriptionsResID);
                           String[] trackTypes = resources.getStringArray(trackTypesResID);
                           // The expanded playlist keeps the source's id, title and other
                           // metadata, and only the tracks come from the resource arrays.
                           this.expander.description = sourcePlaylist.description;
                           this.expander.artwork = sourcePlaylist.artwork;
                           this.expander.author = sourcePlaylist.author;
                           this.expander.category = sourcePlaylist.category;
                           this.expander.shuffleMode = sourcePlaylist.shuffleMode;
                           this.expander.repeatMode = sourcePlaylist.repeatMode;
                           expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                           expandedPlaylist = null;
                        }
                     } else {
                        expandedPlaylist = null;
                     }
                  } else {
                     expandedPlaylist = null;
                  }
               }

               // A cancel that arrives during addTracks or build is caught afterwards. The built
               // playlist is then dropped, and currentPlaylist keeps the source.
               if (this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if (expandedPlaylist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the expanded playlist before currentPlaylist is
                  // replaced by it.
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  if (expandedPlaylist != null) {
                     Intent playlistExpandedIntent = new Intent();
                     playlistExpandedIntent.setAction("com.elvenix.TamerAshour.Audio297070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expandedPlaylist;
                     playlistExpandedIntent.putExtra("com.elvenix.TamerAshour.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     this.broadcastManager.sendBroadcast(playlistExpandedIntent);
                  }

                  // Saving runs within the same intent, after the EXPANDED broadcast. A failed
                  // save sets ERROR_SAVING but leaves the expanded playlist current.
                  if (saveAfter) {
                     this.savePlaylist(expandedPlaylist, filename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if ("com.elvenix.TamerAshour.Audio297070.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra("com.elvenix.TamerAshour.PlaylistManager.extra.FILENAME");
            // Writes whatever currentPlaylist holds when this intent comes up in the queue, not
            // when it was sent.
            this.savePlaylist(currentPlaylist, filename);
         } else if ("com.elvenix.TamerAshour.Audio297070.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand.
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();
         // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
         // works through the queue on the worker thread. Handling CANCEL here lets it reach an
         // operation already in progress instead of waiting behind it.
         if ("com.elvenix.TamerAshour.Audio297070.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if (this.loader != null) {
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.expander != null) {
               this.expander.cancel();
            }

            // stopSelf without an id stops the service even with intents still queued, and
            // onDestroy then repeats the cancellation checks.
            this.stopSelf();
         }
      }

      // super still queues the CANCEL intent, and onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }
   
}
