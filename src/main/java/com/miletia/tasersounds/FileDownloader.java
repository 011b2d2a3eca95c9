/*
 * Handles one request this way: with OVERWRITE off and TO_PATH present it answers DOWNLOADED at
 * once. Otherwise it sends DOWNLOADING, checks the HTTP status and content type, and streams into
 * TO_PATH.tmp with throttled PROGRESS. It then swaps the temp file in and sends DOWNLOADED. Any
 * failure sends ERROR with ERROR_MESSAGE. IntentService runs requests one after another, so two
 * downloads never write the same temp file at once.
 */
package com.miletia.tasersounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH, one request at a time, and reports through LocalBroadcastManager.
 * Each broadcast carries the request's extras. The body goes to a file beside TO_PATH first, so a
 * failed download leaves no partial file behind.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.miletia.tasersounds.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.miletia.tasersounds.extra.TO_PATH");
        File toFile = new File(toPath);
        // An existing target counts as done without touching the network.
        if (!intent.getBooleanExtra("com.miletia.tasersounds.extra.OVERWRITE", false) && toFile.exists()) {
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        broadcast("DOWNLOADING", intent, null);
        // When TO_PATH is AudioCacheMap.getFilePath(key), this name equals getTempPath(key).
        File tempFile = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.miletia.tasersounds.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Example: a 404 becomes "HTTP 404 Not Found:
            // <uri>", and so does any code outside 200-299 that HttpURLConnection does not follow
            // as a redirect.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                broadcast("ERROR", intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.miletia.tasersounds.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, trimmed and lowercased: "Audio/MPEG; charset=x"
            // becomes "audio/mpeg". Entries in the list must be lowercase to match.
            if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcast("ERROR", intent, "Unacceptable content type " + contentType + ": " + fromUri);
                return;
            }
            // An unknown length (-1) becomes 0, so TOTAL_BYTES 0 means the size is not known.
            long totalBytes = Math.max(0, connection.getContentLengthLong());
            long bytesDownloaded = 0;
            long lastProgressTime = 0;
            // A TO_PATH without a parent makes getParentFile null; the NullPointerException ends
            // as ERROR.
            toFile.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    bytesDownloaded += count;
                    long now = System.currentTimeMillis();
                    // Limits PROGRESS to one every 250 ms; the first chunk always reports because
                    // lastProgressTime starts at 0.
                    if (now - lastProgressTime >= 250) {
                        lastProgressTime = now;
                        broadcastProgress(intent, bytesDownloaded, totalBytes);
                    }
                }
            }
            // Sent after the loop so listeners always see the final byte count.
            broadcastProgress(intent, bytesDownloaded, totalBytes);
            // && binds tighter than ||. An old target that cannot be deleted fails the swap, and
            // so does a failed rename.
            if (toFile.exists() && !toFile.delete() || !tempFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcast("DOWNLOADED", intent, null);
        } catch (IOException | RuntimeException e) {
            broadcast("ERROR", intent, e.toString());
        } finally {
            // This runs on every exit, including the early returns. After a successful rename the
            // temp file is gone and delete does nothing.
            tempFile.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long bytesDownloaded, long totalBytes) {
        Intent intent = newBroadcast("PROGRESS", request);
        intent.putExtra("com.miletia.tasersounds.extra.PROGRESS_BYTES", bytesDownloaded);
        intent.putExtra("com.miletia.tasersounds.extra.TOTAL_BYTES", totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String name, Intent request, String errorMessage) {
        Intent intent = newBroadcast(name, request);
        if (errorMessage != null) {
            intent.putExtra("com.miletia.tasersounds.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Copying every request extra lets listeners match each broadcast to its request, for example
     * by FROM_URI.
     */
    private static Intent newBroadcast(String name, Intent request) {
        Intent intent = new Intent("com.miletia.tasersounds.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }
}
