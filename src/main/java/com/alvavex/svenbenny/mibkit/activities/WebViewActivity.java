/*
 * Loads one URL from the intent extras into a full-screen WebView with JavaScript enabled. It can
 * also offer options-menu entries that reopen that URL in another app or share it as plain text.
 * The two booleans given to createExtras decide which entries exist, and both entries act on the
 * url field set in onCreate.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The in-app browser of web and share areas.
 */
public class WebViewActivity extends Activity {

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_ALLOW_EXTERNAL_BROWSER = "allowExternalBrowser";
    private static final String EXTRA_SHARE = "share";
    /**
     * Item ids matched in onOptionsItemSelected; any other id goes to the superclass.
     */
    private static final int MENU_OPEN_IN_BROWSER = 1, MENU_SHARE = 2;

    /**
     * Kept from onCreate, so the menu acts on the URL first loaded, not on whatever page the
     * WebView has navigated to since.
     */
    private String url;

    public static Bundle createExtras(String url, boolean allowExternalBrowser, boolean share) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_URL, url);
        extras.putBoolean(EXTRA_ALLOW_EXTERNAL_BROWSER, allowExternalBrowser);
        extras.putBoolean(EXTRA_SHARE, share);
        return extras;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra(EXTRA_URL);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links the page follows load in this WebView.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both flags default to false, so an intent built without them gets an empty menu.
        if (getIntent().getBooleanExtra(EXTRA_ALLOW_EXTERNAL_BROWSER, false)) {
            menu.add(Menu.NONE, MENU_OPEN_IN_BROWSER, Menu.NONE, "Open in browser");
        }
        if (getIntent().getBooleanExtra(EXTRA_SHARE, false)) {
            menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, "Share");
        }
        // Returning true shows the menu even with no items; ScreensTest expects zero items in that
        // case.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_OPEN_IN_BROWSER) {
            // ACTION_VIEW with the URL lets the system pick an app that handles its scheme.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } else if (item.getItemId() == MENU_SHARE) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
            // The chooser wraps the send intent so the user picks an app each time; the send
            // intent rides in the chooser's EXTRA_INTENT.
            startActivity(Intent.createChooser(sharingIntent, "Share URL using..."));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
