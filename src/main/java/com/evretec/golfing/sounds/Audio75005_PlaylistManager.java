/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports progress two ways: as a status saved to shared preferences, and as local
 * broadcasts. A load request reads a file through Playlist.PlaylistLoader, rejects it when too
 * old, and stores the result as the static current playlist. An expand request builds a larger
 * playlist from that current playlist plus string-array resources through
 * Playlist.PlaylistExpander, and can then save it. A save request writes the current playlist to a
 * file, so expand and save both need a prior load or setCurrentPlaylist. Cancel requests run on
 * the main thread in onStartCommand and mark the active loader or expander, which the worker
 * checks once the step returns.
 */
package com.evretec.golfing.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio75005_PlaylistManager extends IntentService {
    /**
     * Returned by getActionPrefix; the action strings below begin with the same text, but the
     * EXTRA keys use a different prefix.
     */
    private static final String PREFIX = "com.evretec.golfing.sounds.Audio75005.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.evretec.golfing.sounds.Audio75005.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.evretec.golfing.sounds.Audio75005.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.evretec.golfing.sounds.Audio75005.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.evretec.golfing.sounds.Audio75005.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.evretec.golfing.sounds.Audio75005.PlaylistManager.action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.evretec.golfing.sounds.Audio75005.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.evretec.golfing.sounds.Audio75005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.evretec.golfing.sounds.Audio75005.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.evretec.golfing.sounds.Audio75005.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.evretec.golfing.sounds.Audio75005.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.evretec.golfing.sounds.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evretec.golfing.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.evretec.golfing.sounds.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.evretec.golfing.sounds.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.evretec.golfing.sounds.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evretec.golfing.sounds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evretec.golfing.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evretec.golfing.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evretec.golfing.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Mirrors the last value written to preferences by setStatus; broadcasts copy this field, not
     * the stored one.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any single service instance and is shared by later EXPAND and SAVE
     * requests in the same process.
     */
    private static Playlist currentPlaylist;

    public Audio75005_PlaylistManager() {
        super("Audio75005_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio75005_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        // A max age of 0 turns off the age check in loadPlaylist; the one-day default in
        // onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load runs, so time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // a cancelled or paused loader yields no playlist
                if (playlistLoader.isCancelled() || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PAUSED) {
                    playlist = null;
                } else {
                    // Example: with maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms
                    // before now, age exceeds the limit and the result is STALE; a timestamp in
                    // the future gives a negative age and is also STALE.
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(LoadStatus.STALE);
                        playlist = null;
                    } else {
                        // Only this branch sets FRESH; after a cancelled or paused load the status
                        // stays at whatever the caller set, normally LOADING.
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(LoadStatus.FRESH);
                            // set Audio Service's "current" playlist to the playlist we just loaded.
                        AudioService.setCurrentPlaylist(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass; a missing file gives NOT_FOUND and no stack trace.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty playlist or filename is reported at once as ERROR_SAVING with a
        // broadcast, and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            setStatus(LoadStatus.SAVING);
        }
        // Saving reuses the loader type by wrapping the playlist, and the new loader replaces the
        // field that onStartCommand and onDestroy inspect.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            // SAVED is stored before the broadcast goes out, so a receiver calling readStatus sees
            // the final value.
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the persisted status, so callers in other components see the worker's progress without
     * a reference to the service. When no value is stored the result is UNKNOWN.
     * LoadStatus.valueOf throws IllegalArgumentException for a stored string that is not a
     * constant name.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFERENCE_STATUS)) {
                status = LoadStatus.valueOf(preferences.getString(PREFERENCE_STATUS, LoadStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void setStatus(LoadStatus status) {
        // The field is written first so that broadcasts sent right after this call carry the same
        // status that was persisted.
        this.status = status;
        saveStatus(PREFERENCE_STATUS, status);
    }

    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new value is on disk before the next step
                // runs on the worker thread.
                editor.commit();
            }
        }

    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field at send time, so every caller sets the status before
        // calling this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio75005_PlaylistManager.currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return Audio75005_PlaylistManager.currentPlaylist;
    }

    /**
     * These helpers check only the persisted status. For example, isSavingOrExpanding returns
     * false while LOADING and true while EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is created here, before any intent reaches onHandleIntent, where
        // every broadcast uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel is handled here rather than in onHandleIntent because the worker thread is
            // busy with the request being cancelled. The intent still goes to super.onStartCommand
            // and is queued, but onHandleIntent has no branch for it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is marked directly, while the expander is told through cancel();
                    // onHandleIntent checks both flags once the current step returns.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // inform loader it must stop the load
        if (status != LoadStatus.SAVING) {
            // A running save is left alone; otherwise a pending or running loader is marked
            // CANCELLED so a load still in progress stops.
            if (playlistLoader != null && (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // inform expander it must stop the expansion
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load, including the filename check.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 × 60 × 60 × 1000 = 86,400,000 ms; intents from createLoadIntent carry 0
                // instead, so they are never rejected for age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);  // by default the stored file must be less than a day old.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first and wins even when loadPlaylist returned a
                    // playlist; that playlist is then not broadcast here.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the input for a later EXPAND or SAVE
                                // request.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart;
                        // a paused load leaves it at LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND needs a current playlist from an earlier load or from setCurrentPlaylist;
                // without one it goes straight to ERROR_EXPANDING.
                setStatus(LoadStatus.EXPANDING);
                // if we've just loaded, the PlaylistManager has a static playlist;  just expand it.
                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String currentPlaylistId = currentPlaylist.playlistId;
                    // The four resource ids default to 0 when missing, and getStringArray cannot
                    // resolve 0, so a sender has to supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is set and the filename is not empty; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and base URL, and
                            // the next lines copy its title, description, subtitle and category.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.baseUrl);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.title = currentPlaylist.title;
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.subtitle = currentPlaylist.subtitle;
                                playlistExpander.category = currentPlaylist.category;
                                playlist = playlistExpander.withTracks(files, titles, descriptions, trackTypes)
                                        .expand();
                            }
                        }
                    }
                    // A cancel that reached the expander takes priority over any playlist it
                    // returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // inform AudioService that the playlist was expanded
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later SAVE
                            // request writes the expanded version.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get that first
                        // and then a SAVED or ERROR broadcast.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {  // currentPlaylist == null
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    // No playlist id is available here, so the error broadcast carries only the
                    // status.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)){
                // SAVING is stored before savePlaylist, which then moves it to SAVED or
                // ERROR_SAVING, or to ERROR_SAVING at once when there is no current playlist.
                setStatus(LoadStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

}
