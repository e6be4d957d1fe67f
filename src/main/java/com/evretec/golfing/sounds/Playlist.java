/*
 * A playlist is a list of AudioItem tracks plus display fields and playback modes, with a current
 * index that next and previous move. PlaylistLoader reads a JSON object from an app-private file,
 * and the Playlist(loader, context) constructor turns it into fields; save writes a playlist back
 * in the same shape. PlaylistExpander builds a playlist from parallel string arrays. Both helpers
 * keep a volatile state that another thread can set to CANCELLED, and their loops check it between
 * steps.
 */
package com.evretec.golfing.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * An ordered list of tracks with a current index that moves by the repeat and shuffle modes.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum SortOrder { MANUAL }

    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Shared by every playlist and created lazily by init; next calls init before drawing from it.
     */
    private static Random random;

    public ArrayList<AudioItem> items = new ArrayList<>();
    public String playlistId;
    public String title;
    public String subtitle;
    public String description;
    public String category;
    public String folder;
    public String kind;
    public String baseUrl;
    public String ownerClassName;
    public int version;
    /**
     * Playback position in the current track, in milliseconds.
     */
    public int position;
    public SortOrder sortOrder = SortOrder.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * -1 means no current track. Any value outside 0..size()-1 makes getCurrentItem return null.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The playlist that the loader read from its file.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Reads the JSON object that the loader stored during load.
        JSONObject data = loader.data;
        playlistId = string(data, "playlistId");
        title = string(data, "title");
        subtitle = string(data, "subtitle");
        description = string(data, "description");
        category = string(data, "category");
        folder = string(data, "folder");
        kind = string(data, "kind");
        baseUrl = string(data, "baseUrl");
        ownerClassName = string(data, "ownerClassName");
        version = data.optInt("version");
        position = data.optInt("position");
        // A missing key falls back to the field's default. A name that is not a constant makes
        // valueOf throw IllegalArgumentException.
        sortOrder = SortOrder.valueOf(data.optString("sortOrder", sortOrder.name()));
        shuffleMode = ShuffleMode.valueOf(data.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(data.optString("repeatMode", repeatMode.name()));
        JSONArray tracks = data.optJSONArray("items");
        // A missing items array leaves the list empty.
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                    string(track, "description"), AudioItem.TrackType.parse(string(track, "trackType")));
            item.album = string(track, "album");
            item.artist = string(track, "artist");
            item.year = string(track, "year");
            items.add(item);
        }
        // The index is taken as stored, without checking it against the number of tracks read.
        currentIndex = data.optInt("currentIndex", -1);
    }

    private static String string(JSONObject object, String key) {
        // An absent key and a JSON null both give null instead of the text "null", so fields saved
        // as null come back as null.
        return object.isNull(key) ? null : object.optString(key);
    }

    public static void init() {
        // Created once; later calls keep the same generator.
        if (random == null) {
            random = new Random();
        }
    }

    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        // A null items list counts as empty.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = get(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    public boolean isCurrent(int index) {
        // Example: with currentIndex -1, isCurrent(-1) is false because -1 is not a valid index.
        return index == currentIndex && isValidIndex(index);
    }

    /**
     * The same playlist, by id.
     */
    public boolean matches(Playlist other) {
        // Two playlists whose ids are both null also match.
        return other != null && ObjectUtils.equal(playlistId, other.playlistId);
    }

    /**
     * Moves to the next track; false when OFF has reached the end of the list.
     */
    public boolean next(AdvanceReason reason) {
        int count = size();
        if (count == 0) {
            return false;
        }
        // ONE_TRACK repeats the track only when it finished on its own; a manual skip moves on as
        // in the other modes.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Shuffle draws until it gets an index other than the current one. With at least two
        // tracks such an index exists, so the loop ends. This branch ignores the repeat mode and
        // never reports the end of the list.
        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            init();
            int index;
            do {
                index = random.nextInt(count);
            } while (index == currentIndex);
            currentIndex = index;
        } else if (currentIndex + 1 < count) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track; at the first one only ALL_TRACKS wraps to the last.
     */
    public boolean previous() {
        int count = size();
        if (count == 0) {
            return false;
        }
        if (currentIndex > 0) {
            // Clamps a stale index: with 3 tracks and currentIndex 7, min gives 3, so the index
            // becomes 2, the last track.
            currentIndex = Math.min(currentIndex, count) - 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = count - 1;
        } else {
            // At 0 the index stays put and false is returned. From -1 (no track) it moves to the
            // first track and returns true.
            boolean moved = currentIndex != 0;
            currentIndex = 0;
            return moved;
        }
        return true;
    }

    /**
     * Builds a playlist from the string arrays of its files, titles, descriptions and track types.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, RESOURCES, FINISHED, CANCELLED }

        public String key;
        public String baseUrl;
        public String ownerClassName;
        public String title;
        public String subtitle;
        public String description;
        public String category;
        public SortOrder sortOrder = SortOrder.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpanderState source;
        /**
         * volatile so that a cancel from another thread is seen by build's loop.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String baseUrl) {
            this.key = playlistId;
            this.baseUrl = baseUrl;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            setTracks(files, titles, descriptions, types);
            return this;
        }

        /**
         * The playlist from what was set; without tracks, an empty placeholder carrying the key.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = key;
            playlist.baseUrl = baseUrl;
            playlist.ownerClassName = ownerClassName;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.category = category;
            playlist.sortOrder = sortOrder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The track count follows files, and the other arrays may be shorter. The loop stops
            // once cancelled, leaving a partial playlist that expand then discards.
            for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
                playlist.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.parse(at(types, i))));
            }
            return playlist;
        }

        private static String at(String[] values, int index) {
            // Example: with two titles, index 3 gives null, so a shorter array leaves the later
            // tracks without that field.
            return values != null && index < values.length ? values[index] : null;
        }

        /**
         * The full playlist, or null when cancelled.
         */
        public Playlist expand() {
            // Only a PENDING expander becomes RUNNING. If cancel came before expand, the state
            // stays CANCELLED, build adds no tracks and expand returns null.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            Playlist playlist = build();
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, PAUSED, CANCELLED, FINISHED }

        /**
         * volatile so that a cancel from another thread stops the read loop in load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * The playlist that save writes; null when the no-argument constructor was used.
         */
        private final Playlist playlist;
        /**
         * The parsed file, set by load and read by the Playlist constructor. It is left unchanged
         * when load returns early on cancel.
         */
        private JSONObject data;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file does not exist.
         */
        public void load(Context context, String filename) throws IOException {
            // Only a PENDING loader becomes RUNNING. A loader that is already CANCELLED reads
            // once, keeps no bytes and returns.
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked after each read, so a cancel stops the copy within one
                // 8192-byte buffer.
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                // The whole file is buffered, then decoded as UTF-8 and parsed. A missing
                // "timestamp" throws JSONException, which the catch below turns into IOException.
                data = new JSONObject(bytes.toString("UTF-8"));
                timestamp = data.getLong("timestamp");
            } catch (JSONException e) {
                // Callers see a single checked type: JSON errors are wrapped, and
                // FileNotFoundException from openFileInput passes through as an IOException.
                throw new IOException(e);
            }
            // Only RUNNING becomes FINISHED; a state such as PAUSED that was set elsewhere is
            // kept.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        /**
         * Writes the playlist with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            try {
                JSONObject out = new JSONObject();
                // Set before anything is written, so the field holds the new time even if the
                // write below fails.
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                // put with a null value leaves the key out, and the Playlist constructor reads an
                // absent key back as null.
                out.put("playlistId", playlist.playlistId);
                out.put("title", playlist.title);
                out.put("subtitle", playlist.subtitle);
                out.put("description", playlist.description);
                out.put("category", playlist.category);
                out.put("folder", playlist.folder);
                out.put("kind", playlist.kind);
                out.put("baseUrl", playlist.baseUrl);
                out.put("ownerClassName", playlist.ownerClassName);
                out.put("version", playlist.version);
                out.put("position", playlist.position);
                out.put("sortOrder", playlist.sortOrder.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                // The nested class can read Playlist's private index directly, so the current
                // track survives a save and load.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // trackType is stored by name and read back through AudioItem.TrackType.parse.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year)
                            .put("trackType", item.trackType.name()));
                }
                out.put("items", tracks);
                // MODE_PRIVATE replaces any existing file of the same name instead of appending to
                // it.
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
