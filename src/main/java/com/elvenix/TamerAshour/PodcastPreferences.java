/*
 * Answers player settings for a screen; the stream type is fixed, whatever context is passed.
 */
package com.elvenix.TamerAshour;

import android.content.Context;

/**
 * Player preferences that the screens read in onStart.
 */
public class PodcastPreferences {

    /** No setting chooses another type, so it is always STREAM. */
    public static StreamType getStreamType(Context context) {
        return StreamType.STREAM;
    }
}
