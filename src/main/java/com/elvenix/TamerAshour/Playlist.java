/*
 * Keeps a playlist's tracks and cursor, together with two helpers. PlaylistExpander collects
 * tracks from parallel resource arrays, fetching and unfolding each remote m3u entry, and build
 * copies them into a new Playlist. PlaylistLoader saves a Playlist's metadata and tracks as JSON
 * with a write time and reads them back through read, then createPlaylist. Both helpers keep a
 * volatile state that moves through STARTED and RUNNING to FINISHED (the loader can also reach
 * FAILED). Once the main thread sets CANCELLED the state never changes again, and their loops
 * check it between steps.
 */
package com.elvenix.TamerAshour;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor. The screens build it from their track arrays (directly,
 * or through their playlist manager when an entry is a remote playlist), and the service plays it.
 * The cursor is -1 while no track is chosen.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	public enum AdvanceReason {
		MANUAL
	}

	/** The track-type word of an entry that is a remote .m3u playlist. */
	private static final String TYPE_PLAYLIST = "playlist";

	/** The screen's class name; it tells one logical playlist from another. */
	String id;
	String title;
	String description;
	String author;
	String category;
	String artwork;
	/** Asset folder; asset items are read from folder + "/" + uri. Null or "" means none. */
	String folder;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AudioService.PlayerState state = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * setCurrentIndex accepts any value, and getCurrentItem turns a cursor that is out of range
	 * into null.
	 */
	private int currentIndex = -1;

	public int size() {
		return items.size();
	}

	/** Returns null when the index is out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * Matches by isSameAs, while the uri overload compares uri text exactly; both return the first
	 * match or -1, and a null uri always gives -1.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same logical playlist (the same id), possibly another object. */
	public boolean isSamePlaylist(Playlist other) {
		// Two playlists without ids are never the same, even when both ids are null.
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isIdenticalTo(Object other) {
		return this == other;
	}

	/** True when the other playlist holds the same items in the same order. */
	public boolean hasSameItems(Playlist other) {
		return other != null && items.equals(other.items);
	}

	/** Reorders the items at random; the current item stays current. */
	public void shuffle() {
		// With no current track the cursor is left as it was, for example -1.
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null) {
			currentIndex = items.indexOf(current);
		}
	}

	/** Moves the cursor back one track; it stays on the first track. */
	public void previous() {
		// At 0, or at -1 with no track chosen, nothing changes.
		if (currentIndex > 0) {
			currentIndex--;
		}
	}

	/**
	 * Moves the cursor to the next track. After the last one it wraps to the first only when all
	 * tracks repeat; otherwise it stays and false is returned.
	 */
	public boolean advance(AdvanceReason reason) {
		// reason is not read. Example with three tracks: from -1 or 0 the cursor steps forward.
		// From 2 it goes to 0 under ALL_TRACKS, while under OFF or ONE_TRACK it stays at 2 and
		// false is returned. An empty list always returns false.
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/** True for the row at the cursor, the track the service plays when it holds this list. */
	public boolean isItemPlayable(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public String getItemUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** True when a track type is `playlist`: the list is then expanded through the manager. */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayRes);
		String[] files = resources.getStringArray(filesArrayRes);
		// Only indices present in both arrays are checked; with five types and three files, the
		// last two types are ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TYPE_PLAYLIST.equals(types[i])) {
				return true;
			}
		}
		return false;
	}

	/** Loads run one at a time on the managers' worker threads, so nothing is pending here. */
	public static void clearPendingLoads() {
	}

	/**
	 * Builds a playlist. Screens create it with their Context, set cacheKey, modes and className,
	 * and add the tracks of their arrays. Managers create it with the id and title of the playlist
	 * they expand; addTracks then unfolds each `playlist` entry (an extended m3u fetched over HTTP)
	 * into web tracks on the manager's worker thread.
	 */
	public static class PlaylistExpander {
		/** "AudioNNNNNN/playlist_..."; the part before '/' is the asset folder. */
		String cacheKey;
		ExpandMode expandMode = ExpandMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		/** The screen's class name; it becomes the built playlist's id. */
		String className;
		String description;
		String author;
		String category;
		String artwork;

		private String title;
		private String folder;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * volatile, so a CANCELLED written by cancel is seen at the worker thread's next
		 * isCancelled check.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.READY;
		/**
		 * Set by any remote playlist that fails to load; build then returns null even if other
		 * entries loaded.
		 */
		private boolean failed;

		/**
		 * The Context is neither kept nor used.
		 */
		public PlaylistExpander(Context context) {
		}

		/**
		 * The expanded playlist keeps this id. The id is the screen's class name, whose simple name
		 * is the asset folder that the screen's cacheKey names, so the folder is taken from it.
		 */
		public PlaylistExpander(String id, String title) {
			this.className = id;
			this.title = title;
			if (id != null) {
				// Example: "com.elvenix.TamerAshour.Foo" gives the folder "Foo"; an id without a
				// dot is used whole, since lastIndexOf returns -1.
				this.folder = id.substring(id.lastIndexOf('.') + 1);
			}
		}

		public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
			Resources resources = context.getResources();
			// The arrays are matched by position, and files sets the number of entries.
			return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
					resources.getStringArray(descriptions), resources.getStringArray(types));
		}

		/** Adds one track per entry of the parallel arrays; `playlist` entries are fetched and unfolded. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			setState(PlaylistLoader.LoaderState.STARTED);
			// Entries missing from titles, descriptions or types become null. A cancel stops the
			// loop before the next entry, and a remote playlist that throws is logged and flagged
			// while the loop goes on.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				String type = i < types.length ? types[i] : null;
				String title = i < titles.length ? titles[i] : null;
				String description = i < descriptions.length ? descriptions[i] : null;
				if (TYPE_PLAYLIST.equals(type)) {
					setState(PlaylistLoader.LoaderState.RUNNING);
					try {
						addRemoteTracks(files[i]);
					} catch (IOException e) {
						e.printStackTrace();
						failed = true;
					}
				} else {
					items.add(new AudioItem(files[i], title, description, AudioItem.Type.of(type)));
				}
			}
			setState(PlaylistLoader.LoaderState.FINISHED);
			return this;
		}

		/** Reads an extended m3u: each #EXTINF title belongs to the next entry line. */
		private void addRemoteTracks(String url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// A non-200 answer throws, which addTracks turns into failed.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				String line;
				String entryTitle = null;
				while (!isCancelled() && (line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// The title is the text after the first comma, so "#EXTINF:10,Artist -
						// Song" gives "Artist - Song"; a line without a comma clears it.
						entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						String entryUri = new URL(new URL(url), line).toString();
						if (entryTitle == null || entryTitle.length() == 0) {
							// Without a title, the last path segment of the url is used, e.g.
							// "song.mp3".
							entryTitle = entryUri.substring(entryUri.lastIndexOf('/') + 1);
						}
						items.add(new AudioItem(entryUri, entryTitle, null, AudioItem.Type.WEB));
						// The title is cleared so it applies to this entry only.
						entryTitle = null;
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * CANCELLED is final: later STARTED, RUNNING or FINISHED calls leave it in place, so a
		 * cancelled expander never looks finished.
		 */
		private void setState(PlaylistLoader.LoaderState next) {
			if (state != PlaylistLoader.LoaderState.CANCELLED) {
				state = next;
			}
		}

		/** Null when a remote playlist could not be read. */
		public Playlist build() {
			// A cancel is not a failure: build then returns the tracks collected before the
			// cancel.
			if (failed) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = className;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.artwork = artwork;
			// The part of cacheKey before its first '/' wins over the folder taken from the id, so
			// "Songs/playlist_a" gives "Songs"; a key without '/', or one starting with it, leaves
			// the folder from the id.
			playlist.folder = cacheKey != null && cacheKey.indexOf('/') > 0
					? cacheKey.substring(0, cacheKey.indexOf('/')) : folder;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The items are copied into the new playlist's own list, whose cursor starts at -1.
			playlist.items.addAll(items);
			return playlist;
		}

		public boolean isStarted() {
			return state == PlaylistLoader.LoaderState.STARTED;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		/** Called on the main thread while addTracks may run on the worker thread. */
		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's private files, with the time it was written
	 * (`timestamp`, wall-clock ms).
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			READY, STARTED, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/** The main thread may set CANCELLED while read runs on the worker thread. */
		volatile LoaderState state = LoaderState.READY;
		/**
		 * Stays 0 until read finds the field.
		 */
		long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when the file is missing. */
		public void read(Context context, String fileName) throws IOException {
			// A loader cancelled before read starts reads nothing and keeps CANCELLED.
			if (isCancelled()) {
				return;
			}
			setState(LoaderState.STARTED);
			try {
				InputStream in = context.openFileInput(fileName);
				try {
					setState(LoaderState.RUNNING);
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int n;
					// in.read returns -1 at the end of the stream, which ends the loop. A cancel
					// during reading leaves json as it was and the state CANCELLED, and the
					// finally block still closes the stream.
					while (!isCancelled() && (n = in.read(buffer)) > 0) {
						bytes.write(buffer, 0, n);
					}
					if (isCancelled()) {
						return;
					}
					json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
					// A file without a numeric timestamp throws JSONException, which is reported
					// as an IOException with state FAILED, the same as unparsable JSON.
					timestamp = json.getLong("timestamp");
				} finally {
					in.close();
				}
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException("unreadable playlist file " + fileName, e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
			setState(LoaderState.FINISHED);
		}

		/** The playlist that read loaded, or null when nothing was read. */
		public Playlist createPlaylist(Context context) {
			if (json == null) {
				return null;
			}
			// The cursor is not stored, so the loaded playlist starts with no track chosen.
			Playlist result = new Playlist();
			// Fields absent from the JSON come back as null through the null fallback; put drops
			// null values when writing, so null fields come back as null.
			result.id = json.optString("id", null);
			result.title = json.optString("title", null);
			result.description = json.optString("description", null);
			result.author = json.optString("author", null);
			result.category = json.optString("category", null);
			result.artwork = json.optString("artwork", null);
			result.folder = json.optString("folder", null);
			// A missing mode falls back to SEQUENTIAL or OFF, but a name that is not an enum
			// constant makes valueOf throw IllegalArgumentException.
			result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			JSONArray tracks = json.optJSONArray("items");
			for (int i = 0; tracks != null && i < tracks.length(); i++) {
				JSONObject track = tracks.optJSONObject(i);
				AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
						track.optString("description", null), AudioItem.Type.of(track.optString("type", null)));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				result.items.add(item);
			}
			return result;
		}

		public void write(Context context, String fileName) throws IOException {
			setState(LoaderState.STARTED);
			try {
				JSONObject out = new JSONObject();
				// The write time goes into the file, and read copies it back into timestamp.
				out.put("timestamp", System.currentTimeMillis());
				out.put("id", playlist.id);
				out.put("title", playlist.title);
				out.put("description", playlist.description);
				out.put("author", playlist.author);
				out.put("category", playlist.category);
				out.put("artwork", playlist.artwork);
				out.put("folder", playlist.folder);
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					// The type is saved as its word, which createPlaylist reads back through
					// AudioItem.Type.of.
					track.put("type", item.type.word);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					tracks.put(track);
				}
				out.put("items", tracks);
				setState(LoaderState.RUNNING);
				// MODE_PRIVATE replaces any earlier file of that name; RUNNING is set only after
				// the whole JSON is built.
				OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
				} finally {
					stream.close();
				}
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException("playlist not written to " + fileName, e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
			setState(LoaderState.FINISHED);
		}

		/**
		 * The same rule as in the expander: CANCELLED is never replaced.
		 */
		private void setState(LoaderState next) {
			if (state != LoaderState.CANCELLED) {
				state = next;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isStarted() {
			return state == LoaderState.STARTED;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
