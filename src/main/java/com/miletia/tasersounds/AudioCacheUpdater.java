/*
 * Marks one key as downloaded and pinned in a chosen cache file, whether or not the service has
 * that file's map loaded. It runs in the foreground with AudioCacheSaver's notification and
 * writer. Requests are handled one at a time, so the updater's own read-modify-write of a file is
 * never interleaved. The broadcast copies every request extra so a listener can match it to its
 * request.
 */
package com.miletia.tasersounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a download made for a cache file that is not the service's current one: SET_DOWNLOADED
 * pins KEY with status DOWNLOADED in the map of AUDIO_CACHE_FILENAME (the registered one, else the
 * one in its file, else a new one) and saves it, then broadcasts SAVED with the request's extras.
 * A file merged away gives CANCELLED, a failed save ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (intent == null || !"com.miletia.tasersounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.miletia.tasersounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.miletia.tasersounds.extra.KEY");
        String result = "SAVED";
        // This case is checked first, so nothing is written for such a file.
        if (AudioCacheService.wasNotFound(this, filename)) {
            result = "CANCELLED";
        }
        else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                // The registered map is used first, then the saved file, then a new empty map of
                // the default size.
                if (map == null) {
                    map = getFileStreamPath(filename).exists()
                            ? AudioCacheLoader.readMap(this, filename)
                            : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                // Pinning comes first because itemFor may create the entry, and once pinned no
                // later put can evict it. A registered map may report the status change to its
                // listener; loaded or new maps have none.
                map.setPinned(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // The registered map is written too, so the file matches what the service holds.
                AudioCacheSaver.writeMap(this, filename, map);
            } catch (IOException | JSONException | RuntimeException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.miletia.tasersounds.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
