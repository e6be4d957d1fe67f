/*
 * Robolectric tests of track order and playlist choice in SoundboardService. A three-track
 * playlist "a" is set on the service before each test. Play intents carry a track index and an
 * optional playlist id. Advancing the main looper by the host's media duration makes a track
 * complete.
 */
package com.evretec.golfing.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the extra names the play intents use.
     */
    private static final String EXTRA = "com.evretec.golfing.sounds.extra.";
    private ServiceHost host;
    private SoundboardService service;

    @Before
    public void setUp() {
        host = new ServiceHost();
        service = host.service(SoundboardService.class);
        service.setPlaylist(playlist("a"));
    }

    /**
     * The titles are the id plus the index: "a0", "a1", "a2" for the three wav files.
     */
    private static Playlist playlist(String id) {
        return new Playlist.PlaylistExpander(id, null).withTracks(new String[] {"golf_swing.wav", "fore.wav",
                "tee_shot.wav"}, new String[] {id + 0, id + 1, id + 2}, null, null).build();
    }

    /**
     * The tests pass a null id to play from the playlist already set on the service.
     */
    private Intent play(int index, String playlistId) {
        Intent intent = new Intent(service.getPlayAction(), null, host.app, SoundboardService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        return intent.putExtra(EXTRA + "PLAYLIST_ID", playlistId);
    }

    private void start(Intent intent) {
        host.app.startService(intent);
        host.run();
    }

    /**
     * Idling the main looper for the given time lets the shadow player reach its end and fire
     * completion.
     */
    private void playFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertPlaying(String title) {
        assertTrue(service.isPlaying());
        assertEquals(title, service.getCurrentItem().title);
    }

    @Test
    public void completionMovesOnByTheRepeatMode() {
        // Under the default repeat mode, track 1 moves on to 2, and the last track stops playback.
        start(play(1, null));
        playFor(ServiceHost.MEDIA_DURATION_MS);
        assertPlaying("a2");
        playFor(ServiceHost.MEDIA_DURATION_MS);
        assertTrue(service.isStopped());

        // ALL_TRACKS wraps from the last track to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        start(play(2, null));
        playFor(ServiceHost.MEDIA_DURATION_MS);
        assertPlaying("a0");

        // ONE_TRACK replays a0. Going 300 ms past its end and finding a position under a second
        // shows the track started over.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playFor(ServiceHost.MEDIA_DURATION_MS + 300);
        assertPlaying("a0");
        assertTrue(service.getPosition() < 1000);
    }

    @Test
    public void playForAnotherPlaylistIdTakesTheManagersPlaylist() throws Exception {
        Playlist loaded = playlist("b");
        // The intent's id "b" differs from the service's "a", so the static current playlist is
        // used.
        AudioService.setCurrentPlaylist(loaded);
        start(play(1, "b"));
        assertSame(loaded, service.getPlaylist());
        assertPlaying("b1");

        // With no current playlist, the intent carries the manager's prefix and a PendingIntent
        // that loads "c.json".
        AudioService.setCurrentPlaylist(null);
        new Playlist.PlaylistLoader(playlist("c")).save(host.app, "c.json");
        Intent play = play(2, "c").putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX",
                Audio75005_PlaylistManager.getActionPrefix());
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Audio75005_PlaylistManager.createLoadIntent(host.app, "c.json"), PendingIntent.FLAG_IMMUTABLE));
        // Called directly, so its immediate effect shows before host.run: b1 is still playing, and
        // the manager's LOAD has been started.
        service.onStartCommand(play, 0, 1);
        assertPlaying("b1");
        assertEquals(Audio75005_PlaylistManager.getActionPrefix() + "action.LOAD",
                shadowOf(host.app).peekNextStartedService().getAction());
        // Running the load swaps in playlist "c" and plays its index 2.
        host.run();
        assertEquals("c", service.getPlaylist().playlistId);
        assertPlaying("c2");
    }
}
