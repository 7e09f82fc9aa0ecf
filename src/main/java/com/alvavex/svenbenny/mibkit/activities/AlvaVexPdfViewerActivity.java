/*
 * Renders each page of a local PDF into a bitmap and stacks the bitmaps, one ImageView per page,
 * in a vertical LinearLayout inside a ScrollView. The file path and an optional title arrive as
 * intent extras built by createExtras. If the file can't be opened as a PDF, the activity shows a
 * toast and closes without ever setting content.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Shows every page of a PDF file in a scrolling column.
 */
public class AlvaVexPdfViewerActivity extends Activity {

    private static final String EXTRA_PATH = "path";
    private static final String EXTRA_TITLE = "title";

    /**
     * Builds the extras onCreate reads; title may be null, and then the activity keeps its default
     * title.
     */
    public static Bundle createExtras(String path, String title) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_PATH, path);
        extras.putString(EXTRA_TITLE, title);
        return extras;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }

        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        try {
            // The descriptor is read-only, and PdfRenderer throws IOException for a file that
            // isn't a PDF, which lands in the catch below.
            PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(
                    new File(getIntent().getStringExtra(EXTRA_PATH)), ParcelFileDescriptor.MODE_READ_ONLY));
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // The bitmap takes the page size in points, e.g. 595 by 842 for the MediaBox
                // ScreensTest uses. It is filled white first, so areas the page itself doesn't
                // paint show white rather than transparent.
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // A PdfRenderer allows only one open page at a time, so each page is closed before
                // the next openPage.
                page.close();
                ImageView image = new ImageView(this);
                // Lets each ImageView's height follow its bitmap's aspect ratio within the column.
                image.setAdjustViewBounds(true);
                image.setImageBitmap(bitmap);
                pages.addView(image);
            }
            renderer.close();
        } catch (IOException e) {
            // Returning right after finish() skips setContentView, so a bad file never leaves an
            // empty screen behind.
            Toast.makeText(this, "Could not open the PDF.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(pages);
        setContentView(scrollView);
    }
}
