/*
 * Helpers for writing nullable values into a Parcel.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.os.Parcel;

public class ParcelUtils {

    /**
     * Writes a presence byte, 1 followed by the constant's name or 0 for null.
     */
    public static void writeEnum(Enum<?> value, Parcel out) {
        if (value != null) {
            out.writeByte((byte) 1);
            // Writes the constant's name, not its ordinal, so the matching read must check the
            // byte before reading a string.
            out.writeString(value.name());
        } else {
            out.writeByte((byte) 0);
        }
    }
}
