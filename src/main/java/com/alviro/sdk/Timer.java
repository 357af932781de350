/*
 * Pausable one-shot countdown run on a Handler. start schedules the callback after the remaining
 * time, stop cancels it and keeps whatever time was left, and a later start resumes from there.
 * When the callback fires, the remaining time is reset to the full duration, so the next start
 * waits the whole period again.
 */
package com.alviro.sdk;

import android.os.Handler;
import android.util.Log;

class Timer implements Runnable {

    private long millisToWait;
    /**
     * Time left for the current countdown. It drops when the timer is stopped midway and is
     * restored to millisToWait after each run.
     */
    private long currentMillisToWait;

    private Runnable callback;

    private Handler handler;

    private boolean running;

    private long startTime;

    public Timer(long millisToWait, Runnable callback) {
        this.millisToWait = millisToWait;
        this.callback = callback;

        this.currentMillisToWait = millisToWait;

        // Bound to the Looper of the constructing thread; the delayed callback runs there.
        handler = new Handler();
    }

    public void start() {
        if (!running) {
            running = true;

            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Start. currentMillisToWait: " + currentMillisToWait);
            }

            // With no time left, the callback runs at once on the calling thread, before start
            // returns.
            if (currentMillisToWait == 0) {
                run();
            } else {
                startTime = System.currentTimeMillis();
                handler.postDelayed(this, currentMillisToWait);
            }
        }
    }

    public void stop() {
        if (running) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Stop.");
            }

            handler.removeCallbacks(this);

            // Example: with 5000 ms left and a stop 2000 ms after start, 3000 ms remain for the
            // next start. The result is clamped at 0.
            long diff = System.currentTimeMillis() - startTime;
            currentMillisToWait = Math.max(0, currentMillisToWait - diff);

            running = false;
        }
    }

    public void reset() {
        reset(millisToWait);
    }

    public void reset(long millisToWait) {
        // Refused while running, since the already scheduled post would not match the new time.
        if (!running) {
            this.currentMillisToWait = Math.max(0, millisToWait);
        } else {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, "Can't reset while running.");
            }
        }
    }

    @Override
    public void run() {
        running = false;
        currentMillisToWait = millisToWait;
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Finished.");
        }
        if (callback != null) {
            callback.run();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public long getMillisToWait() {
        return millisToWait;
    }

    /**
     * Changes only the full duration. The current countdown keeps its remaining time until it
     * fires or reset() is called.
     */
    public void setMillisToWait(long millisToWait) {
        this.millisToWait = millisToWait;
    }
}
