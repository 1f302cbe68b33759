/*
 * Static helpers for thread sleeps, formatted timestamps, the app's label and version from
 * PackageManager, and one process-wide wake lock. The lock is held in a static field between
 * wakeLock and wakeUnlock.
 */
package com.jaldetor.lib.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class SysUtil {

    private static final String TAG = "SysUtil";
    private static final boolean DEBUG = false;

    private static PowerManager.WakeLock wakeLock = null;

    /**********************************************************************************************/

    public static void delay(long time) {
        LogUtil.log(LogUtil.LV_E, DEBUG, TAG, "delay(): time=" + time);
        // Zero or negative delays skip the sleep. An interrupt ends the wait early and is only
        // logged, which leaves the thread's interrupt flag cleared.
        if (time > 0) {
            try{
                Thread.sleep(time);
            } catch (InterruptedException e) {
                LogUtil.log(LogUtil.LV_E, DEBUG, TAG, e.toString());
            }
        }
    }

    @Deprecated
    public static String getAppName(Context context) {
        String appName;
        String pkg = context.getPackageName();

        try {
            PackageManager pm = context.getPackageManager();
            // A missing package yields an empty name instead of an exception.
            ApplicationInfo ai = pm.getApplicationInfo(pkg, PackageManager.GET_UNINSTALLED_PACKAGES);
            appName = (String) pm.getApplicationLabel(ai);
        } catch (PackageManager.NameNotFoundException e) {
            appName = "";
            LogUtil.log(LogUtil.LV_E, DEBUG, TAG, "getAppName() - failed to get application name");
        }

        LogUtil.log(LogUtil.LV_I, DEBUG, TAG, "getAppName() - {" + appName + "}");

        return appName;
    }

    public static String getCurrentDateTime() {
        return getCurrentDateTime("yyyy-MM-dd HH:mm:ss");
    }

    public static String getCurrentDateTime(String format) {
        final long now = System.currentTimeMillis();
        final Date date = new Date(now);
        // Creates a new formatter on each call. Locale.US keeps digits and names from following
        // the device locale, and the default pattern uses a 24-hour clock.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);

        return simpleDateFormat.format(date);
    }

    @Deprecated
    public static String getVersion(Context context) {
        String version;
        String pkg = context.getPackageName();

        try {
            // Returns the versionName, or an empty string if the package lookup fails.
            PackageInfo pi = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_META_DATA);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
            LogUtil.log(LogUtil.LV_E, DEBUG, TAG, "getVersion() - failed to get package version");
        }

        LogUtil.log(LogUtil.LV_I, DEBUG, TAG, "getVersion() - {" + version + "}");

        return version;
    }

    public static void sleep(long time) {
        LogUtil.log(LogUtil.LV_E, DEBUG, TAG, "sleep(): time=" + time);
        // Unlike delay, this does not check the time, so a negative value makes Thread.sleep throw
        // IllegalArgumentException.
        try{
            Thread.sleep(time);
        } catch (InterruptedException e) {
            LogUtil.log(LogUtil.LV_E, DEBUG, TAG, "failed to thread sleep!");
        }
    }

    @Deprecated
    public static void wakeLock(Context context, String tag) {
        // Only one lock exists at a time. A second call is ignored, even with a different tag.
        if (wakeLock != null) {
            LogUtil.log(LogUtil.LV_E, DEBUG, TAG, "wakeLock([" + tag + "]) - Already exist wake lock");
            return;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and CPU on. acquire() has no timeout, so the lock is
        // held until wakeUnlock.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, tag);
        wakeLock.acquire();

        LogUtil.log(LogUtil.LV_I, DEBUG, TAG, "wakeLock([" + tag + "])");
    }

    @Deprecated
    public static void wakeUnlock() {
        if (wakeLock == null) {
            return;
        }

        wakeLock.release();
        // Clearing the field lets a later wakeLock call acquire a new lock.
        wakeLock = null;

        LogUtil.log(LogUtil.LV_I, DEBUG, TAG, "wakeUnlock()");
    }
}
