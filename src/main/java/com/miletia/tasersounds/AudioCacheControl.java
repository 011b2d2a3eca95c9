/*
 * Declares the operations a bound client calls on the audio cache, keyed by the URI an item is
 * downloaded from. They cover item setters, downloads and deletes, and lookups between keys and
 * cache file paths.
 */
package com.miletia.tasersounds;

import android.app.PendingIntent;

/**
 * What a bound client can do with the audio cache. AudioCacheService implements it, and its
 * LocalBinder hands the service out as one.
 */
public interface AudioCacheControl {

    /**
     * AudioCacheMap calls this only when an item's status actually changes. It passes the item's
     * key and the new status.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setItemSize(String key, int size);

    void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemPinned(String key, boolean isPinned);

    boolean download(String fromUri, boolean overwriteExisting, boolean andPlay, PendingIntent playIntent);

    String getCacheDirectory();

    boolean queueDownload(String fromUri);

    boolean deleteCached(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean isInCache(String fromUri);

    boolean isPresent(String fromUri);

    String getFilePath(String key);

    String getItemKey(String filename);
}
