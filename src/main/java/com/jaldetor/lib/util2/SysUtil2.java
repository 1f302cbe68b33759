/*
 * Helpers for app name and version lookups, current-time formatting, sleeps, and one process-wide
 * wake lock. The wake lock lives in a static field. Acquire creates and takes a lock only when
 * none is held, and release frees it and clears the field, so calls should come in pairs. A second
 * acquire, even with another tag, is only logged.
 */
package com.jaldetor.lib.util2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.jaldetor.lib.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SysUtil2 {
    private static final String TAG = "SysUtil";

    private static final boolean DEBUG = false;

    private static PowerManager.WakeLock wakeLock = null;

    @Deprecated
    public static String getAppName2(Context context){
        String appName = "";
        String packageName = context.getPackageName();

        try {
            PackageManager pm = context.getPackageManager();
            // If the package is not found, the empty string is returned.
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 8192);
            appName = (String)pm.getApplicationLabel(ai);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.log(1, DEBUG, TAG, "getAppName() - failed to get application name");
        }

        LogUtil.log(3, DEBUG, TAG, "getAppName() - {" + appName + "}");

        return (appName);
    }

    public static String formatNow(String format) {
        long now = System.currentTimeMillis();
        Date date = new Date(now);

        // A new formatter is built on each call, so no `SimpleDateFormat` instance is shared
        // between threads. It uses the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        return sdf.format(date);
    }

    public static String now() {
        // Gives a 24-hour timestamp, seconds included.
        return formatNow("yyyy-MM-dd HH:mm:ss");
    }

    public static void delay2(long time) {
        LogUtil.log(3, DEBUG, TAG, "delay(): time=" + time);
        // Zero or negative times return at once. An interrupt ends the wait early and is only
        // logged.
        if(time > 0) {
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
                LogUtil.log(3, DEBUG, TAG, e.toString());
            }
        }
    }

    @Deprecated
    public static void acquireWakeLock(Context context, String tag){
        if (wakeLock != null) {
            LogUtil.log(1, DEBUG,  TAG, "wakeLock([" + tag + "]) - Already exist wake lock");
        } else {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Keeps the screen and the CPU on until `releaseWakeLock` is called.
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, tag);
            wakeLock.acquire();

            LogUtil.log(3, DEBUG, TAG, "wakeLock([" + tag + "])");
        }
    }

    @Deprecated
    public static String getVersion2(Context context){
        String version = "";
        String packageName = context.getPackageName();

        try {
            PackageManager pm = context.getPackageManager();
            // If the package is not found, the empty string is returned; `versionName` itself may
            // also be null.
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.log(1, DEBUG, TAG, "getVersion() - failed to get package version");
        }

        LogUtil.log(3, DEBUG, TAG, "getVersion() - {" + version + "}");

        return (version);
    }

    @Deprecated
    public static void releaseWakeLock() {
        if(wakeLock == null) {
            return ;
        }
        wakeLock.release();
        wakeLock = null;

        LogUtil.log(3, DEBUG, TAG, "wakeUnlock()");
    }

    public static void sleep2(long timeMillis) {
        LogUtil.log(3, DEBUG, TAG, "sleep(): time=" + timeMillis);
        try {
            // Unlike `delay2`, a negative time reaches `Thread.sleep`, which throws
            // `IllegalArgumentException`.
            Thread.sleep(timeMillis);
        } catch (InterruptedException e) {
            LogUtil.log(3, DEBUG, TAG, "failed to thread sleep!");
        }
    }
}
