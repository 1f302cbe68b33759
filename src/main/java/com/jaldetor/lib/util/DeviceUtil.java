/*
 * Reports whether Build.MODEL contains any listed model string anywhere in it, so a model name
 * with "811" in the middle counts.
 */
package com.jaldetor.lib.util;

import android.os.Build;

public class DeviceUtil {

    private static final String TAG = "DeviceUtil";
    private static final boolean DEBUG = false;

    private static final String SUPPORTED_MODELS[] = {"711", "811"};

    /**********************************************************************************************/

    public static boolean supported() {
        for(String supported : SUPPORTED_MODELS) {
            if (Build.MODEL.contains(supported)) {
                return true;
            }
        }

        return false;
    }
}
