/*
 * Checks the shared screen shell under Robolectric: how the music controls are coloured from a
 * toolbar swatch and tint, Up navigation from the child screens to Audio297070, and how
 * AspectRatioImageView measures itself. The tint helper compares exact colour filters and text
 * colours, so any change in blend mode, or in dimming through ThemeUtils, shows up here. The
 * aspect test builds the view from a synthetic attribute set and a 600 by 400 drawable. It
 * measures the view once while unattached and again after nesting it under a view that carries the
 * toolbar id.
 */
package com.elvenix.TamerAshour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The screen shell: theming from the toolbar swatch, Up, AspectRatioImageView (opening each screen is ScreenTest's). */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	/**
	 * Opaque colours distinct from the theme's white, so a colour that was set can be told apart
	 * from the default.
	 */
	private static final int SWATCH = 0xFF336699;
	private static final int TINT = 0xFF884422;

	private static void assertTint(Activity a, int color) {
		// The four transport buttons must each carry an SRC_IN filter of exactly this colour,
		// compared by assertEquals on the filter objects.
		PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
			assertEquals(filter, ((ImageView) a.findViewById(id)).getColorFilter());
		}
		// The shuffle and repeat indicators take the dimmed variant of the tint.
		int inactive = ThemeUtils.getInactiveColor(a, color);
		// Only the lower alpha is asserted here; the exact dimmed value is taken from ThemeUtils
		// itself, so the test follows any change there.
		assertTrue(Color.alpha(inactive) < Color.alpha(color));
		PorterDuffColorFilter dimmed = new PorterDuffColorFilter(inactive, PorterDuff.Mode.SRC_IN);
		assertEquals(dimmed, ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(dimmed, ((ImageView) a.findViewById(R.id.indicator_repeat)).getColorFilter());
		assertEquals(color, ((TextView) a.findViewById(R.id.track_title)).getCurrentTextColor());
		assertEquals(color, ((TextView) a.findViewById(R.id.time_current)).getCurrentTextColor());
	}

	private static int background(Activity a) {
		// The cast requires the controls' background to be a plain ColorDrawable; any other
		// drawable ends the test with a ClassCastException rather than a failed assertion.
		return ((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor();
	}

	// As the base starts it, the toolbar's colour becomes the swatch, and the tint -1
	// becomes the primary colour of the toolbar_theme theme (white).
	@Test
	public void opensThemedFromToolbar() {
		Audio297070 a = Host.open(Audio297070.class);
		assertEquals(a.getResources().getColor(R.color.primary), background(a));
		assertTint(a, 0xFFFFFFFF);
	}

	// For each screen, a swatch colours the controls and the tint the buttons and labels;
	// -1 keeps the background and takes the tint from toolbar_theme again.
	@Test
	public void swatchAndTintColourTheControls() {
		// Each pass opens a fresh instance, and the class name on the first assertion names the
		// screen that failed.
		for (Class<? extends AndromoActivity> cls : new Class[] {Audio297070.class, Audio297072.class, Audio297078.class, Audio297080.class}) {
			AndromoActivity a = Host.open(cls);
			a.onToolbarSwatchReady(SWATCH, TINT);
			assertEquals(cls.getSimpleName(), SWATCH, background(a));
			assertTint(a, TINT);
			a.onToolbarSwatchReady(-1, -1);
			// The background stays SWATCH from the call before, so a swatch of -1 leaves the
			// colour as it is rather than painting it.
			assertEquals(SWATCH, background(a));
			assertTint(a, 0xFFFFFFFF);
		}
	}

	// Up on the child screens goes to Audio297070 and finishes; the parent shows no Up.
	@Test
	public void upLeadsToTheParentScreen() {
		for (Class<? extends AppCompatActivity> cls : new Class[] {Audio297072.class, Audio297078.class, Audio297080.class}) {
			AppCompatActivity a = Host.open(cls);
			// Each child screen must set DISPLAY_HOME_AS_UP in its action bar options.
			assertTrue(cls.getSimpleName(), (a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
			ShadowActivity shadow = shadowOf(a);
			// clickMenuItem reports whether the activity handled the home item.
			assertTrue(shadow.clickMenuItem(android.R.id.home));
			Intent up = shadow.getNextStartedActivity();
			assertEquals(Audio297070.class.getName(), up.getComponent().getClassName());
			// FLAG_ACTIVITY_CLEAR_TOP lets Android bring an existing parent to the top, clearing
			// the screens above it, instead of stacking a new one.
			assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			assertTrue(a.isFinishing());
		}
		Audio297070 parent = Host.open(Audio297070.class);
		assertEquals(0, parent.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		// The parent reports no reachable parent, so pressing home there must start nothing and
		// must not finish the screen.
		assertFalse(parent.isParentReachable());
		shadowOf(parent).clickMenuItem(android.R.id.home);
		assertNull(shadowOf(parent).getNextStartedActivity());
		assertFalse(parent.isFinishing());
	}

	private static AspectRatioImageView image(String mode) {
		Activity a = Robolectric.setupActivity(Activity.class);
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMode, mode)
				.addAttribute(R.attr.heightRatio, "0.25")
				.addAttribute(R.attr.referenceView, "@id/toolbar")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build();
		AspectRatioImageView view = new AspectRatioImageView(a, attrs);
		ShapeDrawable d = new ShapeDrawable();
		d.setIntrinsicWidth(600);
		d.setIntrinsicHeight(400);
		view.setImageDrawable(d);
		return view;
	}

	/**
	 * width and height are measure specs; w and h are the expected measured size.
	 */
	private static void measure(AspectRatioImageView view, int width, int height, int w, int h) {
		view.measure(width, height);
		assertEquals(w, view.getMeasuredWidth());
		assertEquals(h, view.getMeasuredHeight());
	}

	// The four styleable attributes keep the drawable's aspect and cap it by
	// the reference ancestor's size times the ratios (800 x 0.5 wide, 800 x 0.25 high).
	@Test
	public void aspectRatioImageViewKeepsAspectWithinTheAncestor() {
		int atMost = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
		AspectRatioImageView both = image("3");
		// With no ancestor carrying the toolbar id there is no cap, so mode 3 under AT_MOST 1000
		// both ways gives width 1000 and height 1000 × 400 / 600 = 666.7, rounded to 667.
		measure(both, atMost, atMost, 1000, 667);
		FrameLayout ancestor = new FrameLayout(both.getContext());
		ancestor.setId(R.id.toolbar);
		// The ancestor is never measured or laid out, so the 800 it contributes can only come from
		// these layout params.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(800, 800));
		FrameLayout parent = new FrameLayout(both.getContext());
		// The extra FrameLayout between them means the reference view is found above the direct
		// parent.
		ancestor.addView(parent);
		parent.addView(both);
		// The caps are now 800 × 0.5 = 400 wide and 800 × 0.25 = 200 high. The height cap binds,
		// and 200 high keeps 3:2 at 300 wide.
		measure(both, atMost, atMost, 300, 200);
		AspectRatioImageView heightFollows = image("1");
		// Mode 1 takes the exact width of 300, and the height follows as 300 × 400 / 600 = 200;
		// this view is unattached, so no cap applies.
		measure(heightFollows, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), atMost, 300, 200);
		AspectRatioImageView widthFollows = image("2");
		// Mode 2 takes the exact height of 100, and the width follows as 100 × 600 / 400 = 150.
		measure(widthFollows, atMost, MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), 150, 100);
	}
}
