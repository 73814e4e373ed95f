package com.ixronix.ul.debug;

import android.util.Log;

/**
 * Debug log of the library; it goes to the Android log.
 */
public class ULLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
