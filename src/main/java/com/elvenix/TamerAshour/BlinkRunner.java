/*
 * Repeats a task on the main thread at a fixed half-second period: start posts a self-rescheduling
 * tick, each tick runs the task and posts itself again while running is true, and stop clears the
 * flag and removes the pending tick so nothing runs after it.
 */
package com.elvenix.TamerAshour;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(). The screens use
 * it to blink the current time while playback is paused.
 */
public class BlinkRunner {

    private static final long PERIOD_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    /**
     * The first task run comes one period after start, not at once.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        }
    };

    public BlinkRunner(Runnable task) {
        this.task = task;
    }

    /**
     * A second start while running changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MILLIS);
        }
    }

    /**
     * The task's last effect stays; the caller restores what it changed.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
