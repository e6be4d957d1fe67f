/*
 * Reads the metadata of one track on a background thread with MediaMetadataRetriever and passes
 * the result text to the listener on the main thread, or calls onTaskCancelled instead. describe
 * turns the tags into labelled lines, and release frees the retriever; both are package-visible
 * static helpers.
 */
package com.evretec.golfing.sounds;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file (a path or "file:" uri) or of a remote track.
 */
public class FileTrackInfoTask extends AsyncTask<String, Void, String> {
    private final TrackInfoListener listener;

    public FileTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... uris) {
        // Only the first argument is read.
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http:") || uri.startsWith("https:")) {
                // Remote uris go through the overload that takes request headers, here an empty
                // map.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                // A "file:" uri is reduced to its path; anything else is passed on as a plain
                // path.
                retriever.setDataSource(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
            }
            return describe(retriever);
        } catch (RuntimeException e) {
            return "";
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String trackInfo) {
        listener.onTaskCompleted(trackInfo);
    }

    @Override
    protected void onCancelled() {
        listener.onTaskCancelled();
    }

    /**
     * One line for each tag present: title, artist, album, year and duration ("m:ss").
     */
    static String describe(MediaMetadataRetriever retriever) {
        StringBuilder text = new StringBuilder();
        append(text, "Title", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        append(text, "Artist", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        append(text, "Album", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        append(text, "Year", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            // Non-numeric duration text throws NumberFormatException, which drops only the
            // Duration line; the lines already appended stay.
            append(text, "Duration", duration != null ? TimeFormatter.format(Integer.parseInt(duration.trim())) : null);
        } catch (NumberFormatException e) {
            // no usable duration
        }
        return text.toString();
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Any failure from release is swallowed, so the finally block in doInBackground never
            // replaces the result with an exception.
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing left to free
        }
    }

    private static void append(StringBuilder text, String label, String value) {
        // Null or blank values add nothing, and lines are joined by newlines, e.g. "Title:
        // X\nArtist: Y".
        if (value != null && value.trim().length() > 0) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(label).append(": ").append(value.trim());
        }
    }
}
