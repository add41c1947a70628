/*
 * Checks playback from the user's side: screens are opened through Host, rows are tapped, buttons
 * clicked and menus picked, and every step is followed by Host.settle() so the service's work and
 * broadcasts arrive before the assertions. AudioService is reached through Host.service(), so the
 * tests and the screens talk to the same instance. A Recorder listens on the local broadcaster to
 * collect the state names, error messages and seek positions the service sends. Some tests start
 * the service directly with intents or call onStartCommand, and move the main looper's clock with
 * run() so that tracks of the lengths set in Host.duration() reach their end.
 */
package com.elvenix.TamerAshour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import loopback.LoopbackServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Playback: the screens' transport jobs through AudioService, its intents and its rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Prefix of the service's actions, as in Host.
	 */
	private static final String A = "com.elvenix.TamerAshour.audio.action.";
	/**
	 * Prefix of the service's extra keys, shared by send(), Recorder and downloadedPlay().
	 */
	private static final String X = "com.elvenix.TamerAshour.extra.";
	/**
	 * Host.duration() gives this file 2000 ms.
	 */
	private static final String WEB1 = LoopbackServer.BASE + "/audio/web1.wav";
	/**
	 * Host.duration() gives this file 3000 ms; Audio297080's row 1 plays it.
	 */
	private static final String WEB2 = LoopbackServer.BASE + "/audio/web2.wav";
	/**
	 * Id of Audio297080's list, also the class name the notification and the loaded list carry.
	 */
	private static final String SCREEN = Audio297080.class.getName();

	/** Records the service's broadcasts: the state names and the error messages. */
	static final class Recorder extends BroadcastReceiver {
		final List<String> states = new ArrayList<>();
		final List<String> errors = new ArrayList<>();
		final List<Integer> seeks = new ArrayList<>();

		Recorder(Context c) {
			IntentFilter f = new IntentFilter("com.elvenix.TamerAshour.broadcast.STATE_CHANGED");
			f.addAction("com.elvenix.TamerAshour.broadcast.ERROR");
			f.addAction("com.elvenix.TamerAshour.broadcast.POSITION_CHANGED");
			// The default category is added so the filter matches the service's broadcasts as they
			// are sent.
			f.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(c).registerReceiver(this, f);
		}

		@Override
		public void onReceive(Context c, Intent i) {
			// Sorted by action suffix; anything else the filter lets in is a position broadcast.
			if (i.getAction().endsWith("STATE_CHANGED")) {
				states.add(i.getStringExtra(X + "STATE"));
			} else if (i.getAction().endsWith("ERROR")) {
				errors.add(i.getStringExtra(X + "ERROR_MESSAGE"));
			} else {
				// -1 records a position broadcast that carries no position.
				seeks.add(i.getIntExtra(X + "SEEK_POSITION", -1));
			}
		}
	}

	/**
	 * The live instance from Host, the same one the screens bind to.
	 */
	private static AudioService svc() {
		return Host.service(AudioService.class);
	}

	/** Moves the clock on (the player reaches a track's end this way) and settles. */
	private static void run(long ms) {
		// The shadow clock is moved first, so the delayed messages come due; settle() then runs
		// what they start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Host.settle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Clicking alone only queues the service's work; settle() delivers it before the caller
	 * asserts.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		Host.settle();
	}

	/** Picks a row's context-menu entry: the group is the action, the item id the position. */
	private static void menu(Activity a, int group, int position) {
		// The item id is the row's position and the group picks the action, as the screens'
		// context-menu handler reads them.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		a.onContextItemSelected(item);
		Host.settle();
	}

	/**
	 * Taps the visible child at that index, which is the list row in that position when no
	 * scrolling has happened.
	 */
	private static void tap(Activity a, int row) {
		((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(row).performClick();
		Host.settle();
	}

	/**
	 * A negative index sends no TRACK_INDEX extra, as NEXT and PREV need. startService only
	 * records the intent; settle() delivers it through Host.
	 */
	private static void send(String action, int index) {
		Application app = Host.init();
		Intent intent = new Intent(A + action, null, app, AudioService.class);
		if (index >= 0) {
			intent.putExtra(X + "TRACK_INDEX", index);
		}
		app.startService(intent);
		Host.settle();
	}

	private static int index() {
		return svc().getPlaylist().getCurrentIndex();
	}

	/** Two web files (2 s and 3 s), held by the service in place of a screen's list. */
	private static Playlist twoTracks(String id) {
		// The ids, titles, empty descriptions and "web" types are given as parallel arrays, one
		// entry per track.
		Playlist list = new Playlist.PlaylistExpander(id, "Two").addTracks(new String[] {WEB1, WEB2},
				new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"web", "web"}).build();
		// init() comes before svc(), so the service belongs to this test's application and not to
		// an earlier one.
		Host.init();
		svc().setPlaylist(list);
		return list;
	}

	/** Audio297080's list as its screen builds it. */
	private static Playlist screenList(Context c) {
		// Reads the four parallel resource arrays that the screen uses.
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(c).withResources(c, R.array.Audio297080_track_files,
				R.array.Audio297080_track_titles, R.array.Audio297080_track_descriptions, R.array.Audio297080_track_types);
		// The cache key and class name are set the way the screen sets them, so the built list
		// counts as the same list as the screen's.
		e.cacheKey = "Audio297080/playlist_779105_532887_297080";
		e.className = SCREEN;
		return e.build();
	}

	// A row tap hands the list over and plays that row: Preparing, then Playing, with its title.
	@Test
	public void tapOnRowPlaysIt() {
		Audio297080 a = Host.open(Audio297080.class);
		Recorder r = new Recorder(a);
		tap(a, 0);
		// The tap sends exactly two state broadcasts, and nothing is sent before it.
		assertEquals(Arrays.asList("Preparing", "Playing"), r.states);
		assertTrue(svc().isPlaying());
		assertEquals(0, index());
		assertEquals(AudioService.PlayerState.Playing, svc().getPlaylist().state);
		assertEquals("Last Light", text(a, R.id.track_title));
		// Last Light is neither web file, so it gets Host.duration()'s 1000 ms default.
		assertEquals("0:01", text(a, R.id.time_total));
	}

	// Pause, play resumes the same track where it was, and the stop option stops.
	@Test
	public void pausePlayAndStop() {
		Audio297080 a = Host.open(Audio297080.class);
		// Row 1 is the 3000 ms web2 track, long enough that the 1000 ms run() does not end it.
		tap(a, 1);
		run(1000);
		click(a, R.id.pause);
		assertTrue(svc().isPaused());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
		click(a, R.id.play);
		assertTrue(svc().isPlaying());
		assertEquals(1, index());
		// At least 1000 ms shows that play resumed rather than restarted.
		assertTrue(svc().getPosition() >= 1000);
		// Clicking a menu item does not settle, so settle() follows.
		shadowOf(a).clickMenuItem(R.id.stop);
		Host.settle();
		assertEquals(AudioService.PlayerState.Stopped, svc().getState());
		assertFalse(svc().hasTrack());
		assertEquals("", text(a, R.id.track_title));
		// Stop clears the track from the screen as well as from the service.
		assertEquals("0:00", text(a, R.id.time_current));
	}

	// Next and previous move through the list the service plays.
	@Test
	public void nextAndPrevious() {
		Audio297080 a = Host.open(Audio297080.class);
		tap(a, 0);
		click(a, R.id.next);
		// With the default mode, next from row 0 goes to row 1.
		assertEquals(1, index());
		assertTrue(svc().isPlaying());
		assertEquals("Second Web Song", text(a, R.id.track_title));
		click(a, R.id.prev);
		assertEquals(0, index());
		assertEquals("Last Light", svc().getCurrentTitle());
	}

	// The row menu pauses, restarts and stops the row that plays, and no other.
	@Test
	public void rowMenuPausesRestartsAndStopsThePlayingRow() {
		Audio297080 a = Host.open(Audio297080.class);
		tap(a, 1);
		run(1000);
		// Row 0 is not the playing row, so groups 16 and 17 on it leave playback alone.
		menu(a, 16, 0);
		menu(a, 17, 0);
		assertTrue(svc().isPlaying());
		// Group 18 on the playing row restarts it: after 1000 ms of play the position falls back
		// below 500.
		menu(a, 18, 1);
		assertTrue(svc().getPosition() < 500);
		assertTrue(svc().isPlaying());
		// On the playing row group 16 pauses and group 17 then stops.
		menu(a, 16, 1);
		assertTrue(svc().isPaused());
		menu(a, 17, 1);
		assertEquals(AudioService.PlayerState.Stopped, svc().getState());
	}

	// A drag seeks the player; the position broadcast moves bar and time.
	@Test
	public void seekBarSeeks() {
		Audio297080 a = Host.open(Audio297080.class);
		Recorder r = new Recorder(a);
		tap(a, 1);
		SeekBar bar = a.findViewById(R.id.seekbar);
		// The bar's maximum is the track's length, 3000 ms for web2.
		assertEquals(3000, bar.getMax());
		// The change is reported as coming from the user, which is what sends the seek.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		Host.settle();
		// One position broadcast, carrying the dragged value.
		assertEquals(Arrays.asList(2000), r.seeks);
		assertTrue(svc().getPosition() >= 2000);
		assertEquals(2000, bar.getProgress());
		assertEquals("0:02", text(a, R.id.time_current));
	}

	// The time ticks while playing; paused, it blinks; playing again, it stays visible.
	@Test
	public void timeTicksAndBlinksWhilePaused() {
		Audio297080 a = Host.open(Audio297080.class);
		tap(a, 1);
		run(1000);
		assertEquals("0:01", text(a, R.id.time_current));
		assertEquals("0:03", text(a, R.id.time_total));
		click(a, R.id.pause);
		View time = a.findViewById(R.id.time_current);
		List<Integer> seen = new ArrayList<>();
		// Three half-second steps while paused, one visibility reading after each.
		for (int i = 0; i < 3; i++) {
			run(500);
			seen.add(time.getVisibility());
		}
		// Visibility flips every 500 ms, starting hidden.
		assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE), seen);
		click(a, R.id.play);
		// The position was 1000 at pause; the 1500 ms spent paused does not count, so 1000 + 1500
		// = 2500 shows as "0:02".
		run(1500);
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals("0:02", text(a, R.id.time_current));
	}

	// The indicators (with a toast) and the options (without) store the modes for
	// all screens and set them on the service's list.
	@Test
	public void shuffleAndRepeatIndicatorsAndOptions() {
		Audio297080 a = Host.open(Audio297080.class);
		tap(a, 0);
		click(a, R.id.indicator_repeat);
		assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(a, R.id.indicator_shuffle);
		assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// The modes are stored under a fixed preferences name, not the screen's own preferences,
		// so every screen reads the same values.
		android.content.SharedPreferences p = a.getSharedPreferences("com.elvenix.TamerAshour.AudioActivity", 0);
		assertEquals("ONE_TRACK", p.getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", p.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, svc().getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, svc().getShuffleMode());

		// The menu options must add no toast, unlike the indicators.
		int toasts = ShadowToast.shownToastCount();
		shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
		Host.settle();
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals("ALL_TRACKS", p.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, svc().getRepeatMode());
		// Turning shuffle off sets the service's list back to SEQUENTIAL.
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, svc().getShuffleMode());
	}

	// On every screen, with shuffle on, the rows read in the list's new order, so a tap
	// plays the track that its row shows.
	@Test
	public void shuffledRowsPlayWhatTheyShow() {
		for (Class<? extends Activity> screen : Arrays.asList(Audio297070.class, Audio297072.class,
				Audio297078.class, Audio297080.class)) {
			// Each screen is opened and shuffled in turn; the service instance stays the same
			// across them.
			Activity a = Host.open(screen);
			click(a, R.id.indicator_shuffle);
			RecyclerView rows = a.findViewById(R.id.recycler);
			List<String> shown = new ArrayList<>();
			// The titles are read after shuffling, in the order the rows show them.
			for (int i = 0; i < rows.getChildCount(); i++) {
				shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
			}
			tap(a, 0);
			assertEquals(shown.get(0), svc().getCurrentItem().title);
			for (int i = 0; i < shown.size(); i++) {
				// Every row, not only the tapped one, matches the service's list at the same
				// position.
				assertEquals(svc().getPlaylist().getItem(i).title, shown.get(i));
			}
		}
	}

	// Play on a screen whose cursor is on the track that already plays from another
	// screen's list takes that track over and shows it at once.
	@Test
	public void playTakesOverTheTrackFromAnotherList() {
		// The track is started from Audio297078's list, row 1.
		tap(Host.open(Audio297078.class), 1);
		Audio297070 a = Host.open(Audio297070.class);
		// Two clicks of next move Audio297070's cursor onto the track that is already playing.
		click(a, R.id.next);
		click(a, R.id.next);
		click(a, R.id.play);
		assertEquals("Web Song", text(a, R.id.track_title));
		// The pause button is shown at once, with no extra tap.
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
		assertTrue(a.findViewById(R.id.seekbar).isEnabled());
	}

	// On connect, a screen that opens while the service holds its list, paused, adopts
	// that list (its row shows as paused; onPause stores its position and state), shows the track
	// and blinks the time.
	@Test
	public void newScreenAdoptsThePausedList() {
		Audio297080 first = Host.open(Audio297080.class);
		tap(first, 1);
		click(first, R.id.pause);
		// A second instance of the same screen, opened while the first one's track is paused.
		ActivityController<Audio297080> c = Host.launch(Audio297080.class, null);
		Audio297080 a = c.get();
		assertEquals("Second Web Song", text(a, R.id.track_title));
		// Row 1 shows the paused label on the new screen, without any tap.
		assertEquals(a.getString(R.string.playlist_row_paused), ((TextView) status(a, 1)).getText().toString());
		View time = a.findViewById(R.id.time_current);
		run(500);
		// Two readings half a second apart must differ while the time blinks.
		int before = time.getVisibility();
		run(500);
		assertNotEquals(before, time.getVisibility());
		// Pausing the activity runs onPause, which stores the track and the state in the screen's
		// own preferences.
		c.pause();
		assertEquals(1, a.getPreferences(0).getInt("currentTrack", -1));
		assertEquals("Paused", a.getPreferences(0).getString("playerState", null));
	}

	// Share sends "Listening to <title>" plus the url of a web track; with nothing playing
	// or chosen, the app's name.
	@Test
	public void sharesWhatIsPlaying() {
		Audio297080 a = Host.open(Audio297080.class);
		shadowOf(a).clickMenuItem(R.id.share);
		assertEquals("Listening to " + a.getString(R.string.app_name),
				shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		tap(a, 1);
		shadowOf(a).clickMenuItem(R.id.share);
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Second Web Song " + WEB2, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	// Context group 4 shares that row's track.
	@Test
	public void sharesATrack() {
		Audio297080 a = Host.open(Audio297080.class);
		menu(a, 4, 1);
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals("Listening to Second Web Song " + WEB2, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	// The AutoPlayTrack extra plays that row once the service connects, and not again
	// when the screen is recreated.
	@Test
	public void autoPlayTrackExtra() {
		Bundle extras = new Bundle();
		extras.putInt("AutoPlayTrack", 1);
		// The extra goes into the launch intent; launch() already settles, so the row plays before
		// the assertions.
		ActivityController<Audio297080> c = Host.launch(Audio297080.class, extras);
		assertTrue(svc().isPlaying());
		assertEquals(1, index());
		assertEquals("Second Web Song", text(c.get(), R.id.track_title));
		// Row 0 is played by hand, so recreating the screen must not bring back row 1 from the
		// extra.
		tap(c.get(), 0);
		c.recreate();
		Host.settle();
		assertEquals(0, index());

		// a list loaded from its file after the service connected plays the row on an idle service
		Host.launch(Audio297070.class, null).pause().stop().destroy();
		Host.settle();
		// Called directly, so the stop takes effect before the next launch and the service is idle
		// when it connects.
		svc().onStartCommand(new Intent(A + "STOP"), 0, 1);
		Host.launch(Audio297070.class, extras);
		// The list now comes from its file in the background, so the test waits in real time
		// instead of settling once.
		Host.await(() -> svc().isPlaying(), "the autoplay of the loaded list");
		assertEquals(Audio297070.class.getName(), svc().getPlaylist().id);
		assertEquals(1, svc().getPlaylist().getCurrentIndex());
	}

	// Playing puts the service in the foreground; the notification reopens the owning screen.
	@Test
	public void nowPlayingNotification() {
		Audio297080 a = Host.open(Audio297080.class);
		tap(a, 0);
		Notification n = shadowOf(svc()).getLastForegroundNotification();
		assertNotNull(n);
		assertEquals("Last Light", n.extras.getString(Notification.EXTRA_TITLE));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(SCREEN, open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
		click(a, R.id.pause);
		shadowOf(a).clickMenuItem(R.id.stop);
		Host.settle();
		assertTrue(shadowOf(svc()).isForegroundStopped());
	}

	// A PLAY for a list the service does not hold loads it first, naming the track by
	// TITLE meanwhile; a list the manager cannot load ends in an error.
	@Test
	public void coldStartLoadsTheListFirst() throws IOException {
		Application app = Host.init();
		Recorder r = new Recorder(app);
		// No list file exists yet, so the load fails with the no-playlist error and playback stays
		// stopped.
		svc().onStartCommand(downloadedPlay(app), 0, 1);
		Host.settle();
		assertEquals(Arrays.asList(app.getString(R.string.error_no_playlist)), r.errors);
		assertEquals(AudioService.PlayerState.Stopped, svc().getState());

		// Writes the screen's list to the file that the load intent names.
		new Playlist.PlaylistLoader(screenList(app)).write(app, "Audio297080_playlist.json");
		svc().onStartCommand(downloadedPlay(app), 0, 2);
		// Checked before any settle: the service reports Preparing and the title from the TITLE
		// extra while it holds no list.
		assertEquals(AudioService.PlayerState.Preparing, svc().getState());
		assertEquals("Second Web Song", svc().getCurrentTitle());
		assertNull(svc().getPlaylist());
		// The load runs in the background, so the test waits for playback.
		Host.await(() -> svc().isPlaying(), "playing after the load");
		assertEquals(SCREEN, svc().getPlaylist().id);
		assertEquals(1, index());
		assertEquals(WEB2, svc().getCurrentItem().uri);
	}

	/** The PLAY that a screen hands to the cache service for row 1 of Audio297080 (download and play). */
	private static Intent downloadedPlay(Application app) {
		// The load request travels inside the PLAY intent as a PendingIntent for the service to
		// fire.
		Intent load = Audio297080_PlaylistManager.createLoadIntent(app, "Audio297080_playlist.json");
		return new Intent(A + "PLAY", null, app, AudioService.class).putExtra(X + "TRACK_INDEX", 1)
				.putExtra(X + "PLAYER_TYPE", 0).putExtra(X + "PLAYLIST_ID", SCREEN)
				.putExtra(X + "PLAYLIST_MANAGER_PREFIX", Audio297080_PlaylistManager.getActionPrefix())
				.putExtra(X + "TITLE", "Second Web Song")
				.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, RequestCodeGenerator.next(), load, 0));
	}

	// A freshly loaded copy of the held list replaces it and keeps the playing track;
	// another list is left alone.
	@Test
	public void loadedCopyReplacesHeldList() throws InterruptedException {
		Audio297080 a = Host.open(Audio297080.class);
		tap(a, 1);
		Playlist copy = screenList(a);
		// Both loads are reported from a thread other than the main one; settle() then runs what
		// they posted to the service.
		Thread worker = new Thread(() -> {
			AudioService.onPlaylistLoaded(copy);
			// A list with another id must not replace the held one.
			AudioService.onPlaylistLoaded(new Playlist.PlaylistExpander("other", "Other").build());
		});
		worker.start();
		worker.join();
		Host.settle();
		assertSame(copy, svc().getPlaylist());
		// The copy takes over the playing position, row 1, and the Playing state.
		assertEquals(1, copy.getCurrentIndex());
		assertTrue(svc().isPlaying());
		assertEquals(AudioService.PlayerState.Playing, copy.state);
	}

	// An asset of the same name in another screen's folder is another track.
	@Test
	public void sameFileNameInAnotherFolderIsAnotherTrack() {
		// Row 0 of both screens has the same file name in different asset folders.
		tap(Host.open(Audio297072.class), 0);
		tap(Host.open(Audio297078.class), 0);
		// The second tap plays its own track, not the first screen's.
		assertEquals("First Light", svc().getCurrentTitle());
		assertTrue(svc().isPlaying());
	}

	// A reloaded list keeps the playing row even where an earlier row has the same file.
	@Test
	public void reloadedListKeepsThePlayingRow() {
		Audio297070 a = Host.open(Audio297070.class);
		// Waits until the list has five rows and is saved, so a reload can read the file.
		Host.await(() -> ((RecyclerView) a.findViewById(R.id.recycler)).getChildCount() == 5
				&& a.getFileStreamPath("Audio297070_playlist.json").exists(), "the expanded, saved list");
		tap(a, 3);
		Playlist held = svc().getPlaylist();
		// Asks the list manager to load the saved file again, which hands the service a new list
		// object.
		a.startService(Audio297070_PlaylistManager.createLoadIntent(a, "Audio297070_playlist.json"));
		Host.await(() -> svc().getPlaylist() != held, "the reloaded list");
		// The playing row stays 3 even though an earlier row has the same file.
		assertEquals(3, index());
		click(a, R.id.next);
		assertEquals(4, index());
	}

	// At a track's end: OFF goes on to the next and stops after the last; ONE_TRACK repeats it;
	// ALL_TRACKS starts over after the last.
	@Test
	public void repeatModesAtTrackEnd() {
		twoTracks("rules");
		send("PLAY", 0);
		// web1 lasts 2000 ms, so after 2100 ms playback has moved on to index 1.
		run(2100);
		assertEquals(1, index());
		assertTrue(svc().isPlaying());
		// web2's 3000 ms end with repeat OFF on the last track stops playback.
		run(3000);
		assertEquals(AudioService.PlayerState.Stopped, svc().getState());
		assertFalse(svc().hasTrack());

		svc().setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send("PLAY", 1);
		// 3100 ms passes web2's end; ONE_TRACK starts it over and the index stays 1.
		run(3100);
		assertEquals(1, index());
		assertTrue(svc().isPlaying());

		svc().setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// About 100 ms into the repeat, 3000 ms more reaches the end again; ALL_TRACKS now wraps
		// to index 0.
		run(3000);
		assertEquals(0, index());
		assertTrue(svc().isPlaying());
	}

	// Prev at the first track and next at the last stay put, unless ALL_TRACKS wraps around.
	@Test
	public void prevAndNextAtTheEnds() {
		twoTracks("rules");
		Recorder r = new Recorder(Host.init());
		send("PLAY", 0);
		send("PREV", -1);
		assertEquals(0, index());
		// PREV at the first track sends no new state broadcast.
		assertEquals(Arrays.asList("Preparing", "Playing"), r.states);
		send("NEXT", -1);
		// The second NEXT at the last track leaves the index at 1.
		send("NEXT", -1);
		assertEquals(1, index());
		svc().setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("NEXT", -1);
		assertEquals(0, index());
		send("PREV", -1);
		// With ALL_TRACKS, PREV at index 0 wraps to the last track.
		assertEquals(1, index());
		assertTrue(svc().isPlaying());
	}

	// A web track with a downloaded copy in the shared cache plays from that file; the live stream
	// streams, with no length.
	@Test
	public void cachedCopyOrStream() throws IOException {
		Audio297080 a = Host.open(Audio297080.class);
		AudioCacheMap cache = new AudioCacheMap(null);
		// An empty file at the cache's path for web2 is enough to count as a downloaded copy.
		File file = new File(cache.createPath(WEB2));
		file.createNewFile();
		cache.setPath(WEB2, file.getPath());
		cache.setCached(WEB2, true);
		// Registered under the shared cache name, so the service finds the copy when row 1 is
		// tapped.
		AudioCacheService.registerCache("audio_cache.dat", cache);
		try {
			tap(a, 1);
			assertTrue(svc().isPlaying());
			assertFalse(svc().isStreaming());
		} finally {
			// Unregistered again, so the later tap and later tests see no cached copy.
			AudioCacheService.registerCache("audio_cache.dat", null);
		}
		// Row 2 is the live stream; Host gives it an hour, so 5000 ms does not end it.
		tap(a, 2);
		run(5000);
		assertTrue(svc().isPlaying());
		assertTrue(svc().isStreaming());
		// A stream reports -1, which the screen shows as "0:00".
		assertEquals(-1, svc().getDuration());
		assertEquals("0:00", text(a, R.id.time_total));
	}

	// A screen ignores the broadcasts while the service plays another list.
	@Test
	public void screenIgnoresAnotherList() {
		Audio297080 a = Host.open(Audio297080.class);
		// The service now holds a list with id "other", not the screen's list.
		twoTracks("other");
		send("PLAY", 1);
		assertTrue(svc().isPlaying());
		assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
		assertEquals("0:00", text(a, R.id.time_total));
		// Next and previous then move only the screen's cursor, the row marked current.
		click(a, R.id.next);
		click(a, R.id.next);
		click(a, R.id.prev);
		// The service's index stays on the track sent with PLAY 1; the screen's buttons do not
		// move it.
		assertEquals(1, index());
		assertEquals(View.VISIBLE, status(a, 0).getVisibility());
		assertEquals(View.GONE, status(a, 1).getVisibility());
	}

	/**
	 * Status view of the row at that position in the recycler.
	 */
	private static View status(Activity a, int row) {
		return ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(row).findViewById(R.id.row_status);
	}

	// A track the player refuses stops playback and shows a readable error in the title line.
	@Test
	public void brokenTrackReportsError() {
		Audio297080 a = Host.open(Audio297080.class);
		// The player throws for WEB2's source, so preparing row 1 fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(WEB2), new IOException("refused"));
		Recorder r = new Recorder(a);
		tap(a, 1);
		assertEquals(AudioService.PlayerState.Stopped, svc().getState());
		assertEquals(Arrays.asList("Unable to play Second Web Song"), r.errors);
		assertEquals("Unable to play Second Web Song", text(a, R.id.track_title));
		// Only Stopped is broadcast, with no Preparing before it.
		assertEquals(Arrays.asList("Stopped"), r.states);
	}
}
