/*
 * Saves a registered cache map to the app's private file on the IntentService worker thread, one
 * request at a time. The answer goes out as a local broadcast. startForegroundService requires the
 * started service to call startForeground soon after, so every start first posts an ongoing
 * low-importance notification. AudioCacheUpdater uses the same startForeground helper.
 */
package com.evretec.golfing.sounds;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map that AudioCacheService.getCacheMap(FILENAME) holds to that file and answers
 * SAVED, CANCELLED or ERROR with FILENAME. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheUpdater posts its foreground notification under this id too.
     */
    static final int NOTIFICATION_ID = 0x7ac5;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService in the foreground, on the "audio_cache"
     * channel.
     */
    static void startForeground(Service service) {
        // Notification channels exist only from Android O; the channel is created once and reused
        // when already registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel("audio_cache") == null) {
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
        }
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
        service.startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued for onHandleIntent, so the
        // notification is up before any work starts.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Checked once before writing; a write already under way is not interrupted.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.evretec.golfing.sounds.extra.FILENAME");
        // If no map is registered under filename, map is null and the NullPointerException from
        // write is caught below, so the answer is ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action;
        if (cancelled) {
            action = "com.evretec.golfing.sounds.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                map.write(this, filename);
                action = "com.evretec.golfing.sounds.AudioCacheSaver.broadcast.SAVED";
            } catch (Exception e) {
                action = "com.evretec.golfing.sounds.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evretec.golfing.sounds.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
