/*
 * Robolectric tests of AudioCacheService, driven by opening the Audio297080 screen, choosing row
 * menu entries, calling the service directly or starting it with intents, against files served by
 * LoopbackServer. Results are read from the local broadcasts that setUp collects into sent, from
 * the static cache registry, from files in app storage, and from Robolectric shadows of the
 * service and the notification manager. Host opens screens and services, settle lets pending work
 * run, and await checks its condition again until it holds, naming what it waits for.
 */
package com.elvenix.TamerAshour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import loopback.LoopbackServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The cache: choosing and merging files, downloads from the row menu and their rules, save and load. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Prefix of the extra names the cache intents carry, such as X + "FROM_URI".
	 */
	private static final String X = "com.elvenix.TamerAshour.extra.";
	/**
	 * Prefix of the cache service's actions, such as AC + "action.DOWNLOAD", and of its
	 * broadcasts, such as AC + "broadcast.SAVED".
	 */
	private static final String AC = "com.elvenix.TamerAshour.AudioCache.";
	private static final String WEB1 = LoopbackServer.BASE + "/audio/web1.wav";
	private static final String WEB2 = LoopbackServer.BASE + "/audio/web2.wav";
	/**
	 * A download of this uri does not end by itself; rowMenuCancelsDownload uses it to keep web2
	 * waiting.
	 */
	private static final String LIVE = LoopbackServer.BASE + "/live";

	private Application app;
	/**
	 * Every matching broadcast received during one test, in arrival order; JUnit makes a new
	 * instance, and so a new list, for each test.
	 */
	private final List<Intent> sent = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = Host.init();
		// The cache registry is static and outlives a test.
		for (String name : new String[] {"audio_cache.dat", "Audio297080_cache.dat", "a.dat", "b.dat", "x.dat"}) {
			// Registering null clears each file name a test touches, so a map left by an earlier
			// test cannot be picked up.
			AudioCacheService.registerCache(name, null);
		}
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "STATUS_CHANGE"}) {
			filter.addAction(AC + "broadcast." + a);
		}
		// Without CATEGORY_DEFAULT in the filter, broadcasts that carry that category would not
		// match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, filter);
	}

	/** The last such broadcast (for the key, when given). */
	private Intent sent(String action, String key) {
		// Searches from the newest, so a key broadcast twice yields its latest intent; a null key
		// matches any intent of the action, and a key may match either the FROM_URI or the FILE
		// extra.
		for (int n = sent.size() - 1; n >= 0; n--) {
			Intent i = sent.get(n);
			if ((AC + "broadcast." + action).equals(i.getAction())
					&& (key == null || key.equals(i.getStringExtra(X + "FROM_URI")) || key.equals(i.getStringExtra(X + "FILE")))) {
				return i;
			}
		}
		return null;
	}

	private int count(String action) {
		// Counts every broadcast of the action, whatever its key; the save test uses it to tell
		// one SAVED from the next.
		return (int) sent.stream().filter(i -> (AC + "broadcast." + action).equals(i.getAction())).count();
	}

	private static void menu(Audio297080 screen, int group, int position) {
		// The item id is the row position and the group id is the action, as PlaylistAdapter
		// builds the row menu: 11 download and play, 12 download, 13 cancel, 18 restart, 19
		// delete.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	private static AudioCacheService cache() {
		return Host.service(AudioCacheService.class);
	}

	private static boolean foregroundLeft() {
		// True once the cache service has called stopForeground.
		return shadowOf(cache()).isForegroundStopped();
	}

	// The screen binds, chooses the shared file and folds its own old file into it
	@Test
	public void screenChoosesSharedFileAndMergesItsOldOne() throws Exception {
		// An old per-screen map with WEB1 already downloaded; its path is only compared by file
		// name later, so the file need not exist.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setPath(WEB1, "/any/old.wav");
		old.setCached(WEB1, true);
		old.setStatus(WEB1, CacheItem.Status.DOWNLOADED);
		AudioCacheSaver.write(app, "Audio297080_cache.dat", old);

		Host.open(Audio297080.class);
		// Waits for all three: the shared map registered, WEB1 cached in it, and the old file
		// deleted from app storage.
		Host.await(() -> AudioCacheService.getCache("audio_cache.dat") != null
				&& AudioCacheService.getCache("audio_cache.dat").isCached(WEB1)
				&& !app.getFileStreamPath("Audio297080_cache.dat").exists(), "merged old cache file");
		assertTrue(cache().isCached(WEB1));
		assertEquals(new File(cache().getCachePath(WEB1)).getName(), "old.wav");
		// A true flag under notfound_ plus the old file's name is left in the AudioCacheService
		// preferences.
		assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio297080_cache.dat", false));
	}

	// Once bound, the screen brings its rows' cache entries in step with the files: a lost
	// file is no longer cached, and a queued download starts again on the next bind
	@Test
	public void screenSyncsItsRowsWithTheFiles() {
		AudioCacheMap shared = new AudioCacheMap(null);
		// Marked cached, but gone.wav is never written, so the file is missing.
		shared.setPath(WEB2, new File(app.getFilesDir(), "gone.wav").getPath());
		shared.setCached(WEB2, true);
		// Registered before the screen opens, so this map is the one found under the shared name.
		AudioCacheService.registerCache("audio_cache.dat", shared);
		Host.open(Audio297080.class);
		// The entry stays tracked while isCached turns false.
		Host.await(() -> cache().isTracked(WEB2) && !cache().isCached(WEB2), "the lost file uncached");
		cache().setStatus(WEB2, CacheItem.Status.QUEUED);
		// Opening the screen again binds again, and the QUEUED entry is then downloaded.
		Host.open(Audio297080.class);
		Host.await(() -> cache().isCached(WEB2), "the queued download");
	}

	// Row menu download into the cache, progress reset, delete
	@Test
	public void rowMenuDownloadsRestartsAndDeletes() throws Exception {
		Audio297080 screen = Host.open(Audio297080.class);
		// Row 1 is web2; group 12 queues its download.
		menu(screen, 12, 1);
		Host.await(() -> cache().isCached(WEB2), "download of web2");
		File file = new File(cache().getCachePath(WEB2));
		// Downloads land in the audio_cache folder of the app's files dir.
		assertEquals(new File(app.getFilesDir(), "audio_cache").getPath(), file.getParent());
		// The full size of the served web2.wav, so a short or padded copy fails the test.
		assertEquals(44 + 3 * 8000, file.length());
		assertEquals(CacheItem.Status.DOWNLOADED, cache().getCacheItem(WEB2).status);
		assertEquals(file.getPath(), sent("DOWNLOADED", WEB2).getStringExtra(X + "TO_PATH"));
		// The service leaves the foreground once no download is left.
		assertTrue(foregroundLeft());
		// after the last download the changed cache is saved to the shared file
		Host.await(() -> app.getFileStreamPath("audio_cache.dat").exists(), "save");
		assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isCached(WEB2));

		// Restart (18) resets the progress at once, with no waiting.
		cache().setProgress(WEB2, 1500);
		menu(screen, 18, 1);
		assertEquals(0, cache().getCacheItem(WEB2).progress);

		// Delete (19) removes the file and returns the entry to READY; the DELETED broadcast
		// carries the old path.
		menu(screen, 19, 1);
		Host.await(() -> !cache().isCached(WEB2), "delete");
		assertFalse(file.exists());
		assertEquals(CacheItem.Status.READY, cache().getCacheItem(WEB2).status);
		assertEquals(file.getPath(), sent("DELETED", WEB2).getStringExtra(X + "TO_PATH"));
	}

	// Download, then the AUTOPLAY_INTENT makes AudioService play the track, also while the
	// service holds another screen's list
	@Test
	public void rowMenuDownloadThenPlay() {
		// Clicking the first row of Audio297078 makes AudioService hold that screen's list first.
		Audio297078 other = Host.open(Audio297078.class);
		((RecyclerView) other.findViewById(R.id.recycler)).getChildAt(0).performClick();
		Audio297080 screen = Host.open(Audio297080.class);
		// Group 11 downloads row 1 and then plays it.
		menu(screen, 11, 1);
		Host.await(() -> cache().isCached(WEB2), "download of web2");
		Host.await(() -> {
			AudioItem playing = Host.service(AudioService.class).getCurrentItem();
			return playing != null && WEB2.equals(playing.uri);
		}, "autoplay of web2");
		// The service has switched to Audio297080's playlist, whose id is the screen's class name.
		assertEquals(Audio297080.class.getName(), Host.service(AudioService.class).getPlaylist().id);
	}

	// Cancel from the row menu while the download waits behind an endless one
	@Test
	public void rowMenuCancelsDownload() {
		Audio297080 screen = Host.open(Audio297080.class);
		// web2 waits behind the endless live download, which ends only by its cancel; both
		// cancels reach the downloader in the same round as the downloads
		cache().queueDownload(LIVE);
		// Row 1 is queued (12) and cancelled (13) straight away, while LIVE still occupies the
		// downloader.
		menu(screen, 12, 1);
		menu(screen, 13, 1);
		cache().cancelDownload(LIVE);
		Host.await(() -> cache().getCacheItem(WEB2).status == CacheItem.Status.CANCELLED
				&& cache().getCacheItem(LIVE).status == CacheItem.Status.CANCELLED, "both cancelled");
		assertFalse(cache().isCached(WEB2));
		// No file is left for web2, and the .part file beside LIVE's cache path is gone too.
		assertFalse(new File(cache().getCachePath(WEB2)).exists());
		assertFalse(new File(cache().getCachePath(LIVE) + ".part").exists());
		assertTrue(foregroundLeft());
	}

	// A download taken before a screen chooses the cache file is kept in that file
	@Test
	public void downloadTakenBeforeTheFileIsChosenIsKept() {
		// Sent straight to onStartCommand with start id 1, before any screen has chosen a cache
		// file.
		cache().onStartCommand(new Intent(AC + "action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(X + "FROM_URI", WEB1), 0, 1);
		Host.open(Audio297080.class);
		// Opening the screen chooses audio_cache.dat; the DOWNLOADED broadcast for WEB1 follows.
		Host.await(() -> sent("DOWNLOADED", WEB1) != null, "download of web1");
		AudioCacheMap shared = AudioCacheService.getCache("audio_cache.dat");
		assertEquals(CacheItem.Status.DOWNLOADED, shared.getStatus(WEB1));
		assertTrue(shared.isCached(WEB1));
		assertTrue(new File(shared.getPath(WEB1)).isFile());
		assertTrue(foregroundLeft());
	}

	// The downloader's PROGRESS shows the file's name and a bar in the download notification
	@Test
	public void progressUpdatesTheNotification() {
		// Lets pending work run before the service is used.
		Host.settle();
		// WEB2 is put in the DOWNLOADING state first, as a running download would be.
		cache().setStatus(WEB2, CacheItem.Status.DOWNLOADING);
		Intent progress = new Intent("com.elvenix.TamerAshour.FileDownloader.broadcast.PROGRESS")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "FROM_URI", WEB2)
				.putExtra(X + "TO_PATH", "/cache/dir/web2.wav").putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat")
				.putExtra(X + "PROGRESS_BYTES", 1000L).putExtra(X + "TOTAL_BYTES", 4000L);
		// This intent stands in for FileDownloader's; its cache file name, other.dat, differs from
		// the current one, yet the notification is still updated.
		LocalBroadcastManager.getInstance(app).sendBroadcast(progress);
		Host.settle();
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
		// The text is the last part of TO_PATH, and the long byte counts arrive as the int
		// progress and max extras.
		assertEquals("web2.wav", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(1000, n.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(4000, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
	}

	// a key already cached is only announced, and the service does not stay in the foreground
	@Test
	public void cachedKeyIsAnnouncedWithoutNewDownload() {
		Host.settle();
		cache().queueDownload(WEB1);
		Host.await(() -> cache().isCached(WEB1), "download of web1");
		assertTrue(foregroundLeft());
		// The id of the last foreground notification, kept to show below that no new one is
		// posted.
		int notifications = shadowOf(cache()).getLastForegroundNotificationId();

		// A second request for a cached key still returns true but starts no service.
		assertTrue(cache().queueDownload(WEB1));
		assertEquals(null, shadowOf(app).peekNextStartedService());
		Host.settle();
		Intent already = sent("ALREADY_IN_CACHE", WEB1);
		assertEquals(cache().getCachePath(WEB1), already.getStringExtra(X + "TO_PATH"));
		// The entry goes back to READY, and the ALREADY_IN_CACHE broadcast carries the cached
		// path.
		assertEquals(CacheItem.Status.READY, cache().getCacheItem(WEB1).status);
		assertTrue(foregroundLeft());
		assertEquals(notifications, shadowOf(cache()).getLastForegroundNotificationId());
	}

	// an HTML answer and a 404 end in ERROR with the key and a message; nothing is kept
	@Test
	public void refusedAnswersEndInError() {
		Host.settle();
		// page.html is served as text/html and missing.wav as a 404; both downloads are queued
		// together.
		String page = LoopbackServer.BASE + "/page.html";
		String missing = LoopbackServer.BASE + "/audio/missing.wav";
		cache().queueDownload(page);
		cache().queueDownload(missing);
		Host.await(() -> sent("ERROR", page) != null && sent("ERROR", missing) != null, "two errors");
		for (String key : new String[] {page, missing}) {
			assertEquals(CacheItem.Status.ERROR, cache().getCacheItem(key).status);
			assertFalse(cache().isCached(key));
			assertFalse(new File(cache().getCachePath(key)).exists());
			assertTrue(sent("ERROR", key).getStringExtra(X + "ERROR_MESSAGE").length() > 0);
		}
		// The messages name the reason: the content type for the page, the status code for the
		// missing file.
		assertTrue(sent("ERROR", page).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
		assertTrue(sent("ERROR", missing).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
		assertTrue(foregroundLeft());
	}

	// A download that finishes after the cache file changed is recorded in its own file
	@Test
	public void downloadForAnotherFileIsRecordedThere() throws Exception {
		Host.settle();
		// a.dat is made current and settled before WEB1 is queued, so the download starts under
		// a.dat.
		cache().setCacheFilename("a.dat");
		Host.settle();
		cache().queueDownload(WEB1);
		// Switched before the download ends.
		cache().setCacheFilename("b.dat");
		Host.await(() -> sent("DOWNLOADED", WEB1) != null, "download of web1");
		Host.await(() -> {
			// a.dat may not be written yet; a failed read counts as "not yet".
			try {
				return AudioCacheLoader.read(app, "a.dat").isCached(WEB1);
			} catch (java.io.IOException e) {
				return false;
			}
		}, "a.dat updated");
		AudioCacheMap a = AudioCacheLoader.read(app, "a.dat");
		assertEquals(CacheItem.Status.DOWNLOADED, a.getStatus(WEB1));
		assertTrue(new File(a.getPath(WEB1)).isFile());
		// b.dat, now current, never saw WEB1.
		assertFalse(cache().isTracked(WEB1));
		assertTrue(foregroundLeft());
	}

	// SAVE_CACHE writes the map and LOAD_CACHE reads it back into the registry;
	// ONLY_IF_CHANGED saves only after a change, even one made while a save ran, and each status
	// change is broadcast
	@Test
	public void saveAndLoadRoundTrip() throws Exception {
		Host.settle();
		cache().setCached(WEB1, true);
		cache().setStatus(WEB1, CacheItem.Status.DOWNLOADED);
		cache().setProgress(WEB1, 1200);
		// SAVE_CACHE names the target file in the FILENAME extra.
		app.startService(new Intent(AC + "action.SAVE_CACHE", null, app, AudioCacheService.class).putExtra(X + "FILENAME", "x.dat"));
		Host.await(() -> sent("SAVED", null) != null, "saved");
		assertEquals("x.dat", sent("SAVED", null).getStringExtra(X + "FILENAME"));
		// Kept to show later that LOAD_CACHE registers a new instance.
		AudioCacheMap saved = AudioCacheService.getCache("x.dat");
		Intent onlyIfChanged = new Intent(AC + "action.SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra(X + "FILENAME", "x.dat").putExtra(X + "ONLY_IF_CHANGED", true);
		app.startService(onlyIfChanged);
		Host.settle();
		// Nothing changed since the save, so ONLY_IF_CHANGED wrote nothing.
		assertEquals(1, count("SAVED"));
		// The pause puts the next change at a later clock time than the save.
		Thread.sleep(5);
		cache().setStatus(WEB1, CacheItem.Status.STOPPED);
		Host.settle();
		// Each status change is broadcast with the status's name.
		assertEquals("STOPPED", sent("STATUS_CHANGE", WEB1).getStringExtra(X + "STATUS"));
		app.startService(onlyIfChanged);
		Host.await(() -> count("SAVED") == 2, "saved after the change");
		// Clears x.dat from the registry, so LOAD_CACHE has to read the file.
		AudioCacheService.registerCache("x.dat", null);

		app.startService(new Intent(AC + "action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(X + "FILENAME", "x.dat"));
		Host.await(() -> AudioCacheService.getCache("x.dat") != null, "loaded");
		AudioCacheMap loaded = AudioCacheService.getCache("x.dat");
		// A new map, not the saved one, with the status and progress as they were saved.
		assertTrue(loaded != saved);
		assertTrue(loaded.isCached(WEB1));
		assertEquals(CacheItem.Status.STOPPED, loaded.getStatus(WEB1));
		assertEquals(1200, loaded.getItem(WEB1).progress);

		// the saver has written; its SAVED reaches the service after the next change
		cache().onStartCommand(new Intent(AC + "action.SAVE_CACHE").putExtra(X + "FILENAME", "x.dat"), 0, 1);
		// Called directly, SAVE_CACHE starts AudioCacheSaver; the test then runs that intent by
		// hand on this thread.
		Intent save = shadowOf(app).getNextStartedService();
		Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		Thread.sleep(5);
		// This change is made while the saver's SAVED is still pending.
		cache().setStatus(WEB1, CacheItem.Status.QUEUED);
		Host.await(() -> count("SAVED") == 3, "the saver's SAVED");
		// The QUEUED change counts as a change, so ONLY_IF_CHANGED writes again, and the file then
		// holds QUEUED.
		app.startService(onlyIfChanged);
		Host.await(() -> count("SAVED") == 4, "saved after the change");
		assertEquals(CacheItem.Status.QUEUED, AudioCacheLoader.read(app, "x.dat").getStatus(WEB1));
	}
}
