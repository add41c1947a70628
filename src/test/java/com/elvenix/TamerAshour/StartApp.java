/*
 * Runs as a JUnit test but serves as a start command: it opens one named screen, or all four,
 * through Host. For each screen it prints the toolbar title, every laid-out track row and the
 * visible texts of the music controls. It then draws the window's decor view into a bitmap and
 * saves it as a PNG under target/. NATIVE graphics mode makes Robolectric render real pixels, so
 * the picture is not blank.
 */
package com.elvenix.TamerAshour;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -q test -Dtest=StartApp -Dscreen=Audio297072` opens the named screen (each
 * launcher entry in turn when none is named) as the launcher does, prints its visible texts and
 * writes a PNG of its window to target/. Robolectric is the host (see Host).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		String named = System.getProperty("screen", "");
		List<String> screens = new ArrayList<>();
		// A value that begins with $ is treated the same as no value, so every screen is shown.
		if (named.isEmpty() || named.startsWith("$")) {
			for (String s : new String[] {"Audio297070", "Audio297072", "Audio297078", "Audio297080"}) {
				screens.add(s);
			}
		} else {
			screens.add(named);
		}
		for (String name : screens) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName("com.elvenix.TamerAshour." + name);
			Activity activity = Host.open(cls);
			View root = activity.getWindow().getDecorView();
			System.out.println("== " + name);
			System.out.println("title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
			RecyclerView list = activity.findViewById(R.id.recycler);
			for (int i = 0; i < list.getChildCount(); i++) {
				System.out.println("row: " + texts(list.getChildAt(i)));
			}
			System.out.println("controls: " + texts(activity.findViewById(R.id.music_controls)));
			// createBitmap rejects a zero width or height, so this relies on the decor view having
			// been laid out by the time Host.open returns.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			String file = "target/" + name + ".png";
			// The target directory must already exist, as it does in a Maven build; PNG is
			// lossless, so the quality value 100 has no effect.
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + file);
		}
	}

	/**
	 * Walks the tree depth first. A TextView gives its own text, even when empty. A group joins
	 * the non-empty texts of its visible children with " | ", and skips children that are
	 * INVISIBLE or GONE. The starting view's own visibility is never checked.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder b = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) view;
			for (int i = 0; i < g.getChildCount(); i++) {
				if (g.getChildAt(i).getVisibility() == View.VISIBLE) {
					String t = texts(g.getChildAt(i));
					if (!t.isEmpty()) {
						b.append(b.length() > 0 ? " | " : "").append(t);
					}
				}
			}
		}
		return b.toString();
	}
}
