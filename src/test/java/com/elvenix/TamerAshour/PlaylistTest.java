/*
 * Drives the playlist screens and their per-screen playlist managers under Robolectric, checking
 * the shown rows, the stored JSON files, the STATUS kept in SharedPreferences and the local
 * broadcasts each manager sends. The helpers build every action, class, preferences and file name
 * from a screen number, so the manager tests can run the same steps over SCREENS. Each manager
 * test registers listen before anything is sent. send then starts the manager as a service and
 * calls Host.settle, and the recorded "ACTION STATUS" strings are compared in order. Seeds reach a
 * manager's static playlist by reflection, because the accessor names differ per screen.
 */
package com.elvenix.TamerAshour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import loopback.LoopbackServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The track list, its playlist managers (LOAD, EXPAND, SAVE, CANCEL) and the rules Playlist rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Package prefix shared by the activity class names, the manager actions and the preferences
	 * file names; every name built below starts with it.
	 */
	private static final String P = "com.elvenix.TamerAshour.";
	/**
	 * Prefix of the managers' intent extras: the STATUS extra read in listen, and the FILENAME,
	 * resource id and SAVE_AFTER_EXPANDING extras sent to them.
	 */
	private static final String E = P + "PlaylistManager.extra.";
	/**
	 * Screen numbers the manager tests loop over; each one is spliced into "Audio" + nn to name
	 * the activity, the manager class, the preferences file and the JSON file.
	 */
	private static final String[] SCREENS = {"297070", "297072", "297078", "297080"};

	@Before
	public void freshBroadcasts() {
		// The helpers below call Host.init again to get the Context they register receivers and
		// start services with.
		Host.init();
	}

	private static PlaylistStatus status(String nn) {
		Context c = RuntimeEnvironment.getApplication();
		// Reads STATUS from the preferences file P + "Audio<nn>.PlaylistManager". A missing key
		// yields "UNKNOWN", so valueOf throws IllegalArgumentException unless PlaylistStatus has
		// that constant.
		String s = c.getSharedPreferences(P + "Audio" + nn + ".PlaylistManager", 0).getString("STATUS", "UNKNOWN");
		return PlaylistStatus.valueOf(s);
	}

	private static File file(String name) {
		// Resolves names in the app's internal files directory, where PlaylistLoader.write puts
		// them; managersLoadFreshFilesOnly writes through the loader and then reads the same file
		// through this helper.
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	private static List<String> rows(Activity a) {
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
		List<String> titles = new ArrayList<>();
		// The adapter null check returns an empty list while the RecyclerView has no adapter yet.
		// Await conditions that poll rows then just stay false instead of throwing.
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			titles.add(adapter.getItem(i).title);
		}
		return titles;
	}

	private static void awaitSaved(String nn) {
		// Needs both conditions. The status can still read SAVED from an earlier save, so tests
		// that delete Audio<nn>_playlist.json rely on the file check to wait for a new write.
		Host.await(() -> status(nn) == PlaylistStatus.SAVED && file("Audio" + nn + "_playlist.json").exists(), "SAVED " + nn);
	}

	/** Records the manager's local broadcasts as "ACTION STATUS". */
	private static List<String> listen(String nn) {
		// The list fills as broadcasts arrive, so callers register before sending and compare
		// afterwards. Receivers are never unregistered, so each loop pass gets its own list,
		// filtered to its own screen's actions.
		List<String> got = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		// One action per broadcast name, e.g. P +
		// "Audio297070.PlaylistManager.broadcast.PLAYLIST_SAVED".
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(P + "Audio" + nn + ".PlaylistManager.broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(Host.init()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String a = intent.getAction();
				// Keeps the action's last segment plus the STATUS extra, e.g. "PLAYLIST_NOT_LOADED
				// STALE". A broadcast without the extra records as "PLAYLIST_LOADED null".
				got.add(a.substring(a.lastIndexOf('.') + 1) + " " + intent.getStringExtra(E + "STATUS"));
			}
		}, filter);
		return got;
	}

	private static Intent action(String nn, String action) throws Exception {
		Context c = Host.init();
		// Explicit intent carrying the action P + "Audio<nn>.PlaylistManager.action.<ACTION>" and
		// aimed at class Audio<nn>_PlaylistManager, which is loaded by name. Class.forName throws
		// ClassNotFoundException if a screen has no such class.
		return new Intent(P + "Audio" + nn + ".PlaylistManager.action." + action, null, c,
				Class.forName(P + "Audio" + nn + "_PlaylistManager"));
	}

	private static void send(Intent intent) {
		Host.init().startService(intent);
		Host.settle();
	}

	private static void setSeed(String nn, Playlist p) throws Exception {
		Class<?> m = Class.forName(P + "Audio" + nn + "_PlaylistManager");
		// Screen 297078's manager has setLoadedPlaylist and the others setCurrentPlaylist;
		// invoking with a null receiver works only because the method is static.
		m.getDeclaredMethod(nn.equals("297078") ? "setLoadedPlaylist" : "setCurrentPlaylist", Playlist.class).invoke(null, p);
	}

	private static Playlist seed(String nn) {
		// The seed sets only a cache key, a class name and an author. Its id is later read back as
		// P + "Audio" + nn and its folder as "Audio" + nn, which shows the seed came through a
		// load or expand.
		Playlist.PlaylistExpander x = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		x.cacheKey = "Audio" + nn + "/playlist_779105_532887_" + nn;
		x.className = P + "Audio" + nn;
		x.author = "An Author";
		return x.build();
	}

	// A list with a remote playlist entry is expanded by its manager (the m3u's entries become
	// rows) and saved; on the next open the stored file is loaded while fresh. A list without one is
	// built from the arrays at once, with no file.
	@Test
	public void expandsSavesAndReloadsTheList() throws Exception {
		ActivityController<Audio297070> c = Host.launch(Audio297070.class, null);
		// Opening 297070 expands and saves on its own. The rows are awaited separately after the
		// save, until all five appear.
		awaitSaved("297070");
		Host.await(() -> rows(c.get()).size() == 5, "expanded rows");
		// The three listed tracks come first, followed by the two m3u entries as rows.
		assertEquals(List.of("Morning Theme", "Web Song", "Live Radio", "Remote One", "Remote Two"), rows(c.get()));
		Playlist expanded = Audio297070_PlaylistManager.getCurrentPlaylist();
		assertEquals(Audio297070.class.getName(), expanded.id);
		assertEquals("Audio297070", expanded.folder);
		// Index 4 is the second m3u entry, so its URL is the loopback server's web2.wav.
		assertEquals(LoopbackServer.BASE + "/audio/web2.wav", expanded.getItemUrl(4));
		c.pause().stop().destroy();
		Host.settle();

		File json = file("Audio297070_playlist.json");
		String stored = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8);
		// Renames a title inside the stored file, so the next open can only show "Stored One" if
		// it read the file instead of expanding again.
		Files.write(json.toPath(), stored.replace("Remote One", "Stored One").getBytes(StandardCharsets.UTF_8));
		Audio297070 again = Host.open(Audio297070.class);
		Host.await(() -> rows(again).contains("Stored One"), "the stored list");

		Activity plain = Host.open(Audio297080.class);
		// 297080's rows match its title array one for one, and no JSON file is written for it.
		assertEquals(List.of(plain.getResources().getStringArray(R.array.Audio297080_track_titles)), rows(plain));
		assertFalse(file("Audio297080_playlist.json").exists());
	}

	// Refresh expands again and saves; its spinner runs until PLAYLIST_EXPANDED; the
	// service playing the list goes on with the new one.
	@Test
	public void refreshExpandsAgainAndTheSpinnerEnds() {
		Audio297072 a = Host.open(Audio297072.class);
		awaitSaved("297072");
		((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(0).performClick();
		// Tapping the first row starts playback in AudioService, so the refresh below has a
		// playing service to pass the new list to.
		Host.settle();
		AudioService service = Host.service(AudioService.class);
		Playlist before = service.getPlaylist();
		// Deleting the file makes awaitSaved wait for the refresh's own save, not the one from
		// opening.
		assertTrue(file("Audio297072_playlist.json").delete());
		MenuItem refresh = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertNotNull(refresh);
		a.onOptionsItemSelected(refresh);
		// The refresh item's action view is expanded as soon as the item is selected and collapses
		// only after the expansion.
		assertTrue(refresh.isActionViewExpanded());
		awaitSaved("297072");
		Host.await(() -> !refresh.isActionViewExpanded(), "the spinner to stop");
		assertTrue(rows(a).contains("Remote Two"));
		// The service now holds a different Playlist object of five items and is still playing.
		assertNotSame(before, service.getPlaylist());
		assertEquals(5, service.getPlaylist().size());
		assertTrue(service.isPlaying());
	}

	// Go to current track only shows a toast.
	@Test
	public void gotoCurrentTrackShowsAToast() {
		Activity a = Host.open(Audio297078.class);
		// Audio297078 starts with nothing playing, so the menu item can only report that there is
		// no current track.
		org.robolectric.Shadows.shadowOf(a).clickMenuItem(R.id.goto_current_track);
		assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	// onPause stores the list state in the screen's prefs; onStop saves an
	// expandable list; onRestart loads a SAVED list again and expands an EXPANDED one again.
	@Test
	public void stopSavesTheListAndRestartActsOnItsStatus() throws Exception {
		ActivityController<Audio297070> c = Host.launch(Audio297070.class, null);
		awaitSaved("297070");
		File json = file("Audio297070_playlist.json");
		// With the file gone, the next awaitSaved succeeds only once onStop writes it again.
		assertTrue(json.delete());
		c.pause().stop();
		awaitSaved("297070");
		assertEquals("Stopped", c.get().getPreferences(0).getString("playerState", null));
		// The default of 0 makes sure the -1 was actually written by onPause.
		assertEquals(-1, c.get().getPreferences(0).getInt("currentTrack", 0));

		String stored = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8);
		Files.write(json.toPath(), stored.replace("Remote One", "Stored One").getBytes(StandardCharsets.UTF_8));
		c.restart().resume();
		Host.await(() -> rows(c.get()).contains("Stored One"), "the list loaded on restart");
		c.pause().stop();
		awaitSaved("297070");
		// commit writes STATUS synchronously before the restart, so onRestart takes the expand
		// path. "Remote One" coming back shows the m3u was expanded again instead of the edited
		// file being read.
		c.get().getSharedPreferences(P + "Audio297070.PlaylistManager", 0).edit().putString("STATUS", "EXPANDED").commit();
		c.restart().resume();
		Host.await(() -> rows(c.get()).contains("Remote One"), "the list expanded on restart");
	}

	// A tap plays the row; the row menu adds the download actions for web
	// files only and pause/stop/restart for the row at the cursor; a choice reaches the screen.
	@Test
	public void rowMenuOffersTheActionsThatApply() {
		Activity a = Host.open(Audio297078.class);
		RecyclerView list = a.findViewById(R.id.recycler);
		// groups keeps only ids above 4, so these six are the extra groups offered for row 1
		// before anything plays.
		assertEquals(List.of(6, 11, 12, 13, 14, 19), groups(a, list.getChildAt(1)));
		assertFalse(groups(a, list.getChildAt(2)).contains(11));
		list.getChildAt(1).performClick();
		Host.settle();
		// The tap makes row 1 the service's current item.
		assertEquals(1, Host.service(AudioService.class).getPlaylist().getCurrentIndex());
		assertTrue(groups(a, list.getChildAt(1)).containsAll(List.of(14, 16, 17, 18)));
		assertFalse(groups(a, list.getChildAt(0)).contains(16));

		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		list.getChildAt(2).createContextMenu(menu);
		// Selects every group-14 item of row 2; the assertions below expect row 2 to become
		// current and its status text to show.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 14) {
				assertTrue(a.onContextItemSelected(menu.getItem(i)));
			}
		}
		Host.settle();
		assertEquals(2, Host.service(AudioService.class).getPlaylist().getCurrentIndex());
		TextView state = list.getChildAt(2).findViewById(R.id.row_status);
		assertEquals(View.VISIBLE, state.getVisibility());
	}

	private static List<Integer> groups(Activity a, View row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		row.createContextMenu(menu);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			// Each item's id equals the row's adapter position; RingtoneTest.select builds its
			// menu items the same way.
			assertEquals(menu.getItem(i).getItemId(), ((RecyclerView) row.getParent()).getChildAdapterPosition(row));
			// Groups up to 4 are left out; RingtoneTest covers groups 1 to 3.
			if (menu.getItem(i).getGroupId() > 4) {
				groups.add(menu.getItem(i).getGroupId());
			}
		}
		return groups;
	}

	// In each manager, a missing, stale or unreadable file is NOT_LOADED with its
	// status, an empty name is an ERROR; the load intent (no age limit) loads a stale file.
	@Test
	public void managersLoadFreshFilesOnly() throws Exception {
		for (String nn : SCREENS) {
			List<String> got = listen(nn);
			String name = "Audio" + nn + "_playlist.json";
			// No file exists yet, so this gives PLAYLIST_NOT_LOADED NOT_FOUND.
			send(action(nn, "LOAD").putExtra(E + "FILENAME", name));
			// An empty name gives ERROR ERROR_LOADING.
			send(action(nn, "LOAD").putExtra(E + "FILENAME", ""));
			Playlist p = seed(nn);
			new Playlist.PlaylistLoader(p).write(Host.init(), name);
			String json = new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
			// 86400000 ms is one day, so the rewritten timestamp is two days old and a plain LOAD
			// reports STALE.
			long old = System.currentTimeMillis() - 2 * 86400000L;
			// The regex replaces every "timestamp" number in the JSON with the old value.
			Files.write(file(name).toPath(), json.replaceAll("\"timestamp\":\\d+", "\"timestamp\":" + old).getBytes(StandardCharsets.UTF_8));
			send(action(nn, "LOAD").putExtra(E + "FILENAME", name));
			Class<?> m = Class.forName(P + "Audio" + nn + "_PlaylistManager");
			// The load intent from the manager's own factory (newLoadIntent on 297072,
			// createLoadIntent elsewhere) has no age limit. The stale file therefore loads, and
			// PLAYLIST_LOADED carries no STATUS extra.
			send((Intent) m.getDeclaredMethod(nn.equals("297072") ? "newLoadIntent" : "createLoadIntent", Context.class, String.class)
					.invoke(null, Host.init(), name));
			Playlist loaded = (Playlist) m.getDeclaredMethod(nn.equals("297078") ? "getLoadedPlaylist" : "getCurrentPlaylist").invoke(null);
			assertEquals(P + "Audio" + nn, loaded.id);
			assertEquals("An Author", loaded.author);
			assertEquals("Audio" + nn, loaded.folder);
			// An empty file cannot be parsed, so this gives PLAYLIST_NOT_LOADED ERROR_LOADING.
			Files.write(file(name).toPath(), new byte[0]);
			send(action(nn, "LOAD").putExtra(E + "FILENAME", name));
			// The five expected broadcasts match the five sends above in order; the nn message
			// names the failing screen.
			assertEquals(nn, List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING", "PLAYLIST_NOT_LOADED STALE",
					"PLAYLIST_LOADED null", "PLAYLIST_NOT_LOADED ERROR_LOADING"), got);
		}
	}

	// In each manager, EXPAND keeps the seed's id, metadata and modes, hands the
	// expanded list to the service playing the seed, then saves; the errors.
	@Test
	public void managersExpandAndSave() throws Exception {
		AudioService service = Host.service(AudioService.class);
		for (String nn : SCREENS) {
			List<String> got = listen(nn);
			// With no seed, the EXPAND below fails with ERROR_EXPANDING and the SAVE fails with
			// ERROR_SAVING.
			setSeed(nn, null);
			send(action(nn, "EXPAND"));
			send(action(nn, "SAVE").putExtra(E + "FILENAME", "x.json"));
			Playlist seed = seed(nn);
			seed.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			setSeed(nn, seed);
			service.setPlaylist(seed);
			// An empty file name fails with ERROR_SAVING even with a seed set.
			send(action(nn, "SAVE").putExtra(E + "FILENAME", ""));
			// Only 297070 uses its own arrays and the other screens expand 297080's, hence 5
			// versus 3 items below.
			int[] ids = nn.equals("297070") ? new int[] {R.array.Audio297070_track_files, R.array.Audio297070_track_titles,
					R.array.Audio297070_track_descriptions, R.array.Audio297070_track_types}
					: new int[] {R.array.Audio297080_track_files, R.array.Audio297080_track_titles,
					R.array.Audio297080_track_descriptions, R.array.Audio297080_track_types};
			// With SAVE_AFTER_EXPANDING, one EXPAND sends both PLAYLIST_EXPANDED and
			// PLAYLIST_SAVED and writes e<nn>.json.
			send(action(nn, "EXPAND").putExtra(E + "FILES_RES_ID", ids[0]).putExtra(E + "TITLES_RES_ID", ids[1])
					.putExtra(E + "DESCRIPTIONS_RES_ID", ids[2]).putExtra(E + "TRACK_TYPES_RES_ID", ids[3])
					.putExtra(E + "FILENAME", "e" + nn + ".json").putExtra(E + "SAVE_AFTER_EXPANDING", true));
			assertEquals(nn, List.of("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "ERROR ERROR_SAVING",
					"PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), got);
			// The service was given the seed, so a different object there shows the expanded list
			// was handed over; repeat mode ALL_TRACKS carries across.
			assertNotSame(seed, service.getPlaylist());
			assertEquals(nn.equals("297070") ? 5 : 3, service.getPlaylist().size());
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
			// Reading the file back checks that the save kept the id, author, repeat mode, size
			// and folder.
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
			loader.read(Host.init(), "e" + nn + ".json");
			Playlist saved = loader.createPlaylist(Host.init());
			assertEquals(P + "Audio" + nn, saved.id);
			assertEquals("An Author", saved.author);
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, saved.repeatMode);
			assertEquals(nn.equals("297070") ? 5 : 3, saved.size());
			assertEquals("Audio" + nn, saved.folder);
		}
	}

	// After CANCEL the instance ends its loads and expansions as cancelled, once each.
	@Test
	public void cancelEndsLaterWork() throws Exception {
		for (String nn : SCREENS) {
			List<String> got = listen(nn);
			new Playlist.PlaylistLoader(seed(nn)).write(Host.init(), "c.json");
			// CANCEL comes first, so the later LOAD of an existing file and EXPAND of a valid seed
			// are both reported as cancelled.
			send(action(nn, "CANCEL"));
			send(action(nn, "LOAD").putExtra(E + "FILENAME", "c.json"));
			setSeed(nn, seed(nn));
			send(action(nn, "EXPAND"));
			assertEquals(nn, List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), got);
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(nn));
		}
	}

	// The rules the screens and managers rest on.
	@Test
	public void playlistRules() throws Exception {
		Context c = Host.init();
		// Three tracks from 297078's arrays; indices outside 0..2 give null, and no item is
		// current yet.
		Playlist p = new Playlist.PlaylistExpander(c).withResources(c, R.array.Audio297078_track_files,
				R.array.Audio297078_track_titles, R.array.Audio297078_track_descriptions, R.array.Audio297078_track_types).build();
		assertNull(p.getItem(-1));
		assertNull(p.getItem(3));
		assertNull(p.getCurrentItem());
		assertFalse(p.isSamePlaylist(null));
		assertTrue(p.getItem(0).isAsset());
		assertTrue(p.getItem(1).isCacheable() && p.getItem(1).shouldShowUrl());
		assertTrue(p.getItem(2).type.isLive() && !p.getItem(2).isCacheable());
		assertFalse(Playlist.isExpandable(c, R.array.Audio297078_track_types, R.array.Audio297078_track_files));
		assertTrue(Playlist.isExpandable(c, R.array.Audio297072_track_types, R.array.Audio297072_track_files));

		// (prev and next at the ends: PlaybackTest, through the service)
		p.setCurrentIndex(0);
		// The current item at index 0, "First Light", stays current through the shuffle.
		p.shuffle();
		assertEquals("First Light", p.getCurrentItem().title);

		// Two empty items never count as the same.
		assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
		assertFalse(AudioItem.isSameTrack(null, p.getItem(0)));
		assertFalse(AudioItem.isSameTrack(p.getItem(0), null));
		AudioItem item = p.getItem(1);
		item.artist = "Artist";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds the parcel so createFromParcel reads from the start of what was written.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(AudioItem.isSameTrack(item, copy));
		assertEquals("Artist", copy.artist);
		// The copy is a separate object, so indexOf finding it at 1 shows it matches by track, not
		// by identity.
		assertEquals(1, p.indexOf(copy));

		// A remote playlist that cannot be read gives no playlist (ERROR_EXPANDING); a cancelled
		// expander stays cancelled.
		String[] one = {"x"};
		Playlist.PlaylistExpander broken = new Playlist.PlaylistExpander("id", "t")
				.addTracks(new String[] {LoopbackServer.BASE + "/lists/none.m3u"}, one, one, new String[] {"playlist"});
		assertNull(broken.build());
		Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "t");
		cancelled.cancel();
		// addTracks on a cancelled expander returns an expander that still reports cancelled.
		assertTrue(cancelled.addTracks(one, one, one, new String[] {"web"}).isCancelled());
	}
}
