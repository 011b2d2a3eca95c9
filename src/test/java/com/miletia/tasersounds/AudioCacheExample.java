/*
 * Collects the URL list and registers a listener that prints each broadcast's name with its sorted
 * extras and records the name. It starts one DOWNLOAD per URL with increasing start ids and waits
 * until each has a final answer. Only then does it send SAVE_CACHE, so the saved map holds every
 * result.
 */
package com.miletia.tasersounds;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Runs AudioCacheService as a client would, with Robolectric as its host: DOWNLOAD for each of
 * -Durls (comma separated), then SAVE_CACHE to -Dcache, printing each AudioCache broadcast.
 * Not a test: run it by name, as README shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    @Test
    public void run() throws Exception {
        List<String> urls = new ArrayList<>();
        // Splitting an empty property gives one empty string, which the filter drops. With no
        // URLs, nothing is downloaded and the first wait ends at once.
        for (String url : System.getProperty("urls", "").split(",")) {
            if (!url.trim().isEmpty()) {
                urls.add(url.trim());
            }
        }
        String cache = System.getProperty("cache", "audio_cache.json");
        List<String> received = new ArrayList<>();
        Host.listen(intent -> {
            String name = intent.getAction().substring(Host.BROADCAST.length());
            StringBuilder line = new StringBuilder(name);
            // A TreeSet sorts the extra keys so each printed line has a stable order.
            for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                line.append("  ").append(key.replace(Host.EXTRA, "")).append('=').append(intent.getExtras().get(key));
            }
            System.out.println(line);
            received.add(name);
        });

        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        int startId = 1;
        for (String url : urls) {
            Intent download = new Intent("com.miletia.tasersounds.AudioCache.action.DOWNLOAD");
            download.putExtra(Host.EXTRA + "FROM_URI", url);
            controller.withIntent(download).startCommand(0, startId++);
        }
        // Only final names count, so PROGRESS and status broadcasts don't end the wait. Each URL
        // is expected to give exactly one final answer.
        Host.runUntil(() -> received.stream().filter(name -> name.equals("DOWNLOADED") || name.equals("ALREADY_IN_CACHE") || name.equals("ERROR")).count() >= urls.size());

        Intent save = new Intent("com.miletia.tasersounds.AudioCache.action.SAVE_CACHE");
        save.putExtra(Host.EXTRA + "FILENAME", cache);
        // Only names received after this index count, so an ERROR from a download can't end the
        // save wait.
        int before = received.size();
        controller.withIntent(save).startCommand(0, startId);
        Host.runUntil(() -> received.subList(before, received.size()).stream().anyMatch(name -> name.equals("SAVED") || name.equals("ERROR")));
        controller.destroy();
    }
}
