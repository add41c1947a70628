package com.elvenix.TamerAshour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each screen opens from its launcher entry with its title, its track rows and its controls. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private static void opens(Class<? extends Activity> cls, int title, int titles) {
		Activity a = Host.open(cls);
		assertEquals(a.getString(title), ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
		RecyclerView list = a.findViewById(R.id.recycler);
		String[] names = a.getResources().getStringArray(titles);
		assertTrue(list.getChildCount() > 0);
		assertEquals(names[0], ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
		for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.indicator_shuffle, R.id.indicator_repeat}) {
			assertNotNull(a.findViewById(id));
		}
		assertEquals(a.getString(R.string.no_track), ((TextView) a.findViewById(R.id.track_title)).getText().toString());
		assertEquals("0:00", ((TextView) a.findViewById(R.id.time_total)).getText().toString());
	}

	@Test
	public void audio297070Opens() {
		opens(Audio297070.class, R.string.Audio297070_activity_title, R.array.Audio297070_track_titles);
	}

	@Test
	public void audio297072Opens() {
		opens(Audio297072.class, R.string.Audio297072_activity_title, R.array.Audio297072_track_titles);
	}

	@Test
	public void audio297078Opens() {
		opens(Audio297078.class, R.string.Audio297078_activity_title, R.array.Audio297078_track_titles);
	}

	@Test
	public void audio297080Opens() {
		opens(Audio297080.class, R.string.Audio297080_activity_title, R.array.Audio297080_track_titles);
	}
}
