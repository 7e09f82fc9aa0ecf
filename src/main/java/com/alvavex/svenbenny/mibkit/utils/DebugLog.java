/*
 * Gates Log.d behind a single static switch.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.util.Log;

/**
 * Debug output of the kit, off by default.
 */
public class DebugLog {

    /**
     * Static and shared by the whole process; ClickableAreaBlockTest turns it on and resets it
     * after each test.
     */
    public static boolean enabled = false;

    public static void log(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }
}
