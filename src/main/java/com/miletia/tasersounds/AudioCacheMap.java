/*
 * Every setter goes through itemFor, which creates a missing entry through put. put is the single
 * place where the map is trimmed back to size. fileName hashes each key to a file name, and
 * getFilePath, getTempPath and getItemKey all build on it. toJson and putJson round-trip the
 * entries in their access order for the saver and the loader.
 */
package com.miletia.tasersounds;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries of one cache file, keyed by the URI they are downloaded from. It holds at most
 * size entries: past that the least recently used entry that is not pinned is dropped, and its
 * file, if present, is deleted and reported to errorListener. Every status change is reported to
 * statusListener. The service, the loader, the saver and the updater use it from their own
 * threads, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface ErrorListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * With size 0, each put keeps the key it just added plus any pinned entries, and evicts the
     * one other unpinned entry.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * These listeners are package-visible and set after construction; maps built by the loader and
     * the updater leave them null.
     */
    ErrorListener errorListener;
    AudioCacheControl.StatusListener statusListener;

    /**
     * Once the map holds more entries than this, put evicts one.
     */
    private final int size;
    // Access order: the first entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, ErrorListener errorListener) {
        this.size = size;
        this.errorListener = errorListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public boolean exists(String key) {
        return contains(key);
    }

    /**
     * items.get moves the key to the end of the access order even on a read. So a lookup here
     * protects the entry from eviction, while contains does not.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a fresh item that is not stored: status READY, size 0. Changes made
        // to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        // itemFor may add the key, and adding it can evict another entry.
        changeStatus(key, itemFor(key), status);
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        CacheItem item = itemFor(key);
        item.size = size;
        // size is set before changeStatus, so a status listener already sees the new size.
        changeStatus(key, item, status);
    }

    public synchronized void setSize(String key, int size) {
        itemFor(key).size = size;
    }

    public synchronized void setPinned(String key, boolean pinned) {
        itemFor(key).pinned = pinned;
    }

    public synchronized void setTempPath(String key, String tempPath) {
        itemFor(key).tempPath = tempPath;
    }

    /**
     * A folder of the app's on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.miletia.tasersounds/files/audio_cache").getPath();
    }

    /**
     * One file a key in getDirectory(), named after the key and keeping the URI's extension.
     */
    public String getFilePath(String key) {
        // A null or empty key maps to "", not to the cache directory.
        if (key == null || key.length() == 0) {
            return "";
        }
        return new File(getDirectory(), fileName(key)).getPath();
    }

    public String getTempPath(String key) {
        return getFilePath(key) + ".tmp";
    }

    /**
     * The key whose file has this name (a path may be given), or "" when no entry has it.
     */
    public synchronized String getItemKey(String filename) {
        // File names can't be turned back into keys. So every key is hashed again and compared, in
        // access order, and iterating the key set does not reorder it.
        String name = AudioCacheService.getFileName(filename);
        for (String key : items.keySet()) {
            if (key != null && key.length() > 0 && fileName(key).equals(name)) {
                return key;
            }
        }
        return "";
    }

    /**
     * Takes the entries of other that this map lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Copies other's entries under other's lock and releases it before taking this lock. Two
        // maps merging into each other therefore never hold both locks at once.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey())) {
                    // The same CacheItem object ends up in both maps. Merged entries go through
                    // put, so they can evict entries of this map.
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Entries are written least recently used first. putJson appends them in array order, so a
     * reload rebuilds the same eviction order.
     */
    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("status", item.status.name())
                    .put("size", item.size)
                    .put("pinned", item.pinned)
                    .put("tempPath", item.tempPath));
        }
        return array;
    }

    synchronized void putJson(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            // A missing key or status makes getString throw JSONException, and an unknown status
            // name makes valueOf throw. Missing size, pinned and tempPath default to 0, false and
            // "".
            item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            item.size = object.optInt("size");
            item.pinned = object.optBoolean("pinned");
            item.tempPath = object.optString("tempPath");
            put(object.getString("key"), item);
        }
    }

    private void changeStatus(String key, CacheItem item, CacheItem.CacheStatus status) {
        // Setting the same status twice notifies only once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        items.put(key, item);
        // Example with size 3 holding A (pinned), B and C: put D gives 4 entries, A is skipped,
        // and B is removed and its file deleted. Each put removes at most one entry. If every
        // other entry is pinned, nothing is removed and the map grows past size.
        if (items.size() > size) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, CacheItem> eldest = iterator.next();
                // The new key sits last, so it is only reached when all others are pinned;
                // skipping it keeps the entry just added.
                if (!eldest.getValue().pinned && !eldest.getKey().equals(key)) {
                    iterator.remove();
                    deleteFile(eldest.getKey());
                    return;
                }
            }
        }
    }

    private void deleteFile(String key) {
        File file = new File(getFilePath(key));
        // A missing file is neither deleted nor reported to the listener.
        if (file.exists()) {
            boolean success = file.delete();
            if (errorListener != null) {
                errorListener.onDeleteResult(key, file.getPath(), success);
            }
        }
    }

    private static String fileName(String key) {
        // The name is the name-based UUID of the whole key, plus the extension of the last path
        // segment. Uri keeps the query out of the path, so ".../buzz.ogg?v=2" gives "<uuid>.ogg".
        // A segment with no dot, or no segment at all, gives no extension.
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + (dot >= 0 ? segment.substring(dot) : "");
    }
}
