/*
 * Loads a saved JSON cache file on an IntentService worker thread, one request at a time, and
 * hands the parsed map to AudioCacheService. It then reports the outcome as a local broadcast
 * whose action ends in the result name. readMap does the parsing on its own, so AudioCacheUpdater
 * can reuse it for a map that the service never registered.
 */
package com.miletia.tasersounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's file FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService.putCacheMap before it broadcasts LOADED. A missing file gives FILE_NOT_FOUND,
 * an unreadable one ERROR. Every broadcast carries FILENAME and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does no work and sends no broadcast.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.miletia.tasersounds.extra.FILENAME");
        String result;
        // The existence check comes first, so a missing file is reported as FILE_NOT_FOUND and
        // never reaches the ERROR path.
        if (!getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try {
                AudioCacheService.putCacheMap(filename, readMap(this, filename));
                result = "LOADED";
            } catch (IOException | JSONException | RuntimeException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.miletia.tasersounds.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.tasersounds.extra.FILENAME", filename);
        // The loader never acts on MERGE_AND_DELETE; it only echoes it back to listeners, with
        // false when the request left it out.
        broadcast.putExtra("com.miletia.tasersounds.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.miletia.tasersounds.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The map saved in the app's file filename, with no listeners yet.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at end of stream, so the whole file ends up in bytes before
            // parsing.
            while ((count = in.read(buffer)) >= 0) {
                bytes.write(buffer, 0, count);
            }
        }
        // If the file holds more entries than defaultCacheSize(), put evicts the oldest unpinned
        // ones while parsing. It deletes their files without telling anyone, because the error
        // listener is null.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.putJson(new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
        return map;
    }
}
