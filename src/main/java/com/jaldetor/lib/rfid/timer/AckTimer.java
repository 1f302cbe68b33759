/*
 * Timer that reports its expiry, or an explicit cancel, by dispatching a message with what 0 to
 * the Handler passed in, before ending the underlying Timer; start and stop only delegate to
 * TimerBase.
 */
package com.jaldetor.lib.rfid.timer;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jaldetor.lib.util.LogUtil;

final class AckTimer extends TimerBase {

    private static final String TAG = "a";

    private static final boolean DEBUG = false;

    AckTimer(Handler handler) {
        super(handler);

        LogUtil.log(Log.DEBUG, DEBUG, TAG, "AckTimer");
    }

    @Override
    public void cancel() {
        Message msg = new Message();
        msg.what = 0;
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
