package com.evretec.golfing.sounds;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients. Keys are track uris.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }

    String getCacheDirectory();

    boolean containsItem(String key);

    void setItemSize(String filename, int itemSize);

    void setItemSizeAndStatus(String filename, int itemSize, CacheItem.CacheItemStatus status);

    void setItemFlag(String filename, boolean flag);

    void setItemStatus(String filename, CacheItem.CacheItemStatus status);

    boolean isItemSaved(String filename);

    String getItemPath(String filename);

    String getItemName(String filename);

    CacheItem getItem(String filename);

    boolean downloadItem(String cacheKey);

    boolean download(String cacheKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteItem(String filename);
}
