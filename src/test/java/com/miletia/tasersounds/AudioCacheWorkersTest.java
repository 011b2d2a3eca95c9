/*
 * Drives AudioCacheService through Robolectric against a local HTTP server that serves a fixed
 * audio body under /audio/, a 200 HTML page under /page/ and a 404 HTML page elsewhere. Each test
 * sends commands to the service directly or starts the loader, then calls Host.runUntil, which
 * idles the main looper and starts any services the code asked for, until a wanted broadcast or
 * status shows up. Broadcasts are gathered in a list that the helpers search, so setup registers
 * the listener before the service is created.
 */
package com.miletia.tasersounds;

import static com.miletia.tasersounds.Host.BROADCAST;
import static com.miletia.tasersounds.Host.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * What goes through the four worker services, with audio served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheWorkersTest {

    /**
     * Body of every /audio/ answer and the bytes each downloaded file must equal; it is static, so
     * all tests share it.
     */
    private static final byte[] AUDIO = new byte[100000];

    /**
     * Every AudioCache broadcast since setup, in arrival order; received returns the first match.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean audio = path.startsWith("/audio/");
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
            // The length must match the body written: 100000 bytes of audio, or 5 for the page.
            // /page/ answers 200 with an HTML type, and any other path gets 404; /audio-gone/
            // fails the /audio/ prefix test, so it gets 404.
            exchange.sendResponseHeaders(audio || path.startsWith("/page/") ? 200 : 404, audio ? AUDIO.length : 5);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio ? AUDIO : "<p/>\n".getBytes());
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A non-zero last byte makes the byte comparison fail for a file whose tail was left
        // zero-filled instead of written.
        AUDIO[AUDIO.length - 1] = 7;

        // Registered before the service is created, so broadcasts caused by its first command are
        // collected too.
        Host.listen(broadcasts::add);
        // The START command with start id 1 brings the service up before the tests send further
        // commands.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent("com.miletia.tasersounds.AudioCache.action.START")).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void stop() {
        // Destroying the controller ends the service; stop(0) closes the server without waiting
        // for open exchanges.
        controller.destroy();
        server.stop(0);
    }

    /**
     * Returns the first collected broadcast whose action is BROADCAST plus name and whose
     * EXTRA-prefixed string extra equals value, or null; value must not be null.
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
     * Calls onStartCommand directly, so the command reaches the service without runUntil; the
     * pending intent's action, "play " plus the uri, is what played looks for.
     */
    private void download(String uri, boolean autoplay) {
        Intent intent = new Intent("com.miletia.tasersounds.AudioCache.action.DOWNLOAD");
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(service, 0, new Intent("play " + uri), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 2);
    }

    private void save(String filename) throws Exception {
        Intent intent = new Intent("com.miletia.tasersounds.AudioCache.action.SAVE_CACHE");
        intent.putExtra(EXTRA + "FILENAME", filename);
        service.onStartCommand(intent, 0, 3);
        // Blocks until the service reports this filename as saved, so a readMap right after sees
        // the file.
        Host.runUntil(() -> received("SAVED", "FILENAME", filename) != null);
    }

    /**
     * Saves an entry for key to filename, and drops the registered map so that a load reads the file.
     */
    private void saveToFile(String key, String filename) throws Exception {
        service.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
        save(filename);
        // With the registered map gone, a later load of filename has to read the file instead of
        // reusing memory.
        AudioCacheService.putCacheMap(filename, null);
    }

    /**
     * Once sent, the autoplay pending intent shows up among the application's recorded broadcasts,
     * not in the local broadcast list.
     */
    private boolean played(String uri) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (("play " + uri).equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadFetchesIntoTheCacheAndPins() throws Exception {
        String first = base + "/audio/zap.mp3";
        String second = base + "/audio/buzz.ogg";
        download(first, true);
        download(second, false);
        // Waits for both, since the two downloads may finish in either order.
        Host.runUntil(() -> received("DOWNLOADED", "FROM_URI", first) != null && received("DOWNLOADED", "FROM_URI", second) != null);

        for (String uri : new String[]{first, second}) {
            assertNotNull(received("DOWNLOADING", "FROM_URI", uri));
            assertEquals(service.getFilePath(uri), received("DOWNLOADED", "FROM_URI", uri).getStringExtra(EXTRA + "TO_PATH"));
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(uri).status);
            assertTrue(service.getCacheItem(uri).pinned);
        }
        // Only the request with autoplay set sent its pending intent.
        assertTrue(played(first));
        assertFalse(played(second));

        download(first, false);
        Host.runUntil(() -> received("ALREADY_IN_CACHE", "FROM_URI", first) != null);
        // A second request for a cached uri ends with ALREADY_IN_CACHE and leaves the item READY
        // instead of fetching it again.
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(first).status);
        // An empty uri is refused.
        assertFalse(service.queueDownload(""));
        // With no download left, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aMissingOrHtmlAnswerIsAnError() throws Exception {
        String missing = base + "/audio-gone/zap.mp3";
        String page = base + "/page/zap.mp3";
        service.queueDownload(missing);
        service.queueDownload(page);
        // Waits on item status rather than a broadcast, because both requests end as ERROR.
        Host.runUntil(() -> service.getCacheItem(missing).status == CacheItem.CacheStatus.ERROR
                && service.getCacheItem(page).status == CacheItem.CacheStatus.ERROR);

        List<String> errors = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + "ERROR").equals(intent.getAction())) {
                errors.add(intent.getStringExtra(EXTRA + "FILE"));
            }
        }
        assertEquals(2, errors.size());
        // The message passed to assertTrue prints every error text when no entry names both the
        // status code and the uri.
        assertTrue(errors.toString(), errors.stream().anyMatch(e -> e.contains("404") && e.contains(missing)));
        assertTrue(errors.toString(), errors.stream().anyMatch(e -> e.contains("text/html") && e.contains(page)));
        assertFalse(new File(service.getFilePath(missing)).exists());
        assertFalse(new File(service.getFilePath(page)).exists());
        // The HTML answer must leave neither the target file nor a partial .tmp file behind.
        assertFalse(new File(service.getFilePath(page) + ".tmp").exists());
    }

    @Test
    public void theMapIsSavedWhenTheLastDownloadEndsAndOnSaveCache() throws Exception {
        String uri = base + "/audio/save.mp3";
        // Makes saved-at-end.json the current cache file, so the end of the only queued download
        // writes it without a SAVE_CACHE command.
        service.loadCacheFor("saved-at-end.json", false);
        service.queueDownload(uri);
        Host.runUntil(() -> received("SAVED", "FILENAME", "saved-at-end.json") != null);

        AudioCacheMap saved = AudioCacheLoader.readMap(service, "saved-at-end.json");
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getItem(uri).status);
        assertTrue(saved.getItem(uri).pinned);
        // An explicit SAVE_CACHE writes the same map under another name.
        save("copy.json");
        assertTrue(AudioCacheLoader.readMap(service, "copy.json").contains(uri));
    }

    @Test
    public void loadCacheForBringsSavedEntriesBackAndKeepsNewOnes() throws Exception {
        String saved = "http://example.test/saved.mp3";
        String meanwhile = "http://example.test/meanwhile.mp3";
        saveToFile(saved, "loaded.json");

        service.loadCacheFor("loaded.json", false);
        // The load has only been requested; the entry appears once runUntil starts the loader.
        assertFalse(service.isInCache(saved));
        // These changes come before the load finishes: the file's DOWNLOADED replaces the
        // in-memory ERROR, while an entry absent from the file keeps its status.
        service.setItemStatus(saved, CacheItem.CacheStatus.ERROR);
        service.setItemStatus(meanwhile, CacheItem.CacheStatus.QUEUED);
        Host.runUntil(() -> received("LOADED", "FILENAME", "loaded.json") != null);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(saved).status);
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getCacheItem(meanwhile).status);

        service.loadCacheFor("missing.json", false);
        // Loading a file that was never saved ends in an ERROR broadcast whose FILE extra is
        // empty.
        Host.runUntil(() -> received("ERROR", "FILE", "") != null);
    }

    /**
     * Starts AudioCacheLoader with MERGE_AND_DELETE; like loadCacheFor, it only records the start,
     * which Host.runUntil carries out.
     */
    private void mergeLoad(String filename) {
        Intent intent = new Intent(service, AudioCacheLoader.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MERGE_AND_DELETE", true);
        service.startService(intent);
    }

    @Test
    public void aMergeLoadTakesTheOldFileIntoTheCurrentOneAndDeletesIt() throws Exception {
        String old = "http://example.test/old.mp3";
        String current = "http://example.test/current.mp3";
        saveToFile(old, "old.json");
        service.loadCacheFor("new.json", false);
        service.setItemStatus(current, CacheItem.CacheStatus.QUEUED);

        mergeLoad("old.json");
        // Waits for both the LOADED broadcast and the removal of old.json, so the asserts below
        // see the finished merge.
        Host.runUntil(() -> received("LOADED", "FILENAME", "old.json") != null && !service.getFileStreamPath("old.json").exists());
        assertTrue(service.isInCache(old) && service.isInCache(current));
        // The merged entry lands in the map of the current file, new.json, and the old file is
        // afterwards recorded as not found.
        assertTrue(AudioCacheService.getCacheMap("new.json").contains(old));
        assertTrue(AudioCacheService.wasNotFound(service, "old.json"));

        // A merge from a file that does not exist still ends with that file recorded as not found.
        mergeLoad("never-saved.json");
        Host.runUntil(() -> AudioCacheService.wasNotFound(service, "never-saved.json"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String uri = base + "/audio/other.mp3";
        service.loadCacheFor("first.json", false);
        service.queueDownload(uri);
        // Switching files while the download is pending does not move the entry: its result is
        // written to first.json, and the map of second.json, now current, does not hold it.
        service.loadCacheFor("second.json", false);
        Host.runUntil(() -> received("DOWNLOADED", "FROM_URI", uri) != null);

        AudioCacheMap saved = AudioCacheLoader.readMap(service, "first.json");
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getItem(uri).status);
        assertTrue(saved.getItem(uri).pinned);
        assertFalse(service.isInCache(uri));
    }
}
