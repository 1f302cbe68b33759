/*
 * Timer that, on expiry or an explicit cancel, dispatches a message with what 2 to its Handler and
 * then ends the underlying Timer. The what values 0, 1 and 2 of the three TimerBase subclasses
 * keep them apart on one Handler.
 */
package com.jaldetor.lib.rfid.timer;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jaldetor.lib.util.LogUtil;

final class BatteryTimer extends TimerBase {

    private static final String TAG = "b";

    private static final boolean DEBUG = false;

    private static final int MSG_WHAT = 2;

    BatteryTimer(Handler handler) {
        super(handler);

        LogUtil.log(Log.DEBUG, DEBUG, TAG, "BatteryTimer");
    }

    @Override
    public void cancel() {
        Message msg = new Message();
        msg.what = MSG_WHAT;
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
