/*
 * Holds three share settings in static fields, copied from the "share_config" preferences by load.
 * The getters return whatever the last load read, or null, null and 0 before any load.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The share settings that the reader app keeps in the preferences "share_config".
 */
public class ShareConfig {

    /**
     * Static, so one load is seen by every caller in the process until the next load.
     */
    private static String currentValue = null, storedValue = null;
    private static int mode = 0;

    /**
     * Missing keys fall back to null for the strings and 0 for the mode.
     */
    public static void load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("share_config", Context.MODE_PRIVATE);
        currentValue = preferences.getString("current_value", null);
        storedValue = preferences.getString("stored_value", null);
        mode = preferences.getInt("mode", 0);
    }

    public static String getCurrentValue() {
        return currentValue;
    }

    public static String getStoredValue() {
        return storedValue;
    }

    public static int getMode() {
        return mode;
    }
}
