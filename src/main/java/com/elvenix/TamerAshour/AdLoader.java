package com.elvenix.TamerAshour;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the outside ad network: it loads nothing and leaves the ad container untouched.
 */
public class AdLoader {

    /** The container may be null. */
    public static void load(Activity activity, LinearLayout container) {
    }

    /** Called when a screen restarts. */
    public static void resume() {
    }
}
