/*
 * Writes info logs; a null message is logged as the text "null".
 */
package com.lordavia.ad.util;

import android.util.Log;

public class AdLog {
    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
