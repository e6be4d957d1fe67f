package com.evretec.golfing.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The part of Android's host that Robolectric leaves out: it creates the app's services once,
 * registers the binders of the bound ones, hands each started intent to its service
 * (onStartCommand at once, as Android does, then an IntentService's onHandleIntent in order,
 * destroying it when its queue is empty),
 * and runs AsyncTasks in place, until nothing is pending.
 */
public class ServiceHost {
    /** Every media source plays for this long. */
    public static final int MEDIA_DURATION_MS = 2000;

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final ArrayDeque<Object[]> work = new ArrayDeque<>();
    private final List<Intent> bindIntents = new ArrayList<>();

    public ServiceHost() {
        // the app's static state outlives a test in Robolectric's sandbox
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio75005_cache.dat", null);
        Audio75005_PlaylistManager.setCurrentPlaylist(null);
        AudioService.setCurrentPlaylist(null);
        // and so does LocalBroadcastManager, with the receivers of earlier tests
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
    }

    /**
     * Binds the screen's services, launches the manifest's launcher activity (Audio75005) with its
     * launcher intent and runs until nothing is pending.
     */
    @SuppressWarnings("unchecked")
    public ActivityController<Audio75005> launch() {
        bindable(SoundboardService.class, "com.evretec.golfing.sounds.soundboard.action.START");
        bindable(AudioCacheService.class, null);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio75005> controller = Robolectric.buildActivity(
                (Class<Audio75005>) classOf(launch), launch).setup();
        run();
        return controller;
    }

    /** Saves a playlist of these tracks as Audio75005_playlist.json, which the screen's start loads. */
    public static void savePlaylist(AudioItem... tracks) throws IOException {
        Playlist playlist = new Playlist();
        playlist.playlistId = "saved";
        playlist.items.addAll(Arrays.asList(tracks));
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), "Audio75005_playlist.json");
    }

    /** Chooses a row's context-menu item, as the screen's menu does: group = action, item id = row. */
    public static boolean choose(Audio75005 activity, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return activity.onContextItemSelected(item);
    }

    /** Creates the service and registers its binder for bindService with that action (or none). */
    public <T extends Service> T bindable(Class<T> type, String action) {
        T service = service(type);
        Intent intent = new Intent(action, null, app, type);
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.onBind(intent));
        return service;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            if (service instanceof IntentService) {
                // the host runs onHandleIntent itself, in order, so the service's own worker stops
                ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).quit();
            }
            services.put(type, service);
        }
        return (T) service;
    }

    /** Runs the looper, started services and queued intents until nothing is pending. */
    public void run() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                // Robolectric records bindService among the started services
                if (bindIntents.stream().noneMatch(intent::filterEquals)) {
                    start(intent);
                }
            } else if (!work.isEmpty()) {
                Object[] next = work.poll();
                Service service = (Service) next[0];
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                        ClassParameter.from(Intent.class, next[1]));
                // an IntentService stops once its queue is empty
                if (work.stream().noneMatch(queued -> queued[0] == service)) {
                    service.onDestroy();
                    services.remove(service.getClass());
                }
            } else {
                return;
            }
        }
    }

    private void start(Intent intent) {
        Service service = service(classOf(intent).asSubclass(Service.class));
        service.onStartCommand(intent, 0, 1);
        if (service instanceof IntentService) {
            work.add(new Object[] {service, intent});
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
