/*
 * A tick runs the runnable and reposts itself while the running flag holds; stop() clears the flag
 * and drops the pending tick.
 */
package com.almedor.mer_owolk;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable about twice a second on the main thread, from start() until stop().
 */
public class BlinkHelper {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkHelper(Runnable runnable) {
        this.runnable = runnable;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first run comes one interval after start(), not at once; a second start() while
            // running posts nothing more.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
