/*
 * Keeps an in-memory map of cached audio items for one named cache file, starts downloads through
 * FileDownloader, and saves or loads that map through AudioCacheSaver and AudioCacheLoader. Each
 * helper reports back by local broadcast, and four inner receivers turn those reports into item
 * status changes, pending-key bookkeeping and an active-download counter. When that counter drops
 * to zero, the map is saved if it changed since the last save and the foreground notification is
 * removed. A static registry of maps keyed by cache file name is filled before a save starts and
 * read after a load completes. onCreate must run first, since it creates the broadcast manager,
 * the notification channel and the receivers that every other path relies on.
 */
package com.evretec.golfing.sounds;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheApi call is delegated to cacheMap and returns a neutral value ("", false, an
 * empty item) once onDestroy has set that map to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handles the downloader's per-item reports. Each branch acts only when the download was
     * started under the current cache file, or when the key already exists in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // download() stamps currentFileName into this extra when it starts a download, so the
            // value names the cache file that was current at that moment, not the one current now.
            String cacheFileName = intent.getStringExtra("com.evretec.golfing.sounds.extra.AUDIO_CACHE_FILENAME");
            // Whether the download belongs to the cache file currently in use
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);
            if ("com.evretec.golfing.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.golfing.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A key from another cache file that is absent from the current map is ignored
                    // here. Such keys are neither marked downloading nor added to the pending set.
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.evretec.golfing.sounds.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                        // The pending set ignores duplicates, so a key that download() already
                        // added is not counted twice.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            } else if ("com.evretec.golfing.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.golfing.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.evretec.golfing.sounds.extra.TO_PATH");
                        // cacheStatusCallback is installed as the map's status listener, and it is
                        // what advances lastActivityTime. That makes isModifiedSinceSave true, so
                        // the saveCurrent call below has something to write.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.evretec.golfing.sounds.extra.AUTOPLAY", false);
                        // The optional PendingIntent is fired once the file is in place. A
                        // cancelled PendingIntent is swallowed, so the cache bookkeeping below
                        // still runs.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.golfing.sounds.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // This must be computed before the key is removed from pendingDownloads,
                        // because isPending reads that set. After the removal it would be false
                        // for every key.
                        boolean removeFromForeground = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // The set is nulled when it becomes empty, so isPending's null check
                            // covers the empty case. addPendingDownload recreates the set on the
                            // next add.
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (removeFromForeground) {
                            // activeDownloads counts downloads that entered the foreground.
                            // Clamping at zero absorbs extra decrements. Only when the last
                            // download finishes is the map saved (if modified) and the
                            // notification removed, because stopForeground(true) also dismisses
                            // it.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // The result is also forwarded to AudioCacheUpdater with SET_DOWNLOADED, so it
                    // can be recorded for the cache file the download was started under. Example:
                    // a download starts under "a.cache" and the service then switches to
                    // "b.cache". The result arrives with isCurrent false, and if b's map lacks the
                    // key, only this forwarding path runs.
                    if (!isCurrent) {
                        // We should queue this update which is not for the file currently being processed
                        String toPath = intent.getStringExtra("com.evretec.golfing.sounds.extra.TO_PATH");
                        // Nothing is forwarded unless the file name, key and path are all present
                        // and non-empty.
                        if (cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent queue = new Intent("com.evretec.golfing.sounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras are copied first, so the three explicit puts
                                // below override any extras with the same names.
                                queue.putExtras(intent.getExtras());
                            }
                            queue.putExtra("com.evretec.golfing.sounds.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            queue.putExtra("com.evretec.golfing.sounds.extra.KEY", fromUri);
                            queue.putExtra("com.evretec.golfing.sounds.extra.PATH", toPath);
                            // On Android O and later, a service started this way must call
                            // startForeground soon after it starts. Below O, ContextCompat falls
                            // back to startService.
                            ContextCompat.startForegroundService(AudioCacheService.this, queue);
                        }
                    }
                }
            } else if ("com.evretec.golfing.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.golfing.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // Missing extras default to 0. Both values are narrowed to int for the
                        // progress bar, which is enough for byte counts up to Integer.MAX_VALUE.
                        long progressBytes = intent.getLongExtra("com.evretec.golfing.sounds.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.evretec.golfing.sounds.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.evretec.golfing.sounds.extra.TO_PATH");
                        String basename = "";
                        // Example: "/data/files/abc.mp3" gives "abc.mp3". A path with only
                        // backslashes is split on the last backslash. A path with neither
                        // separator is shown whole.
                        if (toPath != null) {
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) pos = toPath.lastIndexOf('\\');
                            basename = pos >= 0 ? toPath.substring(pos + 1) : toPath;
                        }
                        // setContentText changes the shared builder, so later builds keep this
                        // text until download() resets it to "".
                        Notification downloadingNotification = getNotificationBuilder()
                                .setContentText(basename)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Using the same id as startForeground replaces the ongoing foreground
                        // notification instead of posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, downloadingNotification);
                    }
                }
            } else if ("com.evretec.golfing.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.golfing.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // The counter is adjusted only for downloads this instance tracked. Unlike
                        // DOWNLOADED, nothing is marked cached and no autoplay or result broadcast
                        // follows.
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.evretec.golfing.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.golfing.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                        String err = intent.getStringExtra("com.evretec.golfing.sounds.extra.ERROR_MESSAGE");
                        // The downloader's message is passed on in the FILE extra, the same extra
                        // broadcastError fills with an empty string. An empty or missing message
                        // produces the generic error instead.
                        if (err != null && err.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.evretec.golfing.sounds.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.evretec.golfing.sounds.extra.FILE", err);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Reacts only to reports about the file named in savingFileName. Every outcome clears that
     * marker, and if a file name is queued, it is then loaded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.golfing.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.golfing.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // lastSaveTime moves only on success, so after a cancel or error
                    // isModifiedSinceSave stays true and the next saveCurrent tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // The marker is cleared before loadCache, so a later startSaving for the same
                    // name is not blocked.
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.evretec.golfing.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.golfing.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.evretec.golfing.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.golfing.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Load reports come in two modes, chosen by the MERGE_AND_DELETE extra: merging another cache
     * file into the current one, or a normal load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.golfing.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.golfing.sounds.extra.FILENAME");
                // In merge mode, the loaded map is looked up by its file name and the current
                // map's entries are merged into it. It then becomes the current map under
                // currentFileName. The source file is deleted and flagged as not found.
                if (intent.getBooleanExtra("com.evretec.golfing.sounds.extra.MERGE_AND_DELETE", false)) {
                    boolean successfulMerge = false;
                    if (filename != null && filename.length() > 0) {
                        // Merging the current file into itself is skipped, so successfulMerge
                        // stays false and nothing is broadcast.
                        if (!filename.equals(currentFileName)) {
                            AudioCacheMap sourceMap = getCacheMap(filename);
                            if (sourceMap != null) {
                                // Merge the current map into the loaded one and make it current
                                sourceMap.deleteListener = deleteListener;
                                sourceMap.statusListener = cacheStatusCallback;
                                // The identity check keeps a map from being merged into itself.
                                if (sourceMap != cacheMap && cacheMap != null) {
                                    sourceMap.merge(cacheMap);
                                }
                                cacheMap = sourceMap;
                                // The same map is briefly registered under both names. The remove
                                // below drops the source name.
                                putCacheMap(currentFileName, cacheMap);
                                // Delete the merged cache file
                                File cacheFile = getFileStreamPath(filename);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The result of deleting the file is ignored. The not-found
                                    // flag is set whether or not the file is gone.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    }).execute(cacheFilePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) cacheMaps.remove(filename);
                                successfulMerge = true;
                            }
                        }
                        if (successfulMerge) {
                            // Advancing lastActivityTime marks the merged map as changed, so the
                            // next saveCurrent writes it under the current name.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                } else {
                    // A normal load is accepted only if its file is still the current one.
                    // setCurrentFile with keepPrevious true takes the registered map and merges
                    // cacheMap into it when the two are different objects, so items added while
                    // the load ran survive.
                    if (filename != null && filename.length() > 0 && filename.equals(currentFileName)) {
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFileName)) queuedFileName = "";
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // The marker is cleared only after setCurrentFile. If no map is registered
                        // under the name, the loadCache call inside setCurrentFile still sees the
                        // name as loading and does not start a second load.
                        loadingFileName = "";
                    } else if (filename != null && filename.equals(loadingFileName)) {
                        // A dropped load clears its marker too, so the name can be loaded again.
                        loadingFileName = "";
                    }
                }
            } else if ("com.evretec.golfing.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.golfing.sounds.extra.FILENAME");
                // A cancel for any file other than the one being loaded is ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.evretec.golfing.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.golfing.sounds.extra.FILENAME");
                // A missing source file in merge mode is only recorded in preferences. There is no
                // error broadcast, and loadingFileName is untouched because merge loads never set
                // it.
                if (intent.getBooleanExtra("com.evretec.golfing.sounds.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.evretec.golfing.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.golfing.sounds.extra.FILENAME");
                // Errors during merge loads are silent. Only an error for the tracked normal load
                // is broadcast and clears the marker.
                if (!intent.getBooleanExtra("com.evretec.golfing.sounds.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles the outcome of the SET_DOWNLOADED handoff made for downloads that finished under
     * another cache file. The downloaded broadcast goes out for every key, but the counter changes
     * only for keys this instance tracked.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.golfing.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evretec.golfing.sounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.evretec.golfing.sounds.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.evretec.golfing.sounds.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.golfing.sounds.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    // Same bookkeeping as a completed download: remove the key, shrink the
                    // counter, and save and leave the foreground when it reaches zero.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.evretec.golfing.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.evretec.golfing.sounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evretec.golfing.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evretec.golfing.sounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Created in onCreate. Every broadcast helper and receiver registration uses it, so none of
     * them can run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the cache file cacheMap belongs to; it stays empty until setCurrentFile runs.
     * download() stamps it into each download, and the downloader receiver compares it to detect
     * stale results.
     */
    String currentFileName = "";
    /**
     * Name of the load in progress, or "" when there is none; it is null before onCreate.
     * loadCache refuses to start a second load with the same name.
     */
    private String loadingFileName;
    /**
     * Name of the save in progress, or "" when there is none. startSaving refuses a second save
     * with the same name, and the saver receiver matches reports against it.
     */
    private String savingFileName;
    /**
     * File to load once the current save finishes. Both loadCache and the saver receiver clear it
     * after loading it.
     */
    private String queuedFileName = "";
    /**
     * Both values are millisecond timestamps starting at 0. The map counts as modified only while
     * lastActivityTime is newer than lastSaveTime.
     */
    private long lastActivityTime;
    private long lastSaveTime;

    /**
     * Keys of downloads this instance is tracking that have not finished yet. The field is null
     * rather than empty when there are none.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and shared by every notification, so text set on it carries over into later
     * builds.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground. It rises in startForegroundNotification, falls
     * on each finish, cancel or error, and never goes below zero.
     */
    private int activeDownloads;

    /**
     * Process-wide registry of maps keyed by cache file name, created lazily as a
     * ConcurrentHashMap and shared by all instances of the service.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Null or empty keys are ignored. A null map removes the key's entry instead of storing null,
     * which ConcurrentHashMap would reject.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before anything is registered, or when the name has no
     * map.
     */
    public static AudioCacheMap getCacheMap(String key) {
        return key != null && key.length() > 0 && cacheMaps != null ? cacheMaps.get(key) : null;
    }

    /**
     * The key must not be null. An empty key reports false without reading preferences.
     */
    static boolean isNotFound(Context context, String key) {
        if (key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            return preferences != null && preferences.getBoolean("notfound_" + key, false);
        }
        return false;
    }

    /**
     * The "notfound_" flag is only ever set to true here. apply() writes to disk asynchronously,
     * but the in-memory preferences reflect the flag immediately.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Called when the last download ends and from onDestroy. It is a no-op when nothing changed
     * since the last successful save.
     */
    private void saveCurrent() {
        if (isModifiedSinceSave()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Example: lastActivityTime 5000 and lastSaveTime 4000 gives true. After a successful save,
     * SAVED sets lastSaveTime to the current time, which is at least 5000, so the result is false
     * until the next status change.
     */
    private boolean isModifiedSinceSave() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Sent instead of starting a download when the item is flagged cached and its file still
     * exists.
     */
    private void broadcastAlreadyInCache(String cacheKey, String cachePath) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.golfing.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.golfing.sounds.extra.FROM_URI", cacheKey);
        intent.putExtra("com.evretec.golfing.sounds.extra.TO_PATH", cachePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.golfing.sounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.golfing.sounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.golfing.sounds.AudioCache.broadcast.SAVED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.golfing.sounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is an empty string, which tells a generic error apart from
     * broadcastErrorMessage, where FILE carries the item key.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.evretec.golfing.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.golfing.sounds.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes in FILE and the text in ERROR_MESSAGE, whereas the downloader-error path puts
     * its text in FILE.
     */
    void broadcastErrorMessage(String cacheKey, String message) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.golfing.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.golfing.sounds.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.evretec.golfing.sounds.extra.FILE", cacheKey);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.golfing.sounds.AudioCache.broadcast.LOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.golfing.sounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String cacheKey, String localPath) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.golfing.sounds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.golfing.sounds.extra.FROM_URI", cacheKey);
        intent.putExtra("com.evretec.golfing.sounds.extra.TO_PATH", localPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String cacheKey, String localPath) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.golfing.sounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.golfing.sounds.extra.FROM_URI", cacheKey);
        intent.putExtra("com.evretec.golfing.sounds.extra.TO_PATH", localPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String cacheKey, String localPath) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.golfing.sounds.AudioCache.broadcast.DELETED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.golfing.sounds.extra.FROM_URI", cacheKey);
        intent.putExtra("com.evretec.golfing.sounds.extra.TO_PATH", localPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the "audio_cache" channel that onCreate registers on Android O and later. The builder
     * is ongoing and alerts only once, so progress updates do not sound repeatedly.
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
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every call counts one more download. Repeated startForeground calls with the same id only
     * replace the notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Makes the map registered under filename current. If none is registered, an empty map is
     * registered and a load is requested, and the LOADED report later completes the switch.
     */
    void setCurrentFile(String filename, boolean keepPrevious) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // The placeholder is registered before loadCache, so items touched while the load runs
            // land in the map that the LOADED handler will merge.
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = cacheStatusCallback;
            putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = cacheStatusCallback;
            // With keepPrevious true, the previous map's entries are merged into the target,
            // unless both are the same object.
            if (keepPrevious && cacheMap != null) {
                if (map != cacheMap) map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // The name changes last. Until then, download stamps and the loader's equality check still
        // see the previous file.
        currentFileName = filename;
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Turns deletion results reported by the map into DELETED or error broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String cachedPath, boolean success) {
            if (success) {
                broadcastDeleted(key, cachedPath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, cachedPath));
            }
        }
    };

    /**
     * Every status change counts as activity, so the map becomes due for saving. The change is
     * broadcast with the enum's name as the STATUS extra, then passed to statusListener if one is
     * set.
     */
    private AudioCacheApi.StatusListener cacheStatusCallback = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.evretec.golfing.sounds.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.evretec.golfing.sounds.extra.STATUS", status.name());
            intent.putExtra("com.evretec.golfing.sounds.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener above is already non-null here.
     * The status listener is attached later, in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /// AudioCacheApi implementation
    @Override
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    @Override
    public final boolean containsItem(String key) {
        return cacheMap != null && cacheMap.contains(key);
    }

    @Override
    public final void setItemSize(String cacheKey, int itemSize) {
        if (cacheMap != null) cacheMap.setSize(cacheKey, itemSize);
    }

    @Override
    public final void setItemSizeAndStatus(String cacheKey, int itemSize, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) cacheMap.setSizeAndStatus(cacheKey, itemSize, status);
    }

    @Override
    public final void setItemFlag(String cacheKey, boolean flag) {
        if (cacheMap != null) cacheMap.setCached(cacheKey, flag);
    }

    @Override
    public final void setItemStatus(String cacheKey, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) cacheMap.setStatus(cacheKey, status);
    }

    @Override
    public final boolean isItemSaved(String cacheKey) {
        return cacheMap != null && cacheMap.isCached(cacheKey);
    }

    @Override
    public final String getItemPath(String cacheKey) {
        return cacheMap != null ? cacheMap.getPath(cacheKey) : "";
    }

    @Override
    public final String getItemName(String cacheKey) {
        return cacheMap != null ? cacheMap.getName(cacheKey) : "";
    }

    @Override
    public final CacheItem getItem(String cacheKey) {
        return cacheMap != null ? cacheMap.get(cacheKey) : CacheItem.empty();
    }

    @Override
    public final boolean downloadItem(String cacheKey) {
        // Shorthand for a download with no overwrite and no autoplay.
        return download(cacheKey, false, false, null);
    }

    @Override
    public final boolean download(String cacheKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already in flight reports success without starting a second download.
        if (isPending(cacheKey)) return true;

        if (cacheMap != null && cacheKey != null && cacheKey.length() > 0) {
            // If the key is flagged cached and its file exists, the status is set to READY and
            // ALREADY_IN_CACHE is sent. If the file is missing, it falls through and downloads
            // again.
            if (!overwrite && cacheMap.isCached(cacheKey)) {
                String cachePath = cacheMap.getPath(cacheKey);
                File cacheFile = new File(cachePath);
                if (cacheFile.exists()) {
                    cacheMap.setStatus(cacheKey, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(cacheKey, cachePath);
                    return true;
                }
            }
            // Offline, the method returns false and leaves the item's status unchanged.
            if (NetworkState.isConnected()) {
                cacheMap.setStatus(cacheKey, CacheItem.CacheItemStatus.QUEUED);
                File cachePath = new File(cacheMap.getDirectory());
                cachePath.mkdirs();
                // A new target path is assigned to the key before the intent is built, so TO_PATH
                // carries that path.
                String tempPath = cacheMap.newPath(cacheKey);
                cacheMap.setPath(cacheKey, tempPath);
                Intent itemIntent = new Intent(this, FileDownloader.class);
                itemIntent.putExtra("com.evretec.golfing.sounds.extra.FROM_URI", cacheKey);
                itemIntent.putExtra("com.evretec.golfing.sounds.extra.TO_PATH", cacheMap.getPath(cacheKey));
                itemIntent.putExtra("com.evretec.golfing.sounds.extra.ACCEPT_HEADER", "audio/*");
                itemIntent.putExtra("com.evretec.golfing.sounds.extra.AUTOPLAY", autoplay);
                itemIntent.putExtra("com.evretec.golfing.sounds.extra.AUDIO_CACHE_FILENAME", currentFileName);
                itemIntent.putExtra("com.evretec.golfing.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) itemIntent.putExtra("com.evretec.golfing.sounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader is always told not to overwrite. The overwrite argument only
                // skips the already-cached check above.
                itemIntent.putExtra("com.evretec.golfing.sounds.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // The downloader is given text/html as an unacceptable MIME type.
                unacceptableMimeTypes.add("text/html");
                itemIntent.putStringArrayListExtra("com.evretec.golfing.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Only a started download enters the foreground and raises activeDownloads.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // The foreground starts before the downloader does, and the key is marked pending
                // right after, so isPending blocks a repeat request.
                startService(itemIntent);
                addPendingDownload(cacheKey);
                return true;
            }
        }
        return false;
    }

    /**
     * Null-safe on both the set and the key.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    public final boolean deleteItem(String cacheKey) {
        // Returns true only when the device is connected and the item is flagged cached, even if
        // the path turns out to be empty and nothing is deleted.
        if (cacheMap != null && cacheKey != null && cacheKey.length() > 0) {
            if (NetworkState.isConnected() && cacheMap.isCached(cacheKey)) {
                String cachePath = cacheMap.getPath(cacheKey);
                if (cachePath != null && cachePath.length() > 0) {
                    File cacheFile = new File(cachePath);
                    if (cacheFile.exists()) {
                        // The file is deleted asynchronously. On success the flag is cleared, the
                        // status is set to READY and DELETED is broadcast. On failure an error
                        // message naming the path is sent.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    cacheMap.setCached(cacheKey, false);
                                    cacheMap.setStatus(cacheKey, CacheItem.CacheItemStatus.READY);
                                    broadcastDeleted(cacheKey, cachePath);
                                } else {
                                    broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, cachePath));
                                }
                            }
                        }).execute(cachePath);
                    } else {
                        // A file that is already gone only clears the flag and resets the status.
                        // No DELETED broadcast is sent.
                        cacheMap.setCached(cacheKey, false);
                        cacheMap.setStatus(cacheKey, CacheItem.CacheItemStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Null, empty, or already-loading names are ignored. The marker is set before startService so
     * that a second call made right after is refused.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.evretec.golfing.sounds.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(queuedFileName)) queuedFileName = "";
        }
    }

    /**
     * Saves the current map under any name. startSaving applies the guards.
     */
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Optional extra observer that cacheStatusCallback forwards to after broadcasting.
     */
    private AudioCacheApi.StatusListener statusListener;

    private void startSaving(String filename, AudioCacheMap cacheMap) {
        // The map is registered under filename before the saver starts, so it can be looked up by
        // that name. A second save with the same name is refused until a report clears
        // savingFileName.
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            intent.putExtra("com.evretec.golfing.sounds.extra.FILENAME", filename);
            savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /// Service implementation
    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the receiver registrations below use it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. This one is low importance,
        // hidden on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A missing map, or the shared EMPTY map, is replaced so that listeners are never attached
        // to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = cacheStatusCallback;
        // Each receiver is registered at most once. The saver and loader markers are reset to ""
        // as their receivers are registered.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.evretec.golfing.sounds.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.evretec.golfing.sounds.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.evretec.golfing.sounds.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.evretec.golfing.sounds.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.evretec.golfing.sounds.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.evretec.golfing.sounds.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.evretec.golfing.sounds.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.evretec.golfing.sounds.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.evretec.golfing.sounds.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.evretec.golfing.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.evretec.golfing.sounds.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.evretec.golfing.sounds.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.evretec.golfing.sounds.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.evretec.golfing.sounds.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.evretec.golfing.sounds.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so late reports no longer reach this
        // service. saveCurrent still runs while cacheMap is set, and only afterwards are the
        // listeners detached and the map dropped.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must not be null. START_NOT_STICKY means the system does not
        // restart a killed service with a null intent.
        String action = intent.getAction();

        // START and SET_ITEM do nothing beyond making sure the service is running.
        if (action.equals("com.evretec.golfing.sounds.AudioCache.action.START")) {

        } else if (action.equals("com.evretec.golfing.sounds.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.evretec.golfing.sounds.extra.FILENAME");
            // An empty FILENAME falls back to the current file. If both are empty, startSaving
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Without ONLY_IF_CHANGED, the map is always saved. With it, the map is saved only
            // when it changed since the last save.
            if (!intent.getBooleanExtra("com.evretec.golfing.sounds.extra.ONLY_IF_CHANGED", false) || isModifiedSinceSave()) {
                saveCache(filename);
            }

        } else if (action.equals("com.evretec.golfing.sounds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.evretec.golfing.sounds.extra.FILENAME");
            // The same fallback as SAVE_CACHE. loadCache ignores an empty name or a name already
            // loading.
            if ((filename == null || filename.length() == 0 ) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadCache(filename);

        } else if (action.equals("com.evretec.golfing.sounds.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.evretec.golfing.sounds.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.evretec.golfing.sounds.extra.FROM_URI");
            boolean autoplay = intent.getBooleanExtra("com.evretec.golfing.sounds.extra.AUTOPLAY", false);
            boolean overwrite = intent.getBooleanExtra("com.evretec.golfing.sounds.extra.OVERWRITE", false);
            // The result of download is not reported back to the sender.
            download(key, overwrite, autoplay, intent.getParcelableExtra("com.evretec.golfing.sounds.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.evretec.golfing.sounds.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.evretec.golfing.sounds.extra.FROM_URI");
            deleteItem(key);
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder holding this service, through which clients reach
        // the AudioCacheApi methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
