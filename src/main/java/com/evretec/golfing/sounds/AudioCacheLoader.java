/*
 * Handles one request at a time on the IntentService worker thread. It parses the file with
 * AudioCacheMap.read and hands the map to AudioCacheService unless the service is being destroyed.
 * Then it broadcasts the outcome locally.
 */
package com.evretec.golfing.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache map saved under FILENAME, registers it with AudioCacheService.putCacheMap and
 * answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so a read still running on the worker thread skips
        // registering its map and reports CANCELLED; volatile makes the write visible to that
        // thread.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast at all.
        if (intent == null) return;
        String filename = intent.getStringExtra("com.evretec.golfing.sounds.extra.FILENAME");
        String action;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            // Cancellation is checked only after the read, so a cancelled request still reads the
            // whole file, and a failed read reports FILE_NOT_FOUND or ERROR even when cancelled.
            if (cancelled) {
                action = "com.evretec.golfing.sounds.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                action = "com.evretec.golfing.sounds.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            action = "com.evretec.golfing.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (Exception e) {
            // Any other failure, such as malformed JSON, a missing "items" array or an unknown
            // status name, becomes ERROR.
            action = "com.evretec.golfing.sounds.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filter to match this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evretec.golfing.sounds.extra.FILENAME", filename);
        broadcast.putExtra("com.evretec.golfing.sounds.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.evretec.golfing.sounds.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
