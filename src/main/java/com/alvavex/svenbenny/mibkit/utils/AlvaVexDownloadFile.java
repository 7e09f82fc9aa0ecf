/*
 * Shows a spinner while a background thread copies a URL to a file. Back on the UI thread, it then
 * either opens AlvaVexPdfViewerActivity on that file or shows a toast, and finishes itself in both
 * cases. The path and URL come from extras built by createExtras.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alvavex.svenbenny.mibkit.activities.AlvaVexPdfViewerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a PDF to a path, then shows it in AlvaVexPdfViewerActivity.
 */
public class AlvaVexDownloadFile extends Activity {

    private static final String EXTRA_PATH = "path";
    private static final String EXTRA_URL = "url";

    public static Bundle createExtras(String path, String url) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_PATH, path);
        extras.putString(EXTRA_URL, url);
        return extras;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        final String path = getIntent().getStringExtra(EXTRA_PATH);
        final String url = getIntent().getStringExtra(EXTRA_URL);

        // The copy runs on its own thread because Android forbids network I/O on the main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                final boolean downloaded = download(url, new File(path));
                // Starting an activity and showing a toast belong on the UI thread, so the result
                // is posted back there.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (downloaded) {
                            Intent intent = new Intent(AlvaVexDownloadFile.this, AlvaVexPdfViewerActivity.class);
                            // A null title leaves the viewer with its default title.
                            intent.putExtras(AlvaVexPdfViewerActivity.createExtras(path, null));
                            startActivity(intent);
                        } else {
                            Toast.makeText(AlvaVexDownloadFile.this, "Download failed.", Toast.LENGTH_LONG).show();
                        }
                        // Finishing in both branches takes the spinner off the back stack, so Back
                        // from the viewer skips it.
                        finish();
                    }
                });
            }
        }).start();
    }

    private static boolean download(String url, File file) {
        // Creates any missing parent folders, e.g. shared-files under the app's files dir on first
        // use.
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at end of stream, writing only the bytes
            // actually read.
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            // Both streams are closed by now, so whatever part was written is removed and a
            // failure leaves nothing at the path.
            file.delete();
            return false;
        }
    }
}
