/*
 * Serializes the map registered for a file name and overwrites the app-private file, one request
 * at a time on a worker thread, then broadcasts the result. startForeground and writeMap are
 * static so AudioCacheUpdater shares the same notification and the same write.
 */
package com.miletia.tasersounds;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes AudioCacheService.getCacheMap(FILENAME) to the app's file FILENAME and broadcasts SAVED,
 * or ERROR when it can't. It is started with startForegroundService, so it goes to the foreground
 * at once, on the service's notification channel.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The saver and the updater both use this id, so they show one notification.
     */
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, before any intent is handled, because a service started with
        // startForegroundService must call startForeground soon after it starts.
        startForeground(this);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.miletia.tasersounds.extra.FILENAME");
        String result = "SAVED";
        try {
            // If getCacheMap gives null, toJson throws NullPointerException. That exception is
            // caught as RuntimeException and reported as ERROR.
            writeMap(this, filename, AudioCacheService.getCacheMap(filename));
        } catch (IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.miletia.tasersounds.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.tasersounds.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void startForeground(Service service) {
        // The channel id has to match a channel that already exists; the service test checks that
        // a channel with this id is created.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build());
    }

    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        byte[] bytes = map.toJson().toString().getBytes(StandardCharsets.UTF_8);
        // The JSON bytes are built before the file is opened, so a serialization failure leaves
        // the old file untouched. MODE_PRIVATE replaces the file's whole content.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(bytes);
        }
    }
}
