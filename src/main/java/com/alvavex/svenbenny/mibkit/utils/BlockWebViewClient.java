/*
 * Routes links clicked inside a block's WebView through UriHandler. Schemes it passes to another
 * app stay out of the WebView; the rest load in place.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands a block's links to UriHandler first; web links load in the block itself.
 */
public class BlockWebViewClient extends WebViewClient {

    private final Context context;

    public BlockWebViewClient(Context context) {
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // True tells the WebView the link was handled elsewhere. False comes back for http, https
        // and pdf, or when no app takes the link, and lets the WebView load it itself.
        return UriHandler.handle(Uri.parse(url), context);
    }
}
