/*
 * Starts each of the three screens through Robolectric with the extras their createExtras builds,
 * then checks what they show and start. The download test serves a two-page PDF from a local JDK
 * HttpServer and polls until the activity finishes, because the copy runs on a real background
 * thread. The viewer test writes the same bytes to a file and also feeds the viewer a non-PDF file
 * to reach its failure path.
 */
package com.alvavex.svenbenny.mibkit.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.alvavex.svenbenny.mibkit.utils.AlvaVexDownloadFile;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * A minimal PDF with two pages of equal size; ISO-8859-1 keeps each character as exactly one
     * byte.
     */
    private static final byte[] TWO_PAGES = ("%PDF-1.4\n"
            + "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj\n"
            + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >> endobj\n"
            + "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >> endobj\n"
            + "trailer << /Root 1 0 R >>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1);

    /**
     * Robolectric's application, which provides real files and cache directories for each test.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * setup() runs the lifecycle through resume, so onCreate's views, started intents and any
     * finish() are in place on return.
     */
    private static <T extends Activity> T start(Class<T> screen, Bundle extras) {
        return Robolectric.buildActivity(screen, new Intent().putExtras(extras)).setup().get();
    }

    private static ViewGroup content(Activity activity) {
        // The frame that setContentView fills; its first child is the screen's own view.
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    private static Menu menu(Activity activity) {
        // RoboMenu lets onCreateOptionsMenu run without an action bar, so the menu holds only what
        // the activity added.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void webViewActivityShowsTheUrlAndOffersBrowserAndShare() {
        WebViewActivity activity = start(WebViewActivity.class,
                WebViewActivity.createExtras("https://example.com/story", true, true));
        // The WebView is the sole content view, and Robolectric records the URL it was asked to
        // load.
        WebView webView = (WebView) content(activity).getChildAt(0);
        assertEquals("https://example.com/story", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        Menu menu = menu(activity);
        assertEquals("Open in browser", menu.getItem(0).getTitle());
        activity.onOptionsItemSelected(menu.getItem(0));
        // Starts are recorded rather than run, and each getNextStartedActivity takes the oldest
        // one off the queue.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/story", browser.getDataString());

        assertEquals("Share", menu.getItem(1).getTitle());
        activity.onOptionsItemSelected(menu.getItem(1));
        // The started intent is the chooser; the ACTION_SEND intent sits inside its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("https://example.com/story", share.getStringExtra(Intent.EXTRA_TEXT));

        WebViewActivity plain = start(WebViewActivity.class,
                WebViewActivity.createExtras("https://example.com/story", false, false));
        // With both flags off, the menu stays empty.
        assertEquals(0, menu(plain).size());
    }

    private static void waitUntilFinishing(Activity activity) throws InterruptedException {
        // Waits up to 500 × 20 ms, i.e. 10 seconds. Idling the main looper runs the Runnable the
        // worker thread posted with runOnUiThread.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the activity never finished within that time.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadSavesTheFileThenOpensTheViewer() throws Exception {
        // Port 0 asks the OS for any free port; the port actually bound is read back to build the
        // base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served, so the missing.pdf request gets the server's 404 and
        // openStream throws.
        server.createContext("/files/guide.pdf", exchange -> {
            exchange.sendResponseHeaders(200, TWO_PAGES.length);
            exchange.getResponseBody().write(TWO_PAGES);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
        try {
            // The shared-files folder need not exist yet; download creates it if missing.
            File file = new File(context.getFilesDir(), "shared-files/guide.pdf");
            AlvaVexDownloadFile download = start(AlvaVexDownloadFile.class,
                    AlvaVexDownloadFile.createExtras(file.getPath(), base + "guide.pdf"));
            waitUntilFinishing(download);
            // The saved file must hold exactly the served bytes.
            assertArrayEquals(TWO_PAGES, Files.readAllBytes(file.toPath()));
            Intent viewer = shadowOf(download).getNextStartedActivity();
            assertEquals(AlvaVexPdfViewerActivity.class.getName(), viewer.getComponent().getClassName());
            // The viewer receives the same path under the extra "path".
            assertEquals(file.getPath(), viewer.getStringExtra("path"));

            // Uses the same target file; on failure the test expects a toast and no started
            // screen.
            AlvaVexDownloadFile failed = start(AlvaVexDownloadFile.class,
                    AlvaVexDownloadFile.createExtras(file.getPath(), base + "missing.pdf"));
            waitUntilFinishing(failed);
            assertEquals("Download failed.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(failed).getNextStartedActivity());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pdfViewerShowsEveryPageOrClosesOnABadFile() throws Exception {
        // Written to the cache dir so the viewer opens it from a plain path.
        File pdf = new File(context.getCacheDir(), "guide.pdf");
        Files.write(pdf.toPath(), TWO_PAGES);
        AlvaVexPdfViewerActivity viewer = start(AlvaVexPdfViewerActivity.class,
                AlvaVexPdfViewerActivity.createExtras(pdf.getPath(), "Guide"));
        assertEquals("Guide", viewer.getTitle());
        // The ScrollView is the content, and its single child is the column of pages.
        ViewGroup pages = (ViewGroup) ((ScrollView) content(viewer).getChildAt(0)).getChildAt(0);
        assertEquals(2, pages.getChildCount());
        // One ImageView per page, each holding its rendered bitmap.
        assertTrue(((ImageView) pages.getChildAt(1)).getDrawable() != null);

        // A .pdf name with text content, so opening fails on the content, not on the name.
        File text = new File(context.getCacheDir(), "notes.pdf");
        Files.write(text.toPath(), "no pdf".getBytes(StandardCharsets.ISO_8859_1));
        AlvaVexPdfViewerActivity bad = start(AlvaVexPdfViewerActivity.class,
                AlvaVexPdfViewerActivity.createExtras(text.getPath(), null));
        // The failure path finishes inside onCreate, so the activity is already finishing when
        // setup returns.
        assertTrue(bad.isFinishing());
        assertEquals("Could not open the PDF.", ShadowToast.getTextOfLatestToast());
    }
}
