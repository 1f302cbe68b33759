/*
 * Channel implementation whose connect, availability and connection checks all succeed at once and
 * whose type is TYPE_SECOND. Each method logs its own name at level 3 before returning, and
 * disconnect does nothing beyond that.
 */
package com.jaldetor.lib.channel.motorola;

import com.jaldetor.lib.channel.Channel;
import com.jaldetor.lib.channel.ChannelType;
import com.jaldetor.lib.util.LogUtil;

import java.io.InputStream;
import java.io.OutputStream;

//
// Channel for Motorola
//

public class MotorolaChannel implements Channel {
    private static final String TAG = "CSIMotorola";
    /**
     * Passed as the debug flag to every log call in this class.
     */
    private static final boolean DEBUG = false;

    @Override
    public boolean connect() {
        LogUtil.log(3, DEBUG, TAG, "connect()");
        return true;
    }

    @Override
    public void disconnect() {
        LogUtil.log(3, DEBUG, TAG, "disconnect()");
    }

    @Override
    public boolean isAvailable() {
        LogUtil.log(3, DEBUG, TAG, "isAvailable()");
        return true;
    }

    @Override
    public boolean isConnected() {
        LogUtil.log(3, DEBUG, TAG, "isConnected()");
        return true;
    }

    @Override
    public int getType() {
        LogUtil.log(3, DEBUG, TAG, "getType()");
        return ChannelType.TYPE_SECOND;
    }

    @Override
    public InputStream getInputStream() {
        LogUtil.log(3, DEBUG, TAG, "getInputStream()");
        return null;
    }

    @Override
    public OutputStream getOutputStream() {
        LogUtil.log(3, DEBUG, TAG, "getOutputStream()");
        return null;
    }

}
