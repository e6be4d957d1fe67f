/*
 * Checks the Audio75005 screen against the SoundboardService it binds. Row taps and the control
 * buttons must start, pause, move and stop playback. The repeat indicator and the options submenu
 * must change the repeat mode, and leaving the screen must stop playback. setUp launches through
 * ServiceHost and then fetches that same service instance, so tests read its state directly. Each
 * action is followed by host.run so started services and posted work finish before the asserts.
 * The h720dp qualifier gives the list room to lay out the five rows checked below.
 */
package com.evretec.golfing.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class SoundboardScreenTest {
    private ServiceHost host;
    private ActivityController<Audio75005> screen;
    private Audio75005 activity;
    private SoundboardService service;
    private RecyclerView list;

    @Before
    public void setUp() {
        host = new ServiceHost();
        screen = host.launch();
        activity = screen.get();
        // host.service returns the instance already created for binding, so this is the one the
        // screen controls.
        service = host.service(SoundboardService.class);
        list = activity.findViewById(R.id.recycler);
    }

    /**
     * Only rows that are laid out have a view holder; any other index makes this throw
     * NullPointerException.
     */
    private View row(int index) {
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * Compares against the playlist's item at that index, so it holds for whatever tracks the
     * playlist contains.
     */
    private void assertPlaying(int index) {
        assertTrue(service.isPlaying());
        assertEquals(service.getPlaylist().get(index), service.getCurrentItem());
    }

    @Test
    public void tappingARowPlaysItsSoundAndMarksTheRow() {
        // After the tap, only row 2, the applause track, may be selected.
        row(2).performClick();
        host.run();
        assertPlaying(2);
        assertEquals("Applause on the Green", service.getCurrentItem().title);
        for (int i = 0; i < 5; i++) {
            assertEquals(i == 2, row(i).isSelected());
        }
    }

    @Test
    public void controlButtonsDriveTheService() {
        click(R.id.play);
        assertPlaying(0);
        click(R.id.next);
        assertPlaying(1);
        // Moves the main looper's clock 500 ms while track 1 plays, so after pause and play its
        // position is at least 500. Every source lasts 2000 ms in ServiceHost, so the track has
        // not ended yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertPlaying(1);
        assertTrue(service.getPosition() >= 500);
        click(R.id.prev);
        assertPlaying(0);
        click(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatIndicatorCyclesOffOneAllWithToast() {
        // Three taps starting from OFF cycle through ONE_TRACK, ALL_TRACKS and back to OFF, each
        // with its own toast.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }
    }

    @Test
    public void repeatSubmenuSavesTheChoiceAndChecksIt() {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Selecting repeat-all must store the enum name ALL_TRACKS under REPEAT_MODE in that
        // preferences file.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all)));
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.evretec.golfing.sounds.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        // The menu is rebuilt before the check, so the check mark must come from the saved choice.
        activity.invalidateOptionsMenu();
        host.run();
        Menu repeat = shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode).getSubMenu();
        assertTrue(repeat.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(repeat.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void leavingTheScreenStopsPlayback() {
        click(R.id.play);
        // User-leaving and a plain pause must each stop playback; play is restarted between them
        // so the second check does not pass on the first stop.
        screen.userLeaving();
        host.run();
        assertTrue(service.isStopped());
        click(R.id.play);
        screen.pause();
        host.run();
        assertTrue(service.isStopped());
    }
}
