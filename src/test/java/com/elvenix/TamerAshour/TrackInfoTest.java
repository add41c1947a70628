/*
 * Drives the track-info feature of the audio screens from the row context menu, and checks the
 * info dialog it ends in. The data comes from the loopback HTTP server and from Robolectric's
 * metadata shadow. Helpers read the screen's private playlist by reflection, fake a menu pick
 * whose group is the action and whose item id is the row, and wait for the dialog that has a
 * title_text field. The tests cover live status pages, web and asset tags, failed and cancelled
 * fetches, and recreating the activity while a fetch or dialog is pending. They read fields such
 * as pendingTask, pendingItem, lastHtml and lastBadHtml directly.
 */
package com.elvenix.TamerAshour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import loopback.LoopbackServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info from the row menu (group 6), and track info across recreation. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/** The screen's own playlist item at a position (the object its menu acts on). */
	static AudioItem item(Activity a, int position) {
		try {
			// getDeclaredField finds only fields declared on the screen class itself, not
			// inherited ones; a missing field becomes an AssertionError.
			Field f = a.getClass().getDeclaredField("playlist");
			f.setAccessible(true);
			// The item returned is the screen's own object, so tests that change its uri change
			// what the screen fetches next.
			return ((Playlist) f.get(a)).getItem(position);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Picks a row's context-menu entry: the group is the action, the item id the position. */
	static void select(Activity a, int group, int position) {
		RoboMenuItem m = new RoboMenuItem(position);
		m.setGroupId(group);
		// Calls the handler directly, without opening a real context menu.
		a.onContextItemSelected(m);
	}

	/** Waits for dialog 2 (the info dialog, which has a title_text) to be showing. */
	static Dialog infoDialog() {
		Host.await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// The progress dialog has no title_text, so showing it does not end the wait.
			return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
		}, "dialog 2");
		return ShadowDialog.getLatestDialog();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static boolean shown(Dialog d, int id) {
		return d.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void liveStreamShowsSongAndServerStats() {
		Audio297070 a = Host.open(Audio297070.class);
		select(a, 6, 2);
		Dialog d = infoDialog();
		// Expected text: the item's own title, a blank line, then the song field of the status
		// line that the loopback server returns.
		assertEquals(item(a, 2).title + "\n\nLive Artist - Live Song", text(d, R.id.title_text));
		String stats = a.getString(R.string.metadata_status_online) + "\n"
				+ a.getString(R.string.metadata_current_listeners, 3, 2) + "\n"
				+ a.getString(R.string.metadata_peak_listeners, 10) + "\n"
				+ a.getString(R.string.metadata_max_listeners, 100) + "\n"
				+ a.getString(R.string.metadata_bitrate, 128);
		assertEquals(stats, text(d, R.id.shoutcast_text));
		assertFalse(shown(d, R.id.artist_text));
		// A successful fetch leaves lastHtml null; only a failed uri is kept there.
		assertNull(a.lastHtml);
	}

	@Test
	public void webFileShowsItsTags() {
		Audio297072 a = Host.open(Audio297072.class);
		select(a, 6, 2);
		Dialog d = infoDialog();
		assertEquals(item(a, 2).title, text(d, R.id.title_text));
		assertEquals("Tag Artist", text(d, R.id.artist_text));
		assertEquals("Tag Album", text(d, R.id.album_text));
		assertEquals("2001", text(d, R.id.year_text));
		assertEquals(item(a, 2).description, text(d, R.id.description_text));
		assertFalse(shown(d, R.id.shoutcast_text));
	}

	@Test
	public void assetShowsItsTags() throws IOException {
		Audio297070 a = Host.open(Audio297070.class);
		// The tag reader gets the asset as a file descriptor; key it by its offset in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// openFd works only for assets stored uncompressed in the package, and the offset key
		// matches only if the screen opens this same asset.
		AssetFileDescriptor afd = a.getAssets().openFd("Audio297070/track1.wav");
		DataSource asset = DataSource.toDataSource("asset@" + afd.getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		select(a, 6, 0);
		Dialog d = infoDialog();
		assertEquals(item(a, 0).title, text(d, R.id.title_text));
		assertEquals("Asset Artist", text(d, R.id.artist_text));
		assertEquals("1999", text(d, R.id.year_text));
		// No album tag is registered for the asset, so the album row is hidden.
		assertFalse(shown(d, R.id.album_text));
		assertFalse(shown(d, R.id.shoutcast_text));
	}

	/** -1 (an HTTP error) and -3 (a page without the data line) keep the uri; it is not fetched again. */
	@Test
	public void failedStatusPageIsRememberedAndNotFetchedAgain() {
		Audio297070 a = Host.open(Audio297070.class);
		AudioItem live = item(a, 2);
		// The loopback server answers 404 for any path it does not know, so the status page for
		// this uri fails with an HTTP error.
		live.uri = LoopbackServer.BASE + "/gone/live";
		select(a, 6, 2);
		Dialog d = infoDialog();
		assertEquals(live.title, text(d, R.id.title_text));
		assertFalse(shown(d, R.id.shoutcast_text));
		assertEquals(live.uri, a.lastHtml);
		d.dismiss();
		select(a, 6, 2);
		// The remembered uri is not fetched again, so no task is pending and the info dialog shows
		// the title alone.
		assertNull(a.pendingTask);
		assertEquals(live.title, text(infoDialog(), R.id.title_text));

		Audio297080 b = Host.open(Audio297080.class);
		AudioItem broken = item(b, 2);
		// The server's /broken/7.html page has no status line, the case that lands in lastBadHtml
		// rather than lastHtml.
		broken.uri = LoopbackServer.BASE + "/broken/live";
		select(b, 6, 2);
		assertEquals(broken.title, text(infoDialog(), R.id.title_text));
		assertEquals(broken.uri, b.lastBadHtml);
	}

	/** Cancelling the progress dialog (3) cancels the fetch; no info dialog follows. */
	@Test
	public void cancellingTheProgressCancelsTheFetch() throws IOException {
		Audio297070 a = Host.open(Audio297070.class);
		// Port 0 picks a free port. The socket accepts connections into its backlog but never
		// reads or answers, so the fetch hangs until the socket is closed.
		ServerSocket silent = new ServerSocket(0);
		item(a, 2).uri = "http://localhost:" + silent.getLocalPort() + "/live";
		select(a, 6, 2);
		// The task is captured before the cancel, since the field may change afterwards.
		ProgressBlinkTask task = a.pendingTask;
		ShadowDialog.getLatestDialog().cancel();
		// Running the main looper lets the cancel listener of dialog 3 run before the check.
		ShadowLooper.idleMainLooper();
		assertTrue(task.isCancelled());
		// Closing the socket releases the blocked fetch so that settle can finish; the info dialog
		// must never have been created.
		silent.close();
		Host.settle();
		assertNull(shadowOf(a).getDialogById(2));
	}

	@Test
	public void assetThatWillNotOpenShowsTheItem() {
		Audio297078 a = Host.open(Audio297078.class);
		AudioItem asset = item(a, 0);
		// No asset of this name exists, so the dialog falls back to the playlist item's own title
		// and description.
		asset.uri = "missing.wav";
		select(a, 6, 0);
		Dialog d = infoDialog();
		assertEquals(asset.title, text(d, R.id.title_text));
		assertEquals(asset.description, text(d, R.id.description_text));
		assertFalse(shown(d, R.id.artist_text));
	}

	/** A screen whose list loads from its file again restores an asset's pending fetch before the list is back. */
	@Test
	public void assetFetchRestoredBeforeTheListLoadsShowsTheItem() {
		for (Class<? extends Activity> screen : java.util.List.of(Audio297070.class, Audio297072.class)) {
			ActivityController<? extends Activity> c = Host.launch(screen, null);
			// The asset is read from the first instance; after recreation only its title is
			// compared, since the new screen has its own playlist.
			AudioItem asset = item(c.get(), 0);
			select(c.get(), 6, 0);
			c.recreate();
			Activity a = c.get();
			// Showing the progress dialog stands in for the framework redisplaying it, and that is
			// what restarts the restored fetch.
			a.showDialog(3);
			Host.await(() -> shadowOf(a).getDialogById(2) != null && shadowOf(a).getDialogById(2).isShowing(), "dialog 2");
			assertEquals(asset.title, text(shadowOf(a).getDialogById(2), R.id.title_text));
		}
	}

	@Test
	public void noPendingItemToastsAndDropsTheProgress() {
		Audio297072 a = Host.open(Audio297072.class);
		// With nothing pending, the progress dialog must be removed and a toast shown instead.
		a.showDialog(3);
		Host.settle();
		assertNull(shadowOf(a).getDialogById(3));
		assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * After recreation the framework shows the saved dialogs again; Robolectric's activity shadow
	 * keeps its own dialog table and does not, so the test shows them as the framework would.
	 */
	@Test
	public void recreationKeepsTheDialogAndRestartsAPendingFetch() throws IOException {
		ActivityController<Audio297070> c = Host.launch(Audio297070.class, null);
		select(c.get(), 6, 1);
		String title = text(infoDialog(), R.id.title_text);
		c.recreate();
		Host.settle();
		// This stands in for the framework redisplaying the saved info dialog; its owner must be
		// the new instance, not the destroyed one.
		c.get().showDialog(2);
		Dialog again = ShadowDialog.getLatestDialog();
		assertSame(c.get(), again.getOwnerActivity());
		assertEquals(title, text(again, R.id.title_text));
		((AlertDialog) again).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// A status page that does not answer keeps the fetch pending across the recreation.
		ServerSocket silent = new ServerSocket(0);
		AudioItem live = item(c.get(), 2);
		live.uri = "http://localhost:" + silent.getLocalPort() + "/live";
		select(c.get(), 6, 2);
		c.recreate();
		Audio297070 a = c.get();
		// The pending item, with the uri changed above, must survive the recreation.
		assertEquals(live.uri, a.pendingItem.uri);
		a.showDialog(3);
		// Redisplaying dialog 3 restarts the fetch for the restored item.
		assertNotNull(a.pendingTask);
		// Closing the silent socket makes the fetch fail, so the info dialog shows the title alone
		// and the uri is remembered in lastHtml.
		silent.close();
		Dialog d = infoDialog();
		assertSame(a, d.getOwnerActivity());
		assertEquals(live.title, text(d, R.id.title_text));
		assertEquals(live.uri, a.lastHtml);
	}
}
