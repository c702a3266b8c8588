package nl.ixrarix.apps;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms between start and stop. A second start while
 * running keeps the one tick that is already scheduled.
 */
public class BlinkTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public final void run() {
            if (!running) {
                return;
            }
            task.run();
            handler.postDelayed(this, 500L);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(tick, 500L);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
