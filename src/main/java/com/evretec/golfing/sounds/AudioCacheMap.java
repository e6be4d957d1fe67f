/*
 * Keeps entries in insertion order in a LinkedHashMap whose removeEldestEntry enforces maxEntries
 * after each new key. Setters create missing entries through entry(), so setting anything on an
 * unknown key inserts it and may evict; getters never insert. read and write convert the map to
 * and from a JSON object holding maxEntries and an items array in the app's private files.
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater use these for persistence. Status
 * changes go to statusListener and evictions to deleteListener.
 */
package com.evretec.golfing.sounds;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache entries keyed by track uri, oldest first. Past maxEntries the oldest entry is dropped and
 * its file deleted. Loader threads use it too, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called from setStatus while this map's lock is held.
     */
    public AudioCacheApi.StatusListener statusListener;
    /**
     * Called during eviction from inside a put; read passes null, so evictions while loading
     * report nothing.
     */
    public DeleteListener deleteListener;

    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs only after a new key is inserted; with maxEntries 3, adding a fourth key makes
            // size 4 and evicts the first inserted one. Updating an existing key changes neither
            // size nor order, so it never evicts.
            if (size() <= maxEntries) return false;
            String path = eldest.getValue().path;
            File file = new File(path);
            // Counts as success when there was no path, the delete worked, or the file is already
            // gone; the entry leaves the map in every case.
            boolean success = path.isEmpty() || file.delete() || !file.exists();
            if (deleteListener != null) deleteListener.onDeleted(eldest.getKey(), path, success);
            return true;
        }
    };

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    /**
     * Fetch-or-create behind every setter; it takes no lock, so callers either hold this map's
     * lock or, like read, own a map not yet shared.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The live entry, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem get(String key) {
        // The fallback is not inserted, so looking up an unknown key never grows the map or causes
        // an eviction.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        return get(key).status;
    }

    public synchronized void setStatus(String key, CacheItem.CacheItemStatus status) {
        // The entry is created first, which can evict an older one, and the listener fires on
        // every call even if the status is the same.
        entry(key).status = status;
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    public synchronized void setCached(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public synchronized boolean isCached(String key) {
        return get(key).downloaded;
    }

    public synchronized String getPath(String key) {
        return get(key).path;
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = entry(key);
        item.path = path;
        // fileName is the last path segment, e.g. "/x/audio_cache/f.mp3" gives "f.mp3"; an empty
        // path gives "".
        item.fileName = new File(path).getName();
    }

    public synchronized String getName(String key) {
        return get(key).fileName;
    }

    public synchronized void setSize(String key, long size) {
        entry(key).size = size;
    }

    public synchronized void setSizeAndStatus(String key, long size, CacheItem.CacheItemStatus status) {
        entry(key).size = size;
        // Goes through setStatus so the status listener is told; re-entering the lock works
        // because Java monitors are reentrant.
        setStatus(key, status);
    }

    /**
     * A new file path in the cache directory for key, with the extension of the uri's file name.
     */
    public String newPath(String key) {
        String name = key.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return new File(getDirectory(), UUID.randomUUID() + (dot >= 0 ? name.substring(dot) : "")).getPath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getPath();
    }

    /**
     * Adds the entries of other that this map lacks, and takes other's entry where only other's
     * is downloaded.
     */
    public void merge(AudioCacheMap other) {
        // Snapshots other's entries under other's lock, then updates this map under its own, so
        // the two locks are never held together. The CacheItem objects are shared, not copied, and
        // each new key can evict this map's oldest entry.
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                // If this map has key k not downloaded and other has k downloaded, other's item
                // replaces it in place; if both are downloaded, this map keeps its own.
                if (mine == null || (!mine.downloaded && e.getValue().downloaded)) items.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Reads a map written by write from the app's files folder. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // Without a saved maxEntries the default size is used; if the file lists more items than
        // maxEntries, the oldest are evicted during loading and their files deleted.
        AudioCacheMap map = new AudioCacheMap(json.optInt("maxEntries", AudioCacheService.defaultCacheSize()), null);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            String key = o.getString("key");
            CacheItem item = map.entry(key);
            item.downloaded = o.optBoolean("downloaded");
            // A missing status reads as NONE; an unknown name throws IllegalArgumentException.
            item.status = CacheItem.CacheItemStatus.valueOf(o.optString("status", "NONE"));
            item.size = o.optLong("size");
            // setPath also rebuilds fileName, which the JSON does not store; a missing path gives
            // "".
            map.setPath(key, o.optString("path"));
        }
        return map;
    }

    void write(Context context, String filename) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // The JSON is built under the lock but the file is written outside it, so setters wait
        // only while the snapshot is taken.
        synchronized (this) {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                array.put(new JSONObject().put("key", e.getKey()).put("downloaded", item.downloaded)
                        .put("status", item.status.name()).put("path", item.path).put("size", item.size));
            }
            json.put("maxEntries", maxEntries).put("items", array);
        }
        // MODE_PRIVATE replaces the file's contents; items are written in insertion order, so read
        // restores the same eviction order.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
