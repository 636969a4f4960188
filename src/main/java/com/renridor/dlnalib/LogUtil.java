package com.renridor.dlnalib;

import android.util.Log;

/**
 * Log calls of the DLNA classes, handed on to android.util.Log.
 */
public class LogUtil {

    /**
     * Each method passes tag and message unchanged to the Log call of the same level.
     */
    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
