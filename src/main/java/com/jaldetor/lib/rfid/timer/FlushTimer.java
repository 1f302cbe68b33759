/*
 * Timer whose expiry or explicit cancel dispatches a message with what 1 to its Handler and then
 * stops the underlying Timer.
 */
package com.jaldetor.lib.rfid.timer;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jaldetor.lib.util.LogUtil;

final class FlushTimer extends TimerBase{

    private static final String TAG = "c";

    private static final boolean DEBUG = false;

    private static final int MSG_WHAT = 1;

    FlushTimer(Handler handler) {
        super(handler);

        LogUtil.log(Log.DEBUG, DEBUG, TAG, "FlushTimer");
    }

    @Override
    public void cancel() {
        Message msg = new Message();
        msg.what = MSG_WHAT;
        // dispatchMessage handles the message at once on the calling thread, which on expiry is
        // the Timer's own thread rather than the Handler's Looper.
        handler.dispatchMessage(msg);
        super.cancel();
    }

    @Override
    public void start(int interval) {
        super.start(interval);
    }

    @Override
    public void stop() {
        super.stop();
    }
}
