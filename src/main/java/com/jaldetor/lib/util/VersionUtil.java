/*
 * Returns the SDK version name, first logging it together with the build date through LogUtil.
 */
package com.jaldetor.lib.util;

public final class VersionUtil {

    private static final String TAG = "VersionUtil";
    private static final boolean DEBUG = false;

    private static final String VERSION_NAME = "1.16.03R";
    private static final String VERSION_DATE = "2019.09.25";

    /**********************************************************************************************/

    public static String getVersion() {
        // DEBUG is false, so this log line is dropped and only the name reaches the caller.
        LogUtil.log(LogUtil.LV_I, DEBUG, TAG, "RFID SDK: " + VERSION_NAME + ", " + VERSION_DATE);
        return VERSION_NAME;
    }
}
