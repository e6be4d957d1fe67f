/*
 * Lets bound clients read and change cache entries by key, start or delete downloads, and follow
 * status changes through StatusListener.
 */
package com.evretec.golfing.sounds;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients. Keys are track uris.
 */
public interface AudioCacheApi {
    interface StatusListener {
        /**
         * AudioCacheMap.setStatus calls this on every set, with the key and new status, even when
         * the status is unchanged.
         */
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }

    String getCacheDirectory();

    boolean containsItem(String key);

    void setItemSize(String cacheKey, int itemSize);

    void setItemSizeAndStatus(String cacheKey, int itemSize, CacheItem.CacheItemStatus status);

    void setItemFlag(String cacheKey, boolean flag);

    void setItemStatus(String cacheKey, CacheItem.CacheItemStatus status);

    boolean isItemSaved(String cacheKey);

    String getItemPath(String cacheKey);

    String getItemName(String cacheKey);

    CacheItem getItem(String cacheKey);

    boolean downloadItem(String cacheKey);

    boolean download(String cacheKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteItem(String cacheKey);
}
