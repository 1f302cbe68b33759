/*
 * Central logger. log() does nothing unless its verbose argument is true. When it is, errors and
 * warnings go to the Android log, and, when file logging is enabled, every level is also appended
 * to a file on external storage, tagged with its letter. Each file write opens the file, appends
 * one timestamped line and closes it.
 */
package com.jaldetor.lib.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

public final class LogUtil {

    /**
     * Levels 0..3 pick the system log call and the letter used in file lines. Any other value is
     * written to the file with an empty letter.
     */
    public static final int LV_E = 0;
    public static final int LV_W = 1;
    public static final int LV_I = 2;
    public static final int LV_D = 3;

    private static final String TAG = "LogUtil";

    private static final boolean DEBUG = false;
    private static final boolean VERBOSE = false;

    private static final boolean ENABLED = true;

    /**
     * Appended directly onto the external storage path string, so it needs a leading "/".
     */
    private static String logPath = "/sdcard/jaldetor/log";
    private static String logFileName = "/sdk_log.txt";

    private static boolean fileLogEnabled = false;

    /**********************************************************************************************/

    private static void writeToFile(String msg) {
        PrintWriter out;
        try {
            String str = Environment.getExternalStorageDirectory().getPath();
            File path = new File(str + logPath);
            if (!path.exists()) {
                path.mkdirs();
            }

            File file = new File(path, logFileName);

            out = new PrintWriter(new BufferedWriter(
                    new FileWriter(file, true),
                    8192));

            // Each line starts with Date.toString() in the default time zone.
            out.println((new Date()).toString() + " : " + msg);
            out.flush();
            out.close();
        } catch (Exception e) {
            // DEBUG is false here, so this call returns at once, and a failing write can't recurse
            // back into writeToFile.
            log(LogUtil.LV_E,  DEBUG, TAG, "Exception = " + e.toString());
        }
    }

    /**********************************************************************************************/

    public static void enableFileLog(boolean enable) {
        // Off by default. It only affects calls whose verbose flag is true.
        fileLogEnabled = enable;
    }

    public static void log(int type, boolean verbose, String tag, String msg) {
        if (ENABLED) {
            // Callers pass their own DEBUG flag here, so a false flag silences both the system log
            // and the file.
            if (verbose) {
                // Only errors and warnings go to the system log
                switch (type) {
                    case LV_E:
                        Log.e(tag, msg);
                        break;
                    case LV_W:
                        Log.w(tag, msg);
                        break;
                }

                if (fileLogEnabled) {
                    String tt;
                    switch(type) {
                        case LV_E: {
                            tt = "" + "E";
                            break;
                        }
                        case LV_W: {
                            tt = "" + "W";
                            break;
                        }
                        case LV_I: {
                            tt = "" + "I";
                            break;
                        }
                        case LV_D: {
                            tt = "" + "D";
                            break;
                        }
                        default:
                            tt = "";
                    }

                    writeToFile("[" + tag + "][" + tt + "] " + msg);
                }
            }
        }
    }

    public static void setLogFileName(String name) {
        LogUtil.logFileName = name;
    }

    public static void setLogPath(String path) {
        LogUtil.logPath = path;
    }
}
