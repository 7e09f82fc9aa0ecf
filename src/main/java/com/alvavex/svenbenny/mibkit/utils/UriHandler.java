/*
 * Sorts a Uri into a numeric type by its scheme, and sends any Uri with an unrecognised scheme to
 * the system as an ACTION_VIEW intent. Callers such as BlockWebViewClient use the boolean result
 * to decide whether they still have to handle the link themselves.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UriHandler {

    /**
     * 6 for http, 7 for https, 12 for pdf (open the area's pdfUrl), 0 for anything else.
     */
    public static int getType(Uri uri) {
        // Scheme case is ignored, so HTTPS is also 7. A Uri with no scheme, such as a bare path,
        // has a null scheme and falls through to 0.
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme)) {
            return 6;
        } else if ("https".equalsIgnoreCase(scheme)) {
            return 7;
        } else if ("pdf".equalsIgnoreCase(scheme)) {
            return 12;
        }
        return 0;
    }

    /**
     * Types 6, 7 and 12 are left to the caller; any other uri goes to the system.
     *
     * @return true when the uri was handed to an app
     */
    public static boolean handle(Uri uri, Context context) {
        int type = getType(uri);
        // These types belong to the caller, so nothing is started.
        if (type == 6 || type == 7 || type == 12) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // FLAG_ACTIVITY_NEW_TASK is required because the context passed in may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // When no app resolves the scheme, the failure is reported as false instead of
            // propagating.
            return false;
        }
    }
}
