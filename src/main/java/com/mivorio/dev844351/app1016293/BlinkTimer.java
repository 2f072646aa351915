/*
 * Blinks a label by calling a tick every 500 ms on the main thread. After each tick the repeater
 * posts itself again, and that chain goes on until stop removes it.
 */
package com.mivorio.dev844351.app1016293;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second from start until stop, for a label that blinks.
 */
public class BlinkTimer {

    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeater = new Runnable() {
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * The first tick comes one interval after start. Starting again restarts the interval.
     */
    public void start() {
        // Removing the pending repeater first keeps a single chain running, however often start is
        // called.
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
