/*
 * Robolectric tests for HtmlBlock. Each test builds a block with block(url), calls createView and
 * inspects the returned WebView through its ShadowWebView. The tests cover the WebView settings,
 * link routing, the saved-search override for the publish URL, touch gestures, page calls and
 * parceling. The test instance is registered on the default EventBus around every test, so a
 * LongPressEvent posted by the block lands in events.
 */
package com.alvavex.svenbenny.mibkit.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.utils.BlockWebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class HtmlBlockTest {

    /**
     * The block treats this URI specially: it loads with "?fromMIB=1" appended unless the saved
     * search holds a different URL, as publishLinkLoadsTheSavedSearch asserts.
     */
    private static final String PUBLISH = "https://publish.example/";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled only by onEvent. JUnit makes a new instance for each test, so every test starts with
     * an empty list.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void register() {
        // Registering before the test body runs means a LongPressEvent posted during the test
        // reaches onEvent. Unregistering afterwards stops the default bus from holding on to
        // earlier test instances.
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * greenrobot EventBus 2 finds subscriber methods by the name onEvent and the parameter type,
     * so renaming this breaks delivery.
     */
    public void onEvent(LongPressEvent event) {
        events.add(event);
    }

    private HtmlBlock block(String url) {
        HtmlBlock block = new HtmlBlock();
        block.setUri(Uri.parse(url));
        return block;
    }

    /**
     * The shared check for a block with the wide viewport on and background mode 1. It expects the
     * given URL to be loaded, both viewport settings to be on and the background to be
     * transparent.
     */
    private static void assertShownWide(WebView webView, String url) {
        ShadowWebView shadow = shadowOf(webView);
        WebSettings settings = webView.getSettings();
        assertEquals(url, shadow.getLastLoadedUrl());
        assertTrue(settings.getUseWideViewPort());
        assertTrue(settings.getLoadWithOverviewMode());
        assertEquals(Color.TRANSPARENT, shadow.getBackgroundColor());
    }

    @Test
    public void showLoadsTheUriWithItsSettings() {
        HtmlBlock block = block("https://example.com/issue/page.html");
        block.setWideViewport(true);
        block.setBackgroundMode(1);
        WebView webView = (WebView) block.createView(context);

        assertShownWide(webView, "https://example.com/issue/page.html");
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getAllowFileAccess());
        assertFalse(settings.supportZoom());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof BlockWebViewClient);

        // A second block without setWideViewport shows that the wide viewport is off by default.
        WebSettings plain = ((WebView) block("https://example.com/").createView(context)).getSettings();
        assertFalse(plain.getUseWideViewPort());
    }

    @Test
    public void pageLinksGoThroughUriHandler() {
        WebView webView = (WebView) block("https://example.com/").createView(context);
        BlockWebViewClient client = (BlockWebViewClient) shadowOf(webView).getWebViewClient();

        // False lets the WebView load the http link itself, with no activity started. The mailto
        // link returns true and is handed to an ACTION_VIEW intent instead.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/next.html"));
        assertNull(shadowOf(context).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:editor@example.com"));
        Intent intent = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("mailto:editor@example.com", intent.getDataString());
    }

    @Test
    public void publishLinkLoadsTheSavedSearch() {
        assertEquals(PUBLISH + "?fromMIB=1", shadowOf((WebView) block(PUBLISH).createView(context)).getLastLoadedUrl());

        // commit() writes synchronously, so the value is stored before createView reads it. A
        // saved value equal to PUBLISH still yields "?fromMIB=1"; only a different URL replaces
        // it.
        context.getSharedPreferences("search_file", 0).edit().putString("searched_data", PUBLISH).commit();
        assertEquals(PUBLISH + "?fromMIB=1", shadowOf((WebView) block(PUBLISH).createView(context)).getLastLoadedUrl());

        context.getSharedPreferences("search_file", 0).edit().putString("searched_data", PUBLISH + "search?q=wine").commit();
        assertEquals(PUBLISH + "search?q=wine", shadowOf((WebView) block(PUBLISH).createView(context)).getLastLoadedUrl());
        // A block whose URI is not PUBLISH ignores the saved search.
        assertEquals("https://example.com/", shadowOf((WebView) block("https://example.com/").createView(context)).getLastLoadedUrl());
    }

    /**
     * Sends a MotionEvent at (10,10) with no meta state straight to the WebView's touch listener,
     * bypassing view dispatch, and returns the listener's result.
     */
    private static boolean touch(WebView webView, long downTime, long eventTime, int action) {
        return shadowOf(webView).getOnTouchListener()
                .onTouch(webView, MotionEvent.obtain(downTime, eventTime, action, 10, 10, 0));
    }

    @Test
    public void gesturesPostLongPressSwallowDoubleTapAndPassThrough() {
        HtmlBlock block = block("https://example.com/");
        final List<Boolean> disallowed = new ArrayList<>();
        // Records each requestDisallowInterceptTouchEvent call the WebView makes on its parent
        // after addView.
        FrameLayout page = new FrameLayout(context) {
            @Override
            public void requestDisallowInterceptTouchEvent(boolean disallow) {
                disallowed.add(disallow);
            }
        };
        WebView webView = (WebView) block.createView(context);
        page.addView(webView);

        long t = SystemClock.uptimeMillis();
        // A down with no up asks the parent not to intercept. Idling the main looper for one
        // second lets the delayed long-press callback post exactly one event.
        touch(webView, t, t, MotionEvent.ACTION_DOWN);
        assertEquals(List.of(true), disallowed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, events.size());
        assertTrue(events.get(0) instanceof LongPressEvent);
        touch(webView, t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP);

        // With pass-through on, a first down returns false and never asks the parent to stop
        // intercepting. A down 100 ms after that tap is swallowed (true) without any further
        // parent call.
        block.setTouchPassThrough(true);
        disallowed.clear();
        t = SystemClock.uptimeMillis();
        assertFalse(touch(webView, t, t, MotionEvent.ACTION_DOWN));
        touch(webView, t, t + 10, MotionEvent.ACTION_UP);
        assertFalse(disallowed.contains(true));
        int calls = disallowed.size();
        assertTrue(touch(webView, t + 100, t + 100, MotionEvent.ACTION_DOWN));
        assertEquals(calls, disallowed.size());
    }

    @Test
    public void pageCallsReachTheWebViewOnlyAfterCreateView() {
        HtmlBlock block = block("https://example.com/");
        // Before createView there is no WebView, and these calls must do nothing rather than
        // throw.
        block.notifyViewZone(true);
        block.pause();
        block.resume();

        WebView webView = (WebView) block.createView(context);
        block.notifyViewZone(true);
        // The flag chooses which JavaScript function is called, and both calls pass true.
        assertEquals("javascript:onViewEnteredInside(true)", shadowOf(webView).getLastLoadedUrl());
        block.notifyViewZone(false);
        assertEquals("javascript:onViewEnteredSafeZone(true)", shadowOf(webView).getLastLoadedUrl());
        block.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        block.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());
    }

    @Test
    public void parcelKeepsUriViewportAndBackground() {
        HtmlBlock block = block("https://example.com/saved.html");
        block.setWideViewport(true);
        block.setBackgroundMode(1);
        Parcel parcel = Parcel.obtain();
        block.writeToParcel(parcel, 0);
        // The parcel must be rewound so that createFromParcel reads from the first field written.
        parcel.setDataPosition(0);

        HtmlBlock restored = HtmlBlock.CREATOR.createFromParcel(parcel);
        // The restored block shows the same URL, viewport and background, proving that all three
        // fields survive the round trip.
        assertShownWide((WebView) restored.createView(context), "https://example.com/saved.html");
    }
}
