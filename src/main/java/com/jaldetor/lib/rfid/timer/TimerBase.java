/*
 * One-shot timer built on java.util.Timer: start schedules a task that calls cancel() after
 * interval milliseconds. stop and cancel end the Timer alike, but subclasses override only cancel
 * to notify a Handler, so stop stays silent.
 */
package com.jaldetor.lib.rfid.timer;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class TimerBase implements TimerListener {

    private Timer timer;
    private TimerTask task;
    private int interval;

    protected Handler handler;

    TimerBase(Handler handler) {
        this.handler = handler;
    }

    @Override
    public synchronized void start(int interval) {
        this.interval = interval;

        // Ends any earlier Timer so that only the newest schedule can fire.
        stop();

        task = new TimerTask() {
            @Override
            public void run() {
                // Expiry handling of the enclosing timer, not TimerTask.cancel()
                synchronized (TimerBase.this) {
                    // A run already under way when start replaced task sees a different task and
                    // does nothing.
                    if (task == this) {
                        TimerBase.this.cancel();
                    }
                }
            }
        };

        timer = new Timer();
        timer.schedule(task, this.interval);
    }

    @Override
    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public synchronized void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
