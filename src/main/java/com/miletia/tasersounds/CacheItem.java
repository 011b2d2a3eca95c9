/*
 * Holds one mutable cache entry whose fields AudioCacheMap changes in place and writes to and from
 * JSON. A new item is READY, unpinned, size 0, with an empty temp path.
 */
package com.miletia.tasersounds;

/**
 * One entry of an AudioCacheMap. A pinned entry is never dropped to make room.
 */
public class CacheItem {

    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public CacheStatus status = CacheStatus.READY;
    public int size;
    public boolean pinned;
    public String tempPath = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}
