/*
 * Checks Playlist's moves, its identity test and its save-and-load round trip under Robolectric,
 * which supplies the Context that PlaylistLoader writes and reads files through. The playlist
 * helper builds a three-track list with a chosen repeat mode and start index. assertMove checks
 * both the flag a move returns and the index it leaves. The save test writes with one loader and
 * reads with another, then builds a Playlist from that loader, so save, load and construction must
 * come in that order.
 */
package com.evretec.golfing.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds tracks a, b and c from four parallel three-entry arrays; the second is a LIVE_STREAM,
     * which the save test checks at index 1. The repeat mode is set after build and then the
     * index; starting at -1 makes the first next land on 0.
     */
    private static Playlist playlist(String id, Playlist.RepeatMode mode, int index) {
        Playlist playlist = new Playlist.PlaylistExpander(id, "http://example.com/").withTracks(
                new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                new String[] {"a", "b", "c"}, new String[] {"AUDIO", "LIVE_STREAM", "AUDIO"}).build();
        playlist.repeatMode = mode;
        playlist.setCurrentIndex(index);
        return playlist;
    }

    /**
     * Checks the flag and the index together, so a refused move must also leave the index where it
     * was.
     */
    private static void assertMove(Playlist playlist, boolean moved, int index, boolean result) {
        assertEquals(moved, result);
        assertEquals(index, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousKeepToTheRepeatMode() {
        // With OFF, moves stop at both ends: from 2 a MANUAL next returns false and stays at 2,
        // and previous from 0 returns false.
        Playlist off = playlist("p", Playlist.RepeatMode.OFF, -1);
        assertMove(off, true, 0, off.next(Playlist.AdvanceReason.COMPLETED));
        off.setCurrentIndex(1);
        assertMove(off, true, 2, off.next(Playlist.AdvanceReason.COMPLETED));
        assertMove(off, false, 2, off.next(Playlist.AdvanceReason.MANUAL));
        assertMove(off, true, 1, off.previous());
        assertMove(off, true, 0, off.previous());
        assertMove(off, false, 0, off.previous());

        // ALL_TRACKS wraps both ways: next from the last index 2 goes to 0, and previous from 0
        // goes back to 2.
        Playlist all = playlist("p", Playlist.RepeatMode.ALL_TRACKS, 2);
        assertMove(all, true, 0, all.next(Playlist.AdvanceReason.COMPLETED));
        assertMove(all, true, 2, all.previous());

        // ONE_TRACK repeats only for COMPLETED; a MANUAL next still moves from 1 to 2, and
        // previous moves back to 1.
        Playlist one = playlist("p", Playlist.RepeatMode.ONE_TRACK, 1);
        assertMove(one, true, 1, one.next(Playlist.AdvanceReason.COMPLETED));
        assertMove(one, true, 2, one.next(Playlist.AdvanceReason.MANUAL));
        assertMove(one, true, 1, one.previous());

        // A playlist with no tracks and a null base URL refuses both directions.
        Playlist empty = new Playlist.PlaylistExpander("p", null).build();
        assertFalse(empty.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(empty.previous());
    }

    @Test
    public void matchesByPlaylistId() {
        // Only the id decides: a trackless playlist with the same id matches, one with the same
        // tracks and another id does not, and null gives false.
        Playlist playlist = playlist("Audio75005/playlist_0", Playlist.RepeatMode.OFF, 0);
        assertTrue(playlist.matches(new Playlist.PlaylistExpander("Audio75005/playlist_0", null).build()));
        assertFalse(playlist.matches(playlist("Audio75005/playlist_1", Playlist.RepeatMode.OFF, 0)));
        assertFalse(playlist.matches(null));
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Loading before any save must throw FileNotFoundException, so the file starts out absent
        // in each sandbox.
        assertThrows(FileNotFoundException.class, () -> loader.load(context, "list.json"));
        Playlist saved = playlist("Audio75005/playlist_0", Playlist.RepeatMode.ALL_TRACKS, 1);
        saved.title = "Golf";
        saved.ownerClassName = Audio75005.class.getName();
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.get(0).artist = "Caddie";
        // Taken before save, so the stored timestamp can be bounded between this moment and the
        // end of load.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "list.json");

        loader.load(context, "list.json");
        Playlist loaded = new Playlist(loader, context);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // Compares the lists element by element with equals; artist and trackType are then checked
        // on their own.
        assertEquals(saved.items, loaded.items);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertTrue(loaded.matches(saved));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("Golf", loaded.title);
        assertEquals("http://example.com/", loaded.baseUrl);
        assertEquals(saved.ownerClassName, loaded.ownerClassName);
        assertEquals("Caddie", loaded.get(0).artist);
        assertEquals(AudioItem.TrackType.LIVE_STREAM, loaded.get(1).trackType);
    }
}
