/*
 * Owns at most one MediaPlayer at a time plus the playlist it walks through. Commands arrive as
 * intents: play(Intent) resolves the playlist, waiting for a manager's PLAYLIST_LOADED when
 * needed. play(int) builds a fresh player and prepares it synchronously, or asynchronously for an
 * uncached remote track. Player callbacks count only if they come from the current player. Every
 * state change goes through setState, which broadcasts state and position; completion advances
 * with the playlist's next rule and stops when it returns false.
 */
package com.evretec.golfing.sounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: assets, files, and remote tracks from the audio cache
 * or streamed. Answers PLAY, PAUSE, STOP, NEXT and PREVIOUS intents and reports through local
 * broadcasts.
 */
public class AudioService extends Service {
    private static final String EXTRA = "com.evretec.golfing.sounds.extra.";
    private static final String BROADCAST = "com.evretec.golfing.sounds.broadcast.";

    private enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    /**
     * The playlist that the playlist manager loaded last.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * Sent in every STATE_CHANGED broadcast; a PLAY without PLAYER_TYPE keeps the previous value.
     */
    public int playerType;
    private Playlist playlist;
    /**
     * getRepeatMode reads this only when there is no playlist; a playlist set later keeps its own
     * mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoStart;
    private MediaPlayer player;
    private AudioItem item;
    /**
     * PAUSE acts only while PLAYING, and a PLAY resumes only from PAUSED.
     */
    private volatile State state = State.STOPPED;
    /**
     * True only from starting an uncached remote track until the next releasePlayer.
     */
    private boolean streaming;
    private LocalBroadcastManager broadcasts;
    /**
     * Non-null only while waiting for a playlist load; a new wait and onDestroy both unregister
     * the old one, so at most one exists.
     */
    private BroadcastReceiver loadReceiver;

