/*
 * Tests ClickableAreaBlock end to end under Robolectric. It covers parsing of type and trigger
 * text, the view the block creates, what each kind of link starts when triggered, the events
 * posted on the default EventBus, the share-config gate, and a Parcel round trip. Triggering never
 * launches a real screen; the test reads the intents Robolectric recorded on the application and
 * checks their component, action, data, flags and extras. Each test registers the instance on the
 * bus so its onEvent methods collect posted events into a list.
 */
package com.alvavex.svenbenny.mibkit.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import com.alvavex.svenbenny.mibkit.activities.AlvaVexPdfViewerActivity;
import com.alvavex.svenbenny.mibkit.activities.WebViewActivity;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock.ClickableAreaTrigger;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock.ClickableAreaType;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexDownloadFile;
import com.alvavex.svenbenny.mibkit.utils.DebugLog;
import com.alvavex.svenbenny.mibkit.utils.UriHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class ClickableAreaBlockTest {

    /**
     * Blocks are triggered with the application, not an activity, so the screens they start need
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the onEvent methods in posting order; tests read it by index.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void register() {
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        // Unregistering keeps this instance from receiving a later test's events. DebugLog.enabled
        // is static, so it is switched back off here.
        EventBus.getDefault().unregister(this);
        DebugLog.enabled = false;
    }

    /**
     * EventBus finds these subscribers by the public name onEvent and the parameter type, so they
     * must stay public and keep that name.
     */
    public void onEvent(LongPressEvent event) {
        events.add(event);
    }

    public void onEvent(AnalyticsEvent event) {
        events.add(event);
    }

    /**
     * Builds a Tap area with the given uri and type, and with the issue set so analytics
     * parameters can be checked; a null type is allowed.
     */
    private static ClickableAreaBlock area(String uri, ClickableAreaType type) {
        ClickableAreaBlock block = new ClickableAreaBlock();
        block.setUri(Uri.parse(uri));
        block.setType(type);
        block.setTrigger(ClickableAreaTrigger.Tap);
        block.setIssue("2026-12");
        return block;
    }

    /** Triggers the area and gives the one screen it started, or null. */
    private Intent open(ClickableAreaBlock block) {
        // Requiring a second read to be null proves the trigger started exactly one screen, and it
        // leaves the queue empty for the next call.
        block.trigger(context);
        Intent intent = shadowOf(context).getNextStartedActivity();
        assertNull(shadowOf(context).getNextStartedActivity());
        return intent;
    }

    /**
     * Unwraps a chooser to the intent the user would choose an app for, failing if it isn't a
     * chooser.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void assertScreen(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The context is the application, so every started screen must carry NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void parseReadsTheDescriptionText() {
        // parseType is expected to read a number: "0" and "1" map to the two types, and null gives
        // null.
        assertEquals(ClickableAreaType.INTERNAL, ClickableAreaBlock.parseType("0"));
        assertEquals(ClickableAreaType.EXTERNAL, ClickableAreaBlock.parseType("1"));
        assertNull(ClickableAreaBlock.parseType(null));
        // A word instead of a number throws NumberFormatException rather than returning null.
        try {
            ClickableAreaBlock.parseType("internal");
            fail();
        } catch (NumberFormatException expected) {
        }
        // Trigger names are expected to match regardless of case, while an unknown name or null
        // gives null.
        assertEquals(ClickableAreaTrigger.Tap, ClickableAreaBlock.parseTrigger("TAP"));
        assertEquals(ClickableAreaTrigger.None, ClickableAreaBlock.parseTrigger("none"));
        assertEquals(ClickableAreaTrigger.Visible, ClickableAreaBlock.parseTrigger("Visible"));
        assertNull(ClickableAreaBlock.parseTrigger("swipe"));
        assertNull(ClickableAreaBlock.parseTrigger(null));
    }

    @Test
    public void tapAreaTriggersFadesAndPostsLongPress() {
        ClickableAreaBlock block = area("https://example.com/", ClickableAreaType.INTERNAL);
        block.setHighlightColor(0xFF00FF00);
        View view = block.createView(context);
        // A Tap area is expected to get a TappableView with no background while debug logging is
        // off.
        assertTrue(view instanceof ClickableAreaBlock.TappableView);
        assertNull(view.getBackground());

        view.performClick();
        assertScreen(WebViewActivity.class, shadowOf(context).getNextStartedActivity());
        // A click shows the highlight colour at once. After the main looper runs three seconds of
        // delayed work, the colour has faded to 0, fully transparent.
        assertEquals(0xFF00FF00, ((ColorDrawable) view.getBackground()).getColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, ((ColorDrawable) view.getBackground()).getColor());

        events.clear();
        // A long click is consumed, posts exactly one LongPressEvent and starts nothing.
        assertTrue(view.performLongClick());
        assertEquals(1, events.size());
        assertTrue(events.get(0) instanceof LongPressEvent);
        assertNull(shadowOf(context).getNextStartedActivity());

        block.setTrigger(ClickableAreaTrigger.Visible);
        // A Visible trigger gives a view with no click listener.
        assertFalse(block.createView(context).hasOnClickListeners());
    }

    @Test
    public void debugModeTintsTheAreaAndLogsTriggers() {
        DebugLog.enabled = true;
        ClickableAreaBlock block = area("https://example.com/", ClickableAreaType.INTERNAL);
        View view = block.createView(context);
        // With debug logging on, the area is tinted 0x22FF0000, a mostly transparent red, so its
        // bounds show on the page.
        assertEquals(0x22FF0000, ((ColorDrawable) view.getBackground()).getColor());
        view.performClick();
        // Each trigger is expected to log under the tag ClickableArea, with the block's toString
        // appended.
        assertEquals("I was triggered! " + block, ShadowLog.getLogsForTag("ClickableArea").get(0).msg);
    }

    @Test
    public void localPdfOpensAChooserOrAToast() throws Exception {
        File pdf = new File(context.getCacheDir(), "guide.pdf");
        assertTrue(pdf.createNewFile());
        // A file: Uri to an empty file with no type set.
        ClickableAreaBlock block = area(Uri.fromFile(pdf).toString(), null);

        // An existing local file is expected to open through a chooser with an ACTION_VIEW intent
        // typed application/pdf.
        Intent view = chosen(open(block));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(pdf), view.getData());
        assertEquals("application/pdf", view.getType());

        // checkActivities(true) makes a start with no resolving activity throw, as on a device
        // without a PDF app; then nothing starts and a toast asks for one.
        shadowOf(context).checkActivities(true);
        assertNull(open(block));
        assertEquals("Please install PDF reader.", ShadowToast.getTextOfLatestToast());

        // Once the file is gone nothing starts, even with activity checks off.
        assertTrue(pdf.delete());
        shadowOf(context).checkActivities(false);
        assertNull(open(block));
    }

    @Test
    public void webLinkOpensWebViewActivityOnlyWhenInternal() {
        // An INTERNAL web area opens WebViewActivity with the URL in the "url" extra.
        Intent internal = open(area("https://example.com/story", ClickableAreaType.INTERNAL));
        assertScreen(WebViewActivity.class, internal);
        assertEquals("https://example.com/story", internal.getStringExtra("url"));

        // EXTERNAL, or a null type, hands the link to the system as ACTION_VIEW.
        Intent external = open(area("http://example.com/story", ClickableAreaType.EXTERNAL));
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("http://example.com/story", external.getDataString());
        assertEquals(Intent.ACTION_VIEW, open(area("https://example.com/story", null)).getAction());
    }

    @Test
    public void pdfLinkDownloadsARemotePdfAndViewsALocalOne() {
        // For a pdf: uri the file comes from pdfUrl. A remote one goes to AlvaVexDownloadFile, and
        // a local path goes straight to the viewer.
        ClickableAreaBlock block = area("pdf:open", null);
        block.setPdfUrl("https://example.com/files/guide.pdf");
        Intent download = open(block);
        assertScreen(AlvaVexDownloadFile.class, download);
        // The target sits under shared-files in the app's data dir and takes its name from the
        // URL's last segment, guide.pdf.
        assertEquals("/data/data/" + context.getPackageName() + "/shared-files/guide.pdf", download.getStringExtra("path"));
        assertEquals("https://example.com/files/guide.pdf", download.getStringExtra("url"));

        block.setPdfUrl("/sdcard/Download/guide.pdf");
        Intent viewer = open(block);
        assertScreen(AlvaVexPdfViewerActivity.class, viewer);
        assertEquals("/sdcard/Download/guide.pdf", viewer.getStringExtra("path"));
    }

    @Test
    public void shareLinkDownloadsPreviewsOrSharesTheUrl() {
        // An empty uri with a shareUrl acts as a share area. With preview on, a .pdf URL downloads
        // into sharing-files, and any other URL opens WebViewActivity with sharing enabled.
        ClickableAreaBlock block = area("", null);
        block.setPreview(true);
        block.setShareUrl("https://example.com/a/guide.pdf");
        Intent download = open(block);
        assertScreen(AlvaVexDownloadFile.class, download);
        assertEquals("/data/data/" + context.getPackageName() + "/sharing-files/guide.pdf", download.getStringExtra("path"));

        block.setShareUrl("https://example.com/a/story.html");
        Intent preview = open(block);
        assertScreen(WebViewActivity.class, preview);
        assertTrue(preview.getBooleanExtra("share", false));

        block.setPreview(false);
        // Without preview, the URL goes straight to a chooser wrapping ACTION_SEND.
        Intent share = chosen(open(block));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://example.com/a/story.html", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void otherSchemesGoToTheSystem() {
        // An unrecognised scheme leaves the app even for an INTERNAL area, since UriHandler sends
        // it to the system.
        Intent mail = open(area("mailto:editor@example.com", ClickableAreaType.INTERNAL));
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:editor@example.com", mail.getDataString());
        assertTrue((mail.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // handle returns true when an app took the link, and false once activity checks make the
        // start fail.
        assertTrue(UriHandler.handle(Uri.parse("tel:+4930123"), context));
        shadowOf(context).checkActivities(true);
        assertFalse(UriHandler.handle(Uri.parse("tel:+4930123"), context));
    }

    @Test
    public void everyTriggeredLinkPostsAnalytics() {
        // Four triggers follow, but three events are expected: one for this link, one for the
        // share, and a third whose link parameter is null.
        area("tel:+4930123", null).trigger(context);
        ClickableAreaBlock share = area("", null);
        share.setShareUrl("https://example.com/a/story.html");
        share.trigger(context);
        // Drops the intents of the first two triggers, so open's one-intent check sees only its
        // own.
        shadowOf(context).clearNextStartedActivities();
        // Neither an empty area nor a block with no fields set may start anything.
        assertNull(open(area("", null)));
        assertNull(open(new ClickableAreaBlock()));

        assertEquals(3, events.size());
        AnalyticsEvent link = (AnalyticsEvent) events.get(0);
        assertEquals("Link Area", link.mEventDescription);
        assertEquals("2026-12", link.mParameters.get("issue"));
        assertEquals("tel:+4930123", link.mParameters.get("link"));
        assertEquals("https://example.com/a/story.html", ((AnalyticsEvent) events.get(1)).mParameters.get("link"));
        assertNull(((AnalyticsEvent) events.get(2)).mParameters.get("link"));
    }

    /**
     * commit writes synchronously, so the three share_config values are stored before the area is
     * triggered.
     */
    private Intent openShared(String current, String stored, int mode) {
        context.getSharedPreferences("share_config", 0).edit()
                .putString("current_value", current).putString("stored_value", stored).putInt("mode", mode).commit();
        return open(area("https://example.com/", ClickableAreaType.INTERNAL));
    }

    @Test
    public void differingShareValuesBlockTheTrigger() {
        // Two different set values in mode 0 are expected to stop the trigger before it starts a
        // screen or posts analytics.
        assertNull(openShared("reader-2", "reader-1", 0));
        assertTrue(events.isEmpty());
    }

    @Test
    public void unsetEqualOrModeOneShareValuesLetTheTriggerRun() {
        // Each of these is expected to let the trigger through: a null current value, an empty
        // stored value, equal values, or mode 1 even when the values differ.
        assertScreen(WebViewActivity.class, openShared(null, "reader-1", 0));
        assertScreen(WebViewActivity.class, openShared("reader-2", "", 0));
        assertScreen(WebViewActivity.class, openShared("reader-1", "reader-1", 0));
        assertScreen(WebViewActivity.class, openShared("reader-2", "reader-1", 1));
    }

    /**
     * Flattens a block to bytes so two blocks can be compared field for field through their parcel
     * form.
     */
    private static byte[] marshall(ClickableAreaBlock block) {
        Parcel parcel = Parcel.obtain();
        block.writeToParcel(parcel, 0);
        return parcel.marshall();
    }

    private static ClickableAreaBlock roundTrip(ClickableAreaBlock block) {
        Parcel parcel = Parcel.obtain();
        byte[] bytes = marshall(block);
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the position at the end, so it is rewound to 0 before CREATOR reads.
        parcel.setDataPosition(0);
        return ClickableAreaBlock.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void parcelKeepsEveryFieldAndNullEnums() {
        ClickableAreaBlock block = area("pdf:open", ClickableAreaType.EXTERNAL);
        block.setAllowExternalBrowser(true);
        block.setPreview(true);
        block.setX(1);
        block.setY(2);
        block.setHeight(3);
        block.setWidth(4);
        block.setCaption("Read more");
        block.setHighlightColor(0x5500FF00);
        block.setPdfUrl("https://example.com/guide.pdf");
        block.setShareUrl("https://example.com/share");
        // Every setter is used, so a field that is written but not read back, or read in the wrong
        // order, changes the re-marshalled bytes.
        assertArrayEquals(marshall(block), marshall(roundTrip(block)));

        // A block with nothing set, including null type and trigger, must survive the round trip
        // too.
        ClickableAreaBlock empty = new ClickableAreaBlock();
        assertArrayEquals(marshall(empty), marshall(roundTrip(empty)));
    }
}
