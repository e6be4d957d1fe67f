package com.evretec.golfing.sounds;

/**
 * One entry of an AudioCacheMap: the state of a track's download and its cached file.
 */
public class CacheItem {
    public enum CacheItemStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public boolean downloaded;
    public CacheItemStatus status = CacheItemStatus.NONE;
    /** Basename of the cached file in the cache directory. */
    public String fileName = "";
    public String path = "";
    public long size;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
