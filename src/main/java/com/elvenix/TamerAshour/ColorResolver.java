/*
 * Gives the app name: the first resolve returns its string resource id, and the second turns a
 * resource id into text.
 */
package com.elvenix.TamerAshour;

import android.content.Context;

/**
 * The app-name helper (despite its name).
 */
public class ColorResolver {

    /** The string resource id of the app name. */
    public static int resolve(Context context) {
        return R.string.app_name;
    }

    /** The app name. */
    public static String resolve(Context context, int resId) {
        return context.getString(resId);
    }
}
