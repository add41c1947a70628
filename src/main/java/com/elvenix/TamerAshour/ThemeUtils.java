/*
 * Reads one theme attribute at a time from a context's styled attributes, or wraps a context in
 * another theme so that later look-ups read that theme.
 */
package com.elvenix.TamerAshour;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Theme attribute look-ups for the screens' control colours.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that the theme attribute holds (0 when unset). */
    public static int getColorAttr(Context context, int attr) {
        // The look-up asks for a one-element array, so the value sits at index 0; recycle hands
        // the array back, and it must not be read afterwards.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource id that the theme attribute points to, 0 when unset. */
    public static int resolveThemeRes(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of the context's theme. */
    public static int primaryColorOf(Context context) {
        // textColorPrimary is often a colour state list; getColor then returns that list's default
        // colour.
        return getColorAttr(context, android.R.attr.textColorPrimary);
    }

    /** The dimmed variant of the colour: half its alpha. */
    public static int getInactiveColor(Context context, int color) {
        // Integer division: alpha 255 gives 127, so 0xFF336699 becomes 0x7F336699, and the colour
        // channels stay the same.
        return Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
    }
}
