/*
 * Drives AudioCacheService under Robolectric through its start intent and its bound
 * AudioCacheControl, collecting every broadcast into a list. received picks broadcasts by name and
 * by one string extra. The tests cover channel creation and binding, DELETE and deleteCached,
 * status broadcasts and path lookups, and eviction of the least recently used unpinned entry.
 * storeFile puts real bytes at an entry's path so that deletions and evictions have a file to
 * remove.
 */
package com.miletia.tasersounds;

import static com.miletia.tasersounds.Host.BROADCAST;
import static com.miletia.tasersounds.Host.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private AudioCacheControl control;

    @Before
    public void start() {
        // The listener is registered before the service is created, so no broadcast from startup
        // is missed.
        Host.listen(broadcasts::add);
        Intent intent = new Intent("com.miletia.tasersounds.AudioCache.action.START");
        controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        control = (AudioCacheControl) ((LocalBinder<?>) service.onBind(intent)).getService();
    }

    @After
    public void stop() {
        controller.destroy();
    }

    /**
     * Returns the first broadcast whose action is BROADCAST plus name and whose string extra EXTRA
     * plus extra equals value, or null. value must not be null.
     */
    private Intent received(String name, String extra, String value) {
        for (Intent intent : broadcasts) {
            if ((BROADCAST + name).equals(intent.getAction()) && value.equals(intent.getStringExtra(EXTRA + extra))) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Writes three bytes at the key's cache path and creates the directory first, since nothing
     * else has created it yet.
     */
    private File storeFile(String key) throws Exception {
        File file = new File(control.getFilePath(key));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file;
    }

    @Test
    public void startCreatesChannelAndBindGivesTheControl() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        // The binder hands out the service object itself, not a proxy.
        assertSame(service, control);
    }

    @Test
    public void deleteRemovesTheFileAndUnpins() throws Exception {
        String key = "http://example.test/sounds/zap.mp3";
        // The item is pinned and marked DOWNLOADED first, so the assertions below show that DELETE
        // resets both.
        control.setItemPinned(key, true);
        control.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
        File file = storeFile(key);

        Intent delete = new Intent("com.miletia.tasersounds.AudioCache.action.DELETE");
        delete.putExtra(EXTRA + "FROM_URI", key);
        // Start id 2 follows the id 1 used in start().
        service.onStartCommand(delete, 0, 2);
        Host.runUntil(() -> received("DELETED", "FROM_URI", key) != null);

        assertFalse(file.exists());
        // The DELETED broadcast carries the removed file's path under TO_PATH.
        assertEquals(file.getPath(), received("DELETED", "FROM_URI", key).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(control.getCacheItem(key).pinned);
        assertEquals(CacheItem.CacheStatus.READY, control.getCacheItem(key).status);
        // A key not in the map gives false.
        assertFalse(control.deleteCached("http://example.test/not-in-the-map.mp3"));

        // A delete that ends after the service is destroyed still completes.
        String late = "http://example.test/sounds/late.mp3";
        // This case uses deleteCached directly, and then destroys the service before waiting for
        // the result.
        control.setItemPinned(late, true);
        File lateFile = storeFile(late);
        assertTrue(control.deleteCached(late));
        controller.destroy();
        Host.runUntil(() -> received("DELETED", "FROM_URI", late) != null);
        assertFalse(lateFile.exists());
    }

    @Test
    public void itemsAnswerFromTheMapAndStatusChangesAreBroadcast() throws Exception {
        // The query is kept in the key but not in the file extension.
        String key = "http://example.test/sounds/buzz.ogg?v=2";
        control.setItemSizeAndStatus(key, 42, CacheItem.CacheStatus.QUEUED);
        control.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADING);
        Host.runUntil(() -> received("STATUS_CHANGE", "STATUS", "DOWNLOADING") != null);

        // Status broadcasts carry the key under FILE and the status name under STATUS.
        assertEquals(key, received("STATUS_CHANGE", "STATUS", "DOWNLOADING").getStringExtra(EXTRA + "FILE"));
        assertNotNull(received("STATUS_CHANGE", "STATUS", "QUEUED"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, control.getCacheItem(key).status);
        assertEquals(42, control.getCacheItem(key).size);
        assertTrue(control.isInCache(key));
        assertTrue(control.isPresent(key));
        assertFalse(control.isInCache("http://example.test/other.ogg"));

        String path = control.getFilePath(key);
        // Cache files sit directly in the cache directory.
        assertEquals(control.getCacheDirectory(), new File(path).getParent());
        assertTrue(path.endsWith(".ogg"));
        // The same last segment under a different URI still gives a different path, because the
        // name hashes the whole key.
        assertFalse(path.equals(control.getFilePath("http://example.test/other/buzz.ogg")));
        // getItemKey takes a bare file name as well as a path.
        assertEquals(key, control.getItemKey(AudioCacheService.getFileName(path)));
        assertEquals("", control.getItemKey("unknown.ogg"));
        // An unknown key reads as a READY item.
        assertEquals(CacheItem.CacheStatus.READY, control.getCacheItem("http://example.test/other.ogg").status);
    }

    @Test
    public void pastItsSizeTheLeastRecentlyUsedUnpinnedEntryGoes() throws Exception {
        String pinned = "http://example.test/pinned.mp3";
        String touched = "http://example.test/touched.mp3";
        String oldest = "http://example.test/oldest.mp3";
        control.setItemPinned(pinned, true);
        control.setItemStatus(touched, CacheItem.CacheStatus.DOWNLOADED);
        control.setItemStatus(oldest, CacheItem.CacheStatus.DOWNLOADED);
        File pinnedFile = storeFile(pinned);
        File touchedFile = storeFile(touched);
        File oldestFile = storeFile(oldest);
        // The lookup moves touched to the end of the access order, so the order becomes pinned,
        // oldest, touched.
        control.getCacheItem(touched);
        // Starting at 3 fills the map to exactly defaultCacheSize() entries, so nothing is evicted
        // yet.
        for (int i = 3; i < AudioCacheService.defaultCacheSize(); i++) {
            control.setItemStatus("http://example.test/" + i + ".mp3", CacheItem.CacheStatus.QUEUED);
        }
        assertTrue(control.isInCache(oldest));

        // This put goes one entry past the size. pinned is skipped, so oldest is the first
        // unpinned entry and is evicted with its file.
        control.setItemStatus("http://example.test/one-too-many.mp3", CacheItem.CacheStatus.QUEUED);
        Host.runUntil(() -> received("DELETED", "FROM_URI", oldest) != null);

        assertEquals(oldestFile.getPath(), received("DELETED", "FROM_URI", oldest).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(oldestFile.exists());
        assertFalse(control.isInCache(oldest));
        // touched survives because the earlier lookup counted as a use.
        assertTrue(control.isInCache(touched) && touchedFile.exists());
        assertTrue(control.isInCache(pinned) && pinnedFile.exists());
    }
}
