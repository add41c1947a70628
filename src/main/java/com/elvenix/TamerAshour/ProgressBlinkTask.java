package com.elvenix.TamerAshour;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks, so a screen keeps whichever one runs in a single field
 * and can cancel it when dialog 3 is cancelled or the screen is destroyed. The tasks differ only in
 * what they are executed with.
 */
public abstract class ProgressBlinkTask<P> extends AsyncTask<P, Void, Object> {
}
