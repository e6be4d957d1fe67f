/*
 * Robolectric tests of Audio75005_PlaylistManager's load, expand, save and cancel steps as the
 * Audio75005 screen starts. Each test records every status string the manager writes to its
 * preferences and every local broadcast it sends. It compares those sequences, and the rows the
 * screen's list shows, with what is expected. The saved file's age is set by rewriting its
 * timestamp, which picks between the fresh and the stale path.
 */
package com.evretec.golfing.sounds;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * With the trailing dot removed this names the preferences file, and broadcasts use PREFIX +
     * "broadcast." + name.
     */
    private static final String PREFIX = "com.evretec.golfing.sounds.Audio75005.PlaylistManager.";
    private static final String FILE = "Audio75005_playlist.json";

    private ServiceHost host;
    private File file;
    private final List<String> statuses = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();
    /** Kept here: SharedPreferences holds its listeners weakly. */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    @Before
    public void setUp() {
        host = new ServiceHost();
        file = new File(host.app.getFilesDir(), FILE);
        // Records the new value of whichever key changed, read as a string.
        listener = (preferences, key) -> statuses.add(preferences.getString(key, null));
        host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(listener);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The status extra's name uses the shared PlaylistManager prefix, not PREFIX.
                String status = intent.getStringExtra("com.evretec.golfing.sounds.PlaylistManager.extra.STATUS");
                // The offset skips "broadcast." (10 characters), leaving for example
                // "PLAYLIST_NOT_LOADED NOT_FOUND".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /**
     * Reads the titles off the adapter of the screen's recycler.
     */
    private List<String> rows(ActivityController<Audio75005> controller) {
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private List<String> golfSounds() {
        return asList(host.app.getResources().getStringArray(R.array.Audio75005_track_titles));
    }

    /**
     * Saves a one-track playlist through PlaylistLoader, then rewrites its "timestamp" to now
     * minus age, so the manager sees a file of that age.
     */
    private void saveFile(String title, long age) throws Exception {
        Playlist saved = new Playlist.PlaylistExpander("Audio75005/playlist_0", null)
                .withTracks(new String[] {"fore.wav"}, new String[] {title}, null, null).build();
        new Playlist.PlaylistLoader(saved).save(host.app, FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - age);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /**
     * The timestamp read back shows whether a new save happened after a given moment.
     */
    private long savedAt() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, FILE);
        return loader.timestamp;
    }

    @Test
    public void firstStartExpandsTheTrackArraysAndSaves() throws Exception {
        long before = System.currentTimeMillis();
        ActivityController<Audio75005> controller = host.launch();
        assertEquals(5, rows(controller).size());
        assertEquals(golfSounds(), rows(controller));
        // With no file, the arrays are expanded and saved.
        assertEquals(asList("LOADING", "NOT_FOUND", "EXPANDING", "EXPANDED", "SAVING", "SAVED"), statuses);
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(LoadStatus.SAVED, Audio75005_PlaylistManager.readStatus(host.app));
        assertTrue(savedAt() >= before);
    }

    @Test
    public void startLoadsAFreshFile() throws Exception {
        // One hour old counts as FRESH, so the single saved track is shown and saved again.
        saveFile("Saved Fore", 60 * 60 * 1000L);
        ActivityController<Audio75005> controller = host.launch();
        assertEquals(asList("Saved Fore"), rows(controller));
        assertEquals(asList("LOADING", "FRESH", "SAVING", "SAVED"), statuses);
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);

        // a refresh hands the expanded playlist to the player service too
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.run();
        AudioService player = host.service(AudioService.class);
        host.app.startService(new Intent(player.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.evretec.golfing.sounds.extra.PLAYLIST_ID", "Audio75005/playlist_0")
                .putExtra("com.evretec.golfing.sounds.extra.TRACK_INDEX", 4));
        host.run();
        assertTrue(player.isPlaying());
        assertEquals(golfSounds().get(4), player.getCurrentItem().title);
    }

    @Test
    public void staleFileIsExpandedAgain() throws Exception {
        // 25 hours old counts as STALE, so the cut-off lies between 1 and 25 hours.
        saveFile("Saved Fore", 25 * 60 * 60 * 1000L);
        long before = System.currentTimeMillis();
        ActivityController<Audio75005> controller = host.launch();
        assertEquals(golfSounds(), rows(controller));
        assertEquals(asList("LOADING", "STALE", "EXPANDING", "EXPANDED", "SAVING", "SAVED"), statuses);
        assertEquals("PLAYLIST_NOT_LOADED STALE", broadcasts.get(0));
        assertTrue(savedAt() >= before);
    }

    @Test
    public void cancelStopsAQueuedLoadAndExpand() {
        ActivityController<Audio75005> controller = host.launch();
        Intent cancel = new Intent(PREFIX + "action.CANCEL", null, host.app, Audio75005_PlaylistManager.class);
        broadcasts.clear();
        // Stop and restart queue a new load, and the cancel arrives before host.run, so the load
        // is cancelled while queued.
        controller.stop().restart();
        host.app.startService(cancel);
        host.run();
        assertEquals(LoadStatus.CANCELLED_LOADING, Audio75005_PlaylistManager.readStatus(host.app));
        // distinct() drops repeated broadcasts and keeps the order of first arrival.
        assertEquals(List.of("PLAYLIST_SAVED", "ERROR CANCELLED_LOADING"), broadcasts.stream().distinct().toList());

        broadcasts.clear();
        // Refresh queues an expansion, which the cancel stops; the rows keep the list expanded at
        // launch.
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.app.startService(cancel);
        host.run();
        assertEquals(LoadStatus.CANCELLED_EXPANDING, Audio75005_PlaylistManager.readStatus(host.app));
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), broadcasts.stream().distinct().toList());
        assertEquals(golfSounds(), rows(controller));
    }
}
