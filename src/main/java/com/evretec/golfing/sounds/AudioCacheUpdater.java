/*
 * Looks for a map AudioCacheService has registered under the filename, else reads the file, else
 * starts an empty map at the default size. It records the finished download on the key and writes
 * the whole map back, in one step on the IntentService worker thread. The autoplay extras go back
 * unchanged in the answer.
 */
package com.evretec.golfing.sounds;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file) and saves it, then answers SAVED, CANCELLED or ERROR echoing
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same foreground notification as AudioCacheSaver, required because this service is
        // started with startForegroundService.
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action get no answer, though onStartCommand has already gone to
        // the foreground.
        if (intent == null || !"com.evretec.golfing.sounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.evretec.golfing.sounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evretec.golfing.sounds.extra.KEY");
        String path = intent.getStringExtra("com.evretec.golfing.sounds.extra.PATH");
        String action;
        if (cancelled) {
            action = "com.evretec.golfing.sounds.AudioCacheUpdater.broadcast.CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                // A registered map is changed in place, so its holder sees the update at once; a
                // map read here is written back and then discarded.
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file starts a fresh map; any other read failure reaches the
                        // outer catch and gives ERROR.
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // setPath creates the entry if missing, which can evict the oldest entry and
                // delete its file once the map is full; setStatus then fires a registered map's
                // listener with DOWNLOADED.
                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                map.write(this, filename);
                action = "com.evretec.golfing.sounds.AudioCacheUpdater.broadcast.SAVED";
            } catch (Exception e) {
                action = "com.evretec.golfing.sounds.AudioCacheUpdater.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evretec.golfing.sounds.extra.KEY", key);
        broadcast.putExtra("com.evretec.golfing.sounds.extra.PATH", path);
        broadcast.putExtra("com.evretec.golfing.sounds.extra.AUTOPLAY",
                intent.getBooleanExtra("com.evretec.golfing.sounds.extra.AUTOPLAY", false));
        // The cast selects the Parcelable overload of putExtra; a missing extra is sent as null.
        broadcast.putExtra("com.evretec.golfing.sounds.extra.AUTOPLAY_INTENT",
                (PendingIntent) intent.getParcelableExtra("com.evretec.golfing.sounds.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
