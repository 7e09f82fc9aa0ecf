/*
 * Builds and drives a WebView for an HTML block whose address is the block's uri. createView
 * configures the settings, an optional transparent background and touch handling, then loads the
 * uri, using a search URL saved in SharedPreferences when the uri is a fixed landing address. The
 * created view is kept in a field so that notifyViewZone, pause and resume can act on it; before
 * createView is called they do nothing. Only the uri, the two viewport flags and the background
 * mode are parceled; touch pass-through, the view and the saved search are not.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.utils.BlockWebViewClient;

import de.greenrobot.event.EventBus;

/**
 * Represents a block item of type HTML.
 */
public class HtmlBlock extends AbstractBlockItem {

    /**
     * Only 1 is acted on and makes the web view transparent; other values keep the default
     * background.
     */
    private int backgroundMode = 0;
    private boolean touchPassThrough = false;
    /**
     * Holds the view from the most recent createView call.
     */
    private WebView webView = null;
    private boolean wideViewport = false, overviewMode = false;
    private GestureDetector gestureDetector;
    private String searchedData = null;
    private SharedPreferences preferences;

    public HtmlBlock() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order uri, wideViewport, overviewMode, backgroundMode must match readFromParcel
        // exactly.
        out.writeParcelable(uri, flags);
        out.writeByte((byte) (wideViewport ? 1 : 0));
        out.writeByte((byte) (overviewMode ? 1 : 0));
        out.writeInt(backgroundMode);
    }

    public static final Parcelable.Creator<HtmlBlock> CREATOR = new Parcelable.Creator<HtmlBlock>() {
        @Override
        public HtmlBlock createFromParcel(Parcel in) {
            return new HtmlBlock(in);
        }

        @Override
        public HtmlBlock[] newArray(int size) {
            return new HtmlBlock[size];
        }
    };

    private HtmlBlock(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        wideViewport = in.readByte() > 0;
        overviewMode = in.readByte() > 0;
        backgroundMode = in.readInt();
    }

    public void setWideViewport(boolean wideViewport) {
        this.wideViewport = wideViewport;
    }

    public void setOverviewMode(boolean overviewMode) {
        this.overviewMode = overviewMode;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View createView(Context context) {

        webView = new WebView(context);

        String url = uri.toString();

        // The saved search is read only here, so a value stored after createView takes effect on
        // the next view created.
        preferences = context.getSharedPreferences("search_file", Context.MODE_PRIVATE);
        if (preferences.contains("searched_data")) {
            searchedData = preferences.getString("searched_data", null);
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDomStorageEnabled(true);
        // This setter exists only from API 16 on, hence the version check; older devices keep
        // their default.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new BlockWebViewClient(context));

        if (backgroundMode == 1) {  // Background transparent
            webView.setBackgroundColor(Color.TRANSPARENT);
            // setBackground needs API 16, so older devices use a software layer instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webView.setBackground(null);
            } else {
                webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }
            webView.setBackgroundResource(0);
        }

        gestureDetector = new GestureDetector(context, new LongPressListener());

        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean consumeTouch = true;

                // The gesture detector sees each event first; double taps return true there, so
                // they are consumed and never reach the WebView, while a long press posts
                // LongPressEvent and ordinary touches fall through below.
                if (!gestureDetector.onTouchEvent(event)) {
                    // Pass-through lets the parent intercept, still feeds the WebView, and reports
                    // the touch as unconsumed; otherwise the parent is barred from intercepting
                    // and the WebView's own result is returned.
                    if (touchPassThrough) {
                        webView.requestDisallowInterceptTouchEvent(false);
                        v.onTouchEvent(event);
                        consumeTouch = false;
                    } else {
                        webView.requestDisallowInterceptTouchEvent(true);
                        consumeTouch = v.onTouchEvent(event);
                    }
                }

                return consumeTouch;
            }
        });

        // The wideViewport flag turns on both wide viewport and overview loading; overviewMode turns on
        // overview loading alone.
        if (wideViewport) {
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
        }
        if (overviewMode) {
            webSettings.setLoadWithOverviewMode(true);
        }
        // For the fixed landing address, either a saved search equal to it or no saved search
        // loads the landing page with fromMIB=1 added; any other saved search loads as stored,
        // without the query.
        if (url.equals("https://publish.example/")) {
            if (searchedData != null && !TextUtils.isEmpty(searchedData) && searchedData.length() > 0) {
                if (searchedData.equals("https://publish.example/")) {
                    webView.loadUrl(searchedData + "?fromMIB=1");
                } else {
                    webView.loadUrl(searchedData);
                }
            } else {
                webView.loadUrl(url + "?fromMIB=1");
            }
        } else {
            webView.loadUrl(url);
        }
        return webView;
    }

    private class LongPressListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            EventBus.getDefault().post(new LongPressEvent());
        }
    }

    public void setBackgroundMode(int backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    /**
     * Calls page functions through javascript: URLs: true calls onViewEnteredInside(true) and
     * false calls onViewEnteredSafeZone(true), so the loaded page must define both.
     */
    public void notifyViewZone(boolean zone) {
        if (webView != null) {
            if (zone) {
                webView.loadUrl("javascript:onViewEnteredInside(true)");
            } else {
                webView.loadUrl("javascript:onViewEnteredSafeZone(true)");
            }
        }
    }

    /**
     * Forwards the host's lifecycle to the WebView; pause and resume do nothing before createView.
     */
    public void pause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void resume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Read on every touch event, so changing it affects an already created view at once.
     */
    public void setTouchPassThrough(boolean activate) {
        touchPassThrough = activate;
    }
}
