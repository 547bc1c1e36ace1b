/*
 * Downloads one URL per request on the IntentService worker thread. It checks the status code and
 * content type before touching the target file, then streams the body into that file with
 * throttled progress broadcasts. A partial file is deleted on a stop, a short body or an I/O
 * error. A volatile flag set in onDestroy ends the read loop early, and every outcome goes out
 * through report, which copies the request before adding result extras.
 */
package com.moe.saib;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time. Reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED (stopped before the end) or ERROR with a message; every report carries the
 * request's extras.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA_FROM_URI = "com.moe.saib.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.moe.saib.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.moe.saib.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.moe.saib.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.moe.saib.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.moe.saib.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.moe.saib.extra.TOTAL_BYTES";

    // Bytes read between two PROGRESS reports
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * Written on the main thread in onDestroy and read on the worker thread in the read loop. Once
     * set, it stays true for this instance.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    private void report(Intent request, String result, Intent extras) {
        // Copies the request so every broadcast carries its extras. Result extras are merged on
        // top of the copy.
        Intent data = new Intent(request);
        if(extras != null) {
            data.putExtras(extras);
        }
        AudioCacheLoader.broadcastResult(this, "com.moe.saib.FileDownloader.broadcast." + result, data);
    }

    private void reportError(Intent request, String message) {
        report(request, "ERROR", new Intent().putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if(request == null) {
            return;
        }

        // Built before connecting so that the catch block can delete whatever was written.
        File target = new File(request.getStringExtra(EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // A status outside 2xx is reported as, for example, "HTTP 404 Not Found" before the
            // target file is opened, so there is nothing to delete.
            int code = connection.getResponseCode();
            if(code < 200 || code >= 300) {
                reportError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String mimeType = connection.getContentType();
            if(mimeType != null) {
                // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg". Locale.US keeps
                // lowercasing independent of the device language, and list entries must already be
                // in this form to match.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if(unacceptable != null && unacceptable.contains(mimeType)) {
                    reportError(request, "Unacceptable MIME type " + mimeType);
                    return;
                }
            }

            report(request, "DOWNLOADING", null);
            // This is -1 when the server sends no length. Then done never equals total, and
            // progress is reported only by steps.
            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while(!stopped && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    // With 8192-byte reads and a 64 KiB step, a report goes out every 8 reads. A
                    // final report goes out when done reaches a known total.
                    if(done - reported >= PROGRESS_STEP || done == total) {
                        reported = done;
                        report(request, "PROGRESS", new Intent().putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }

            // A stop, or fewer bytes than Content-Length, counts as CANCELLED and removes the
            // partial file. An unknown length of -1 never makes done < total true.
            if(stopped || done < total) {
                target.delete();
                report(request, "CANCELLED", null);
            }
            else {
                report(request, "DOWNLOADED", null);
            }
        }
        catch(IOException ex) {
            // This also covers a failure to open the target file or to read the body.
            target.delete();
            reportError(request, ex.toString());
        }
        finally {
            // Runs on every path, including the early returns for a bad status or MIME type.
            if(connection != null) {
                connection.disconnect();
            }
        }
    }
}
