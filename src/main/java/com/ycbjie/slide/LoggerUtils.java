/*
 * A static logging switch: i and d write to Logcat under the tag "LoggerUtils" only after
 * setIsLog(true), because isLog starts as false.
 */
package com.ycbjie.slide;

import android.util.Log;

public class LoggerUtils {

    private static boolean isLog;

    public static void setIsLog(boolean isLog) {
        LoggerUtils.isLog = isLog;
    }


    public static void i(String text) {
        if (isLog) {
            Log.i("LoggerUtils", text);
        }
    }

    public static void d(String text) {
        if (isLog) {
            Log.d("LoggerUtils", text);
        }
    }
}
