/*
 * Drives a page the way the reader does, under Robolectric. It builds a bare activity whose
 * content is a FrameLayout page, then adds the view an HtmlBlock creates and the view a
 * ClickableAreaBlock creates. It clicks the area, starts whatever screen that click asked for, and
 * prints the URL that screen's WebView loaded. Nothing is asserted; the printed lines are the only
 * output.
 */
package com.alvavex.svenbenny.mibkit.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * README's example: the reader's part. A page with an HTML block and a Tap area, a tap, and what
 * opens. Run it with: mvn test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

    @Test
    public void readIssuePage() throws ClassNotFoundException {
        // setup() runs the activity through create, start and resume, so it can hold views and
        // start other screens.
        Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout page = new FrameLayout(reader);
        reader.setContentView(page);

        HtmlBlock html = new HtmlBlock();
        html.setUri(Uri.parse("https://example.com/issue/cover.html"));
        html.setWideViewport(true);
        WebView htmlView = (WebView) html.createView(reader);
        page.addView(htmlView);
        System.out.println("HTML block loaded: " + shadowOf(htmlView).getLastLoadedUrl());

        ClickableAreaBlock area = new ClickableAreaBlock();
        area.setUri(Uri.parse("https://example.com/story.html"));
        // ClickableAreaBlockTest expects "0" to parse as INTERNAL, which sends an https link to
        // WebViewActivity rather than to the system.
        area.setType(ClickableAreaBlock.parseType("0"));
        area.setTrigger(ClickableAreaBlock.parseTrigger("tap"));
        area.setIssue("2026-12");
        View areaView = area.createView(reader);
        page.addView(areaView);
        // Under Robolectric the click launches nothing for real; the intent it starts is only
        // recorded.
        areaView.performClick();

        // The started intent is recorded on the application, because the area was created with the
        // activity's context and started from there.
        Intent opened = shadowOf(reader.getApplication()).getNextStartedActivity();
        System.out.println("The tap opened: " + opened.getComponent().getShortClassName());
        // The screen class is read from the intent's component, so the example follows whichever
        // screen the area chose. The intent itself is passed on so that screen sees its extras.
        Class<? extends Activity> screenClass = Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(screenClass, opened).setup().get();
        // setContentView puts a screen's view as the first child of android.R.id.content, which is
        // where the WebView is found.
        WebView shown = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("That screen shows: " + shadowOf(shown).getLastLoadedUrl());
    }
}
