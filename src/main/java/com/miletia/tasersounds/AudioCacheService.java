/*
 * Keeps the active audio cache map, keyed by source URI, and drives the background workers that
 * download, load, save and update cache files. Work starts through intents (onStartCommand and the
 * AudioCacheControl methods). Results come back as local broadcasts to four inner receivers, which
 * onCreate registers and onDestroy unregisters. Each queued download raises a counter that keeps
 * the service in the foreground with a progress notification, and each end broadcast lowers it; at
 * zero the map is saved if its last change is newer than its last save. Loads and saves are
 * tracked by filename so only results for the file in flight count, and outcomes are re-sent as
 * AudioCache broadcasts. Maps are also held in a static registry keyed by cache filename.
 */
package com.miletia.tasersounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binding returns a LocalBinder wrapping this instance, so bound clients call the
 * AudioCacheControl methods directly on it.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Set in onCreate; every broadcast helper below goes through it, so calling them before
     * onCreate would throw a NullPointerException.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives any one service instance; putCacheMap creates it on first use. A
     * ConcurrentHashMap rejects null keys and values, which is why putCacheMap removes the entry
     * instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Capacity handed to every AudioCacheMap this class builds.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Number of queued downloads not yet ended. startForegroundNotification raises it, and each
     * end broadcast lowers it and clamps it at zero.
     */
    private int activeDownloads;

    /**
     * Source URIs with a download in flight. It is null rather than empty when there are none, so
     * checks go through isPendingDownload.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change only the text
     * and the bar on the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * A load waiting for a save to finish. The saver receiver starts it when that save ends in any
     * way; it is cleared when a load of the same file starts or completes.
     */
    private String pendingLoadFilename = "";
    /**
     * Cache file the active map belongs to. It is set by loadCacheFor, used as the default name
     * for save and load requests, and stamped on each download so results can be matched to it.
     */
    String currentFilename = "";
    /**
     * File being saved now. startSaver will not start a second save of the same name while it is
     * set, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * File being loaded now. startLoad will not start a duplicate, and the loader receiver uses it
     * to drop cancel and error results for other files.
     */
    private String loadingFilename;
    /**
     * Together with lastChangeTime this decides hasUnsavedChanges. It only moves forward when a
     * save succeeds, and then only to the time that save began.
     */
    private long lastSaveTime;
    private long savingStartTime;
    private long lastChangeTime;
    /**
     * Extra listener; statusCallback forwards each status change to it when it is set.
     */
    private AudioCacheControl.StatusListener statusListener;

    /**
     * Handles AudioCacheLoader results. A plain LOADED for the current file swaps in the loaded
     * map. A LOADED marked as merge-and-delete folds an older file into the active map and deletes
     * that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An empty or missing filename is ignored for LOADED.
            if ("com.miletia.tasersounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.miletia.tasersounds.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge mode: the loaded file is an older one whose entries join the active
                    // map, after which it is removed.
                    if (intent.getBooleanExtra("com.miletia.tasersounds.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // Merge is true, so entries of the map in use before the load are merged
                        // into the map now registered under this name. If no map is registered,
                        // loadCacheFor installs an empty one and calls startLoad.
                        loadCacheFor(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after loadCacheFor. If loadingFilename still holds this
                        // name, the startLoad inside it sees the same load running and does not
                        // start another.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.miletia.tasersounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.miletia.tasersounds.extra.FILENAME");
                // Compared with loadingFilename, so a stale cancel for an earlier file cannot
                // clear a newer load.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.miletia.tasersounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.miletia.tasersounds.extra.FILENAME");
                // A missing merge source is recorded so that wasNotFound reports it later; no
                // error is broadcast for it.
                if (intent.getBooleanExtra("com.miletia.tasersounds.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.miletia.tasersounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.miletia.tasersounds.extra.FILENAME");
                // Errors from merge loads are dropped; only the load being tracked reports an
                // error.
                if (!intent.getBooleanExtra("com.miletia.tasersounds.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater results. The updater is started by FileDownloaderReceiver to
     * record a finished download in a cache file other than the current one. Each result clears
     * the key from the pending set and, if the key was pending, lowers the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miletia.tasersounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.miletia.tasersounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.miletia.tasersounds.extra.PATH");
                    // The play request travels with the download. A PendingIntent that was
                    // cancelled meanwhile is ignored.
                    if (intent.getBooleanExtra("com.miletia.tasersounds.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.miletia.tasersounds.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) { }
                        }
                    }
                    // The count is lowered here only while the key is still pending, that is, if
                    // FileDownloaderReceiver did not already remove it on DOWNLOADED.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Each download() call that queued a download raised this count once.
                        // When the count reaches zero, the map is saved if it changed and
                        // the foreground notification is removed. The clamp keeps extra end
                        // broadcasts from driving the count below zero.
                        activeDownloads--;
                        // Saving here only starts a save of the active map under currentFilename;
                        // startSaver skips it if that name is already being saved.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // Not pending: the file is still announced so listeners learn it exists.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.miletia.tasersounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Same bookkeeping as SAVED, but no broadcast goes out for a cancelled update.
                String key = intent.getStringExtra("com.miletia.tasersounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.miletia.tasersounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.miletia.tasersounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles FileDownloader events. An event counts if it was stamped with currentFilename, or if
     * the active map already holds the URI. Status changes go to the map, pending keys and the
     * download count are kept up to date, and the notification shows progress.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String downloadFilename = intent.getStringExtra("com.miletia.tasersounds.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts while currentFilename is "a", then loadCacheFor switches
            // to "b". Its DOWNLOADED event names "a", so it is foreign; the active map is touched
            // only if it contains the URI, and the updater is asked to record the file in "a".
            boolean inCurrentCache = downloadFilename != null && downloadFilename.equals(currentFilename);
            // Marks the key pending without touching the count; the set ignores duplicates, so
            // repeated DOWNLOADING events change nothing further.
            if ("com.miletia.tasersounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.tasersounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (inCurrentCache || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.miletia.tasersounds.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.miletia.tasersounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.tasersounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (inCurrentCache || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.miletia.tasersounds.extra.TO_PATH");
                        // The finished file is pinned and marked downloaded in the active map.
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.miletia.tasersounds.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.miletia.tasersounds.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) { }
                            }
                        }
                        // Read before the key is removed from the set below, since removal would
                        // make isPendingDownload false. Downloads for the current file count even
                        // if their key is not in the set.
                        boolean isPending = inCurrentCache || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Sent after the pending set is updated, so a listener that checks
                        // isPendingDownload already sees false.
                        broadcastDownloaded(fromUri, toPath);
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the active map also held the URI, so the file named on the
                    // download gets its own record updated.
                    if (!inCurrentCache) {
                        // the download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.miletia.tasersounds.extra.TO_PATH");
                        // All three strings must be non-empty; otherwise nothing is forwarded and
                        // the other file's record stays as it was.
                        if (downloadFilename != null && !downloadFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.miletia.tasersounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every original extra, including the autoplay flag and intent.
                            // Filename, key and path are then set explicitly under the names the
                            // updater receiver reads back.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.miletia.tasersounds.extra.AUDIO_CACHE_FILENAME", downloadFilename);
                            updaterIntent.putExtra("com.miletia.tasersounds.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.miletia.tasersounds.extra.PATH", toPath);
                            // On API 26 and later a service started this way must call
                            // startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.miletia.tasersounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.tasersounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (inCurrentCache || cacheMap.contains(fromUri)) {
                        // Missing extras default to 0. Example: 5000000 of 10000000 bytes gives
                        // setProgress(10000000, 5000000), a half-full bar.
                        long bytesDownloaded = intent.getLongExtra("com.miletia.tasersounds.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.miletia.tasersounds.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.miletia.tasersounds.extra.TO_PATH");
                        String notificationFileName = "";
                        if (toPath != null) {
                            // Only the last path segment is shown; for example "/cache/clip.mp3"
                            // shows as "clip.mp3".
                            notificationFileName = getFileName(toPath);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(notificationFileName)
                                .setProgress((int)totalBytes, (int)bytesDownloaded, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.miletia.tasersounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.tasersounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (inCurrentCache || cacheMap.contains(fromUri)) {
                        // Status is updated even for a foreign download whose URI the active map
                        // holds; the count only drops for pending or current-file downloads.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (inCurrentCache || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.miletia.tasersounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.tasersounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (inCurrentCache || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        // With a message, the error broadcast carries it in the FILE extra.
                        // Without one, broadcastError sends an empty FILE.
                        String errorMessage = intent.getStringExtra("com.miletia.tasersounds.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.miletia.tasersounds.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.miletia.tasersounds.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (inCurrentCache || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheSaver results for the save this service started. Every outcome clears
     * savingFilename and starts any load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miletia.tasersounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.miletia.tasersounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Changes made while the save ran may be missing from it, so they stay unsaved.
                    lastSaveTime = savingStartTime;
                    // Broadcast before savingFilename is cleared and before the waiting load
                    // starts.
                    broadcastSaved(filename);
                    savingFilename = "";
                    // startLoad already clears pendingLoadFilename when the names match; this
                    // clear also covers a load that startLoad refused because the same file was
                    // already loading.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.miletia.tasersounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.miletia.tasersounds.extra.FILENAME");
                // Cancel and error leave lastSaveTime as it was, so hasUnsavedChanges stays true
                // and the next trigger saves again.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.miletia.tasersounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.miletia.tasersounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Each call raises the count. A second call for another download just updates the same
     * foreground notification, so every call must be matched by exactly one end broadcast that
     * lowers the count.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty key is ignored. A null map removes the entry, because the ConcurrentHashMap
     * cannot hold null.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(key, map);
            }
            else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes. The filename must not be null, since its length is
     * read first; an empty name returns false.
     */
    static boolean wasNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Writes "notfound_" plus the filename into this class's private preferences. apply() commits
     * in the background, and nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Attached to every map this service uses. It turns delete results reported by the map into
     * DELETED or error broadcasts.
     */
    private AudioCacheMap.ErrorListener errorListener = new AudioCacheMap.ErrorListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so errorListener above is already set when this map
     * is built. statusCallback is declared later, so onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), errorListener);

    /**
     * Unlike broadcastError, this names the file in FILE and puts the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.tasersounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.tasersounds.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.miletia.tasersounds.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An empty FILE means the error is not tied to one file.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.miletia.tasersounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.tasersounds.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or for an unknown name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
    }

    /**
     * Example: current "b", merge source "a". The map registered for "a" absorbs the entries of
     * the active map, becomes the active map and is registered under "b". File "a" is then
     * deleted, flagged as not found and dropped from the registry. Returns false and changes
     * nothing if "a" is the current file or has no map.
     */
    private boolean mergeAndDelete(String fromFilename) {
        if (fromFilename != null && fromFilename.length() > 0 && !fromFilename.equals(currentFilename)) {
            AudioCacheMap fromMap = getCacheMap(fromFilename);
            if (fromMap != null) {
                fromMap.errorListener = errorListener;
                fromMap.statusListener = statusCallback;
                // Skips merging a map into itself.
                if (fromMap != cacheMap && cacheMap != null) {
                    fromMap.mergeFrom(cacheMap);
                }
                cacheMap = fromMap;
                // Registered under the current name, so the next save of currentFilename writes
                // the merged map.
                putCacheMap(currentFilename, cacheMap);
                File file = getFileStreamPath(fromFilename);
                if (file.exists()) {
                    // The deletion result is not checked; the file is flagged as not found either
                    // way.
                    new FileDeleter(new FileDeleter.DeleteListener() {
                        @Override
                        public void onResult(boolean success) {
                        }
                    }).execute(file.getAbsolutePath());
                }
                markNotFound(this, fromFilename);
                if (fromFilename != null && fromFilename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(fromFilename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Saves under currentFilename. startSaver does nothing if that name is empty or already being
     * saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * This and the helpers below re-send worker results as AudioCache broadcasts with
     * CATEGORY_DEFAULT, carrying the URI and path or the filename.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.tasersounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.tasersounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.miletia.tasersounds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.tasersounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.tasersounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.miletia.tasersounds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.tasersounds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.tasersounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.miletia.tasersounds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.tasersounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.tasersounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.miletia.tasersounds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.tasersounds.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.tasersounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.tasersounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.tasersounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.tasersounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.tasersounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change at time 1000 and a save started at 1200 give lastSaveTime 1200 once SAVED
     * arrives, so this returns false. A change at 1300, during or after that save, makes it true
     * again.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A new binder is created for each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. The id "audio_cache" must match the one
        // getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY instance is replaced by a working map before listeners are attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), errorListener);
        }
        // Every status change then goes through statusCallback, which is what marks the map as
        // changed.
        cacheMap.statusListener = statusCallback;

        // Each receiver is registered once, and onDestroy sets it back to null after
        // unregistering.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.tasersounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.miletia.tasersounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.miletia.tasersounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.miletia.tasersounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.miletia.tasersounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.tasersounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.miletia.tasersounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.miletia.tasersounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Starts with no save in flight, so the first save of any name is allowed.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.tasersounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.miletia.tasersounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.miletia.tasersounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.miletia.tasersounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.tasersounds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.miletia.tasersounds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.miletia.tasersounds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so worker results arriving later are no longer seen by
     * this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver registers the map in the static registry before starting the saver; this
        // instance will not receive that save's result.
        saveIfChanged();

        // Detaching the listeners stops the map, which may stay in the registry, from calling back
        // into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.errorListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Every status change updates lastChangeTime, which hasUnsavedChanges compares with
     * lastSaveTime, announces the change and passes it on to statusListener.
     */
    private AudioCacheControl.StatusListener statusCallback = new AudioCacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.miletia.tasersounds.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.miletia.tasersounds.extra.STATUS", status.name());
            intent.putExtra("com.miletia.tasersounds.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * A null intent or action would throw here. START_NOT_STICKY means the system does not restart
     * the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.miletia.tasersounds.AudioCache.action.START")) {

        }
        else if (action.equals("com.miletia.tasersounds.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.miletia.tasersounds.extra.FILENAME");
            // An empty filename falls back to the current one. If both are empty, saveCache
            // reaches startSaver, which does nothing.
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // successful save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.miletia.tasersounds.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.miletia.tasersounds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.miletia.tasersounds.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoad(filename);
        }
        else if (action.equals("com.miletia.tasersounds.AudioCache.action.SET_ITEM")) {}
        else if (action.equals("com.miletia.tasersounds.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.miletia.tasersounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.miletia.tasersounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.miletia.tasersounds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.miletia.tasersounds.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.miletia.tasersounds.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.miletia.tasersounds.extra.FROM_URI");
            deleteCached(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * A set, so the same key added twice is stored once.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Safe to call with a null key or while no set exists; both give false.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Shared by the foreground notification and the progress updates. setOnlyAlertOnce keeps
     * frequent progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Unlike saveIfChanged, this saves whether or not anything changed, and under any filename;
     * startSaver registers the active map under that name.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * If a map is already registered for the file it becomes the active map, and with merge set it
     * first absorbs the entries of the old active map. Otherwise a new empty map is registered and
     * a load is started to fill it.
     */
    final void loadCacheFor(String filename, boolean merge) {
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), errorListener);
            cacheMap.statusListener = statusCallback;
            putCacheMap(filename, cacheMap);
            startLoad(filename);
        }
        else {
            newCacheMap.errorListener = errorListener;
            newCacheMap.statusListener = statusCallback;
            // Skipped when the registered map already is the active one, so a map is never merged
            // into itself.
            if (merge && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        // From here on, downloads stamped with the previous name are treated as foreign by
        // FileDownloaderReceiver.
        currentFilename = filename;
    }

    /**
     * Refuses an empty name and a second load of the file already loading. loadingFilename is set
     * before the loader starts so results can be matched to it.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.miletia.tasersounds.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * savingStartTime is taken here. The saver receiver copies it into lastSaveTime, so changes
     * made after this moment still count as unsaved.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.miletia.tasersounds.extra.FILENAME", filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * This setter and the ones below do nothing once onDestroy has cleared cacheMap.
     */
    @Override
    public final void setItemSize(String key, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(key, size);
        }
    }

    @Override
    public final void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(key, size, status);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setItemPinned(String key, boolean isPinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(key, isPinned);
        }
    }

    /**
     * Returns true if the URI is already pending, is already on disk, or was just queued. Returns
     * false with no map, an empty URI, or no connection, and then the count is not raised.
     */
    @Override
    public final boolean download(String fromUri, boolean overwriteExisting, boolean andPlay, PendingIntent playIntent) {

        // A repeat request for a URI in flight queues nothing and does not raise the count.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Both the map entry and the file on disk must exist. An entry whose file is gone
            // falls through to a new download.
            if (!overwriteExisting && cacheMap.exists(fromUri)) {
                String toPath = cacheMap.getFilePath(fromUri);
                File toFile = new File(toPath);
                if (toFile.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // Without a connection nothing is queued and the status stays as it was.
            if (ConnectivityUtils.isConnected()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                // The temporary path is stored in the map, while the downloader receives the final
                // path as TO_PATH.
                String toPath = cacheMap.getTempPath(fromUri);
                cacheMap.setTempPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.miletia.tasersounds.extra.FROM_URI", fromUri);
                intent.putExtra("com.miletia.tasersounds.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.miletia.tasersounds.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.miletia.tasersounds.extra.AUTOPLAY", andPlay);
                intent.putExtra("com.miletia.tasersounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.miletia.tasersounds.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    intent.putExtra("com.miletia.tasersounds.extra.AUTOPLAY_INTENT", playIntent);
                }
                intent.putExtra("com.miletia.tasersounds.extra.OVERWRITE", false);
                // Responses typed text/html are listed as unacceptable for an audio download.
                ArrayList<String> unacceptableMimetypes = new ArrayList<>();
                unacceptableMimetypes.add("text/html");
                intent.putStringArrayListExtra("com.miletia.tasersounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimetypes);
                // Only a queued download raises activeDownloads and puts the service in the
                // foreground; the downloader's result broadcasts lower it again.
                startForegroundNotification(notification);
                startService(intent);
                // Added after the downloader starts. Example: two calls for the same URI queue one
                // download and raise the count to 1.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * An empty string means there is no map, that is, after onDestroy.
     */
    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        else {
            return "";
        }
    }

    @Override
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Needs a map, a non-empty URI, a connection and an existing entry. It returns true even when
     * the entry has no path and so nothing changes.
     */
    @Override
    public final boolean deleteCached(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && ConnectivityUtils.isConnected() && cacheMap.exists(fromUri)) {
            final String key = fromUri;
            final String path = cacheMap.getFilePath(key);
            // The callback may run after onDestroy has dropped cacheMap.
            final AudioCacheMap map = cacheMap;
            // Deletion runs through FileDeleter, and the map is updated only when it reports
            // success.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleter(new FileDeleter.DeleteListener() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                map.setPinned(key, false);
                                map.setStatus(key, CacheItem.CacheStatus.READY);
                                broadcastDeleted(key, path);
                            }
                            else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else {
                    // The file is already gone, so the entry is just unpinned and marked ready.
                    cacheMap.setPinned(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Without a map this returns CacheItem.empty() rather than null.
     */
    @Override
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean isInCache(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        else {
            return false;
        }
    }

    @Override
    public final boolean isPresent(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.exists(fromUri);
        }
        else {
            return false;
        }
    }

    @Override
    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        else {
            return "";
        }
    }

    @Override
    public final String getItemKey(String filename) {
        if (cacheMap != null) {
            return cacheMap.getItemKey(filename);
        }
        else {
            return "";
        }
    }

    /**
     * Takes the text after the last '/', or after the last '\\' only if there is no '/'. Example:
     * "a\\b/c.mp3" gives "c.mp3", "clip" stays "clip", and a trailing separator gives an empty
     * string.
     */
    static String getFileName(String pathName) {
        if (pathName == null) {
            return "";
        }
        int separatorIndex = pathName.lastIndexOf('/');
        if (separatorIndex < 0) {
            separatorIndex = pathName.lastIndexOf('\\');
        }
        if (separatorIndex >= 0) {
            pathName = pathName.substring(separatorIndex + 1);
        }
        return pathName;
    }

}
