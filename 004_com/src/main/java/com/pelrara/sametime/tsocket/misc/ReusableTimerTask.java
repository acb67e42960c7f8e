/*
 * Runs the subclass's run once after a delay on a Timer. It can be rescheduled any number of
 * times, because each start cancels the pending task and schedules a fresh TimerTask. The run
 * happens while holding this object's lock, so start, stop and run exclude each other.
 */
package com.pelrara.sametime.tsocket.misc;

import java.util.Timer;
import java.util.TimerTask;

public abstract class ReusableTimerTask implements Runnable {

    private Timer timer = null;
    private TimerTask task = null;
    /**
     * The delay in milliseconds used by the no-argument start.
     */
    private long timeout = 0;

    public ReusableTimerTask() {
        // Creates its own Timer on a daemon thread, so it does not keep the JVM alive.
        this(new Timer(true));
    }

    public ReusableTimerTask(Timer timer) {
        this(timer, 0);
    }

    public ReusableTimerTask(Timer timer, long timeout) {
        this.timer = timer;
        this.timeout = timeout;
    }

    public synchronized void start() {
        start(timeout);
    }

    public synchronized void start(long timeout) {
        // Cancelling first leaves at most one pending task.
        stop();

        task = new TimerTask() {
            public void run() {
                synchronized (ReusableTimerTask.this) {
                    // A TimerTask that throws ends its Timer's thread, which would stop every
                    // other task sharing that Timer.
                    try{
                        ReusableTimerTask.this.run();
                    } catch (Throwable th) {
                        //ignoring to keep timer tics alive
                    }
                }
            }
        };

        // A one-shot schedule; Timer.schedule throws if the Timer is cancelled or the delay is
        // negative.
        timer.schedule(task, timeout);
    }

    public synchronized boolean stop() {
        boolean result = false;
        if (task != null) {
            // cancel returns true only if it stopped a run that was still pending.
            result = task.cancel();
            task = null;
        }
        return result;
    }

    public abstract void run();

}
