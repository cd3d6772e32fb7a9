package com.example.util;

import android.util.Log;

public class LogUtils {

    private static boolean mShowLog = true;

    private static String LOG_TAG = "XFMoney";

    /**
     * setting if need to show the log output
     * @param showLog
     */
    public static void showLog(boolean showLog) {
        // The flag is static, so this switches logging for every later log() call in the process.
        mShowLog = showLog;
    }

    /**
     * To print log information
     * @param log string
     */
    public static void log(String log) {
        if (mShowLog) {
            // All output is written at error level under the one tag.
            Log.e(LOG_TAG, log);
        }
    }
}