    public static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The expanded playlist replaces the loaded one with its id.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null && playlist.matches(currentPlaylist)) {
            currentPlaylist = playlist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcasts = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters a pending load receiver first, so a late PLAYLIST_LOADED cannot restart
        // playback on a destroyed service.
        stopWaiting();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent, true);
        } else if (getPauseAction().equals(action)) {
            // PAUSE in any other state, including PREPARING, is ignored.
            if (state == State.PLAYING) {
                player.pause();
                setState(State.PAUSED);
            }
        } else if (getStopAction().equals(action)) {
            release();
        } else if (getNextAction().equals(action)) {
            // If next returns false, play is not called.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // Once killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * All five action names build on this prefix, so a subclass overriding it gets its own set.
     */
    protected String getActionPrefix() {
        return "com.evretec.golfing.sounds.audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    public String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the loaded track playing; with auto start on, plays the new playlist's current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoStart && playlist != null) {
            // A negative current index starts at track 0.
            play(Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * The loaded track, else the playlist's current one.
     */
    public AudioItem getCurrentItem() {
        // After release item is null, so the playlist's current track is reported.
        return item != null ? item : playlist != null ? playlist.getCurrentItem() : null;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isActive() {
        return isPlaying() || isPaused();
    }

    public int getPosition() {
        if (player == null) {
            return -1;
        }
        // getCurrentPosition is not valid while MediaPlayer is preparing, so 0 is reported; with
        // no player the result is -1.
        return state == State.PREPARING ? 0 : player.getCurrentPosition();
    }

    public int getTrackPosition() {
        // Turns the -1 of "no player" into 0 for broadcasts.
        return Math.max(getPosition(), 0);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getNowPlayingText() {
        AudioItem current = getCurrentItem();
        return current != null && current.title != null && current.title.length() > 0 ?
                current.title : getString(R.string.no_track);
    }

    public void release() {
        releasePlayer();
        // Released before setState, so the POSITION_CHANGED sent with STOPPED carries 0.
        setState(State.STOPPED);
    }

    /**
     * A PLAY for another playlist id takes the manager's loaded playlist, asking the manager to load
     * it first (once, when mayLoad) if none with that id is at hand.
     */
    private void play(Intent intent, boolean mayLoad) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // An absent PLAYLIST_ID, or one equal to the held playlist's id, keeps the held playlist.
        if (id != null && (playlist == null || !id.equals(playlist.playlistId))) {
            Playlist loaded = currentPlaylist;
            if (loaded == null || !id.equals(loaded.playlistId)) {
                if (mayLoad) {
                    waitForPlaylist(intent);
                } else {
                    // On the retry after loading, mayLoad is false, so a still-missing id fails
                    // instead of waiting again and cannot loop.
                    fail();
                }
                return;
            }
            playlist = loaded;
        }
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        // Resumes instead of restarting when paused and TRACK_INDEX is absent or names the same
        // track by uri: paused on track 2, PLAY with index 2 resumes, index 3 starts track 3 from
        // the beginning.
        if (state == State.PAUSED && (index == -1 || AudioItem.isSameTrack(playlist.get(index), item))) {
            player.start();
            setState(State.PLAYING);
        } else {
            play(index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    private void waitForPlaylist(final Intent play) {
        // The PLAY intent brings what the load needs: a PendingIntent that starts it and the
        // manager's prefix naming its PLAYLIST_LOADED broadcast.
        PendingIntent load = play.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        String prefix = play.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        if (load == null || prefix == null) {
            fail();
            return;
        }
        // Drops any earlier wait, so only the newest PLAY is retried.
        stopWaiting();
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any PLAYLIST_LOADED from that manager ends the wait; the retry then fails if the
                // id still does not match.
                stopWaiting();
                play(play, false);
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before send, so a load that finishes quickly cannot broadcast before the
        // receiver exists.
        broadcasts.registerReceiver(loadReceiver, filter);
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            stopWaiting();
            fail();
        }
    }

    private void stopWaiting() {
        if (loadReceiver != null) {
            broadcasts.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    private void play(int index) {
        final AudioItem track = playlist.get(index);
        // The old player goes before any checks, so a null track stops playback instead of leaving
        // the previous track playing.
        releasePlayer();
        if (track == null) {
            setState(State.STOPPED);
            return;
        }
        // Index and item are set before preparing, so TRACK_CHANGED reports the new track even if
        // preparing then fails.
        playlist.setCurrentIndex(index);
        item = track;
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnCompletionListener(p -> {
            // Compares with the current player field; a player replaced or released since then has
            // no effect.
            if (p == player) {
                onCompletion();
            }
        });
        mp.setOnErrorListener((p, what, extra) -> {
            if (p == player) {
                fail();
            }
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
        try {
            // A remote track with a cached file plays that file and is not streamed.
            String cached = track.isRemote() ? cachedPath(track.uri) : null;
            if (track.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist's folder: folder "sounds" and uri
                // "putt.mp3" open "sounds/putt.mp3".
                String path = folder == null || folder.length() == 0 ? track.uri : folder + "/" + track.uri;
                // openFd throws for an asset stored compressed in the APK, which ends in fail().
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else if (track.isRemote() && cached == null) {
                streaming = true;
                mp.setDataSource(track.uri);
                mp.setOnPreparedListener(p -> {
                    if (p == player) {
                        start();
                    }
                });
                // While PREPARING, getPosition reports 0 and setState sends no POSITION_CHANGED.
                setState(State.PREPARING);
                mp.prepareAsync();
                // Skips the synchronous prepare; start runs from the prepared listener instead.
                return;
            } else {
                // A file: uri becomes a plain path; other values are passed as given.
                mp.setDataSource(cached != null ? cached :
                        track.uri.startsWith("file:") ? Uri.parse(track.uri).getPath() : track.uri);
            }
            // Synchronous prepare on the calling thread, used for assets, local files and cached
            // copies.
            mp.prepare();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        start();
    }

    private static String cachedPath(String uri) {
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // The cached copy counts only if the registered "audio_cache.dat" map flags the uri
        // downloaded and the file still exists; otherwise the track is streamed.
        String path = map != null && map.isCached(uri) ? map.getPath(uri) : null;
        return path != null && new File(path).exists() ? path : null;
    }

    private void start() {
        player.start();
        setState(State.PLAYING);
    }

    private void onCompletion() {
        // Uses the same playlist step as NEXT but with COMPLETED; on false the player is released
        // and the state becomes STOPPED.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            release();
        }
    }

    private void fail() {
        // Releasing first means STATE_CHANGED with STOPPED goes out before the ERROR broadcast.
        release();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Clearing item makes getCurrentItem fall back to the playlist's current track.
        item = null;
        streaming = false;
    }

    /**
     * Tells the new state and, unless preparing, the position in the track.
     */
    private void setState(State newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(intent);
        if (newState != State.PREPARING) {
            Intent position = new Intent(BROADCAST + "POSITION_CHANGED");
            position.putExtra(EXTRA + "SEEK_POSITION", getTrackPosition());
            broadcast(position);
        }
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.sendBroadcast(intent);
    }
}
