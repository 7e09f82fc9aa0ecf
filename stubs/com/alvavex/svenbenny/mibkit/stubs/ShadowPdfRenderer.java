/*
 * Robolectric shadows that stand in for PdfRenderer and its Page.
 */
package com.alvavex.svenbenny.mibkit.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform's PDF renderer, which cannot run under Robolectric (no pdfium): it
 * counts the page objects of the file and renders each page blank at a fixed A4 size. A file that
 * does not start with %PDF throws IOException, as the real renderer does. Registered for every
 * run in robolectric.properties.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    @RealObject
    private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    private int pageCount;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The stream is not closed: the descriptor stays the caller's until close().
        String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(),
                StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            input.close();
            throw new IOException("file not in PDF format or corrupted");
        }
        Matcher matcher = PAGE.matcher(text);
        while (matcher.find()) {
            pageCount++;
        }
        this.input = input;
    }

    @Implementation
    protected int getPageCount() {
        return pageCount;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // No check is made on the index or on whether another page is still open. The platform
        // renderer throws IllegalArgumentException for an index outside the document and
        // IllegalStateException while a page is open.
        return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[] {PdfRenderer.class, int.class},
                new Object[] {realRenderer, index});
    }

    @Implementation
    protected void close() throws IOException {
        input.close();
    }

    @Implementation
    protected void finalize() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return 595;
        }

        @Implementation
        protected int getHeight() {
            return 842;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected void finalize() {
        }
    }
}
