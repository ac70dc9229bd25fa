/*
 * Logs every message at error level; a null message is logged as the text "null".
 */
package com.altavel.adsdk.utils;

import android.util.Log;

public class SDKLog {

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
