/*
 * Opens each of the four audio screens through Host as the launcher would, and checks what a
 * screen shows before anything plays: the toolbar title and menu, the first track row, the idle
 * player controls and the volume stream. All four tests share one helper. Each passes its screen
 * class, its title string, its track-title array and whether a refresh item is expected.
 */
package com.elvenix.TamerAshour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each screen opens from its launcher entry with its title, its track rows, its idle
 * controls, its menu (refresh only for a list that the manager expands) and the volume keys on music.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private static void opens(Class<? extends Activity> cls, int title, int titles, boolean expandable) {
		Activity a = Host.open(cls);
		Toolbar toolbar = a.findViewById(R.id.toolbar);
		assertEquals(a.getString(title), toolbar.getTitle().toString());
		// The refresh item must be present exactly when expandable is true, so a screen passed
		// false fails if its menu has refresh at all.
		assertEquals(expandable, toolbar.getMenu().findItem(R.id.refresh) != null);
		assertTrue(toolbar.getMenu().findItem(R.id.share).isVisible());
		RecyclerView list = a.findViewById(R.id.recycler);
		String[] names = a.getResources().getStringArray(titles);
		// Rows must already be laid out when Host.open returns, or this fails before the title
		// check.
		assertTrue(list.getChildCount() > 0);
		// Only the first laid-out row is compared, against element 0 of the screen's own title
		// array.
		assertEquals(names[0], ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
		// With no track loaded the seek bar stays disabled, the title reads no_track and the total
		// time reads 0:00.
		assertFalse(a.findViewById(R.id.seekbar).isEnabled());
		assertEquals(AudioManager.STREAM_MUSIC, a.getVolumeControlStream());
		assertEquals(a.getString(R.string.no_track), ((TextView) a.findViewById(R.id.track_title)).getText().toString());
		assertEquals("0:00", ((TextView) a.findViewById(R.id.time_total)).getText().toString());
	}

	@Test
	public void audio297070Opens() {
		opens(Audio297070.class, R.string.Audio297070_activity_title, R.array.Audio297070_track_titles, true);
	}

	@Test
	public void audio297072Opens() {
		opens(Audio297072.class, R.string.Audio297072_activity_title, R.array.Audio297072_track_titles, true);
	}

	@Test
	public void audio297078Opens() {
		opens(Audio297078.class, R.string.Audio297078_activity_title, R.array.Audio297078_track_titles, false);
	}

	@Test
	public void audio297080Opens() {
		opens(Audio297080.class, R.string.Audio297080_activity_title, R.array.Audio297080_track_titles, false);
	}
}
