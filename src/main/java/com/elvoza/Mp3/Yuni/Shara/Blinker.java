/*
 * Repeats a runnable on the main looper: start schedules the first run one interval later, each
 * run schedules the next, and stop removes whichever run is pending.
 */
package com.elvoza.Mp3.Yuni.Shara;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second between start and stop.
 */
final class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;

    Blinker(final Runnable runnable) {
        blink = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // The repost happens after runnable returns, so the gap is one interval measured
                // from the end of each run.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        // A second start does not run two loops.
        handler.removeCallbacks(blink);
        handler.postDelayed(blink, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(blink);
    }
}
