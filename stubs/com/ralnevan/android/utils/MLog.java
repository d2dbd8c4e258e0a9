/*
 * Stand-in for the platform SDK's logger: hands on to android.util.Log.
 */
package com.ralnevan.android.utils;

import android.util.Log;

public class MLog {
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
