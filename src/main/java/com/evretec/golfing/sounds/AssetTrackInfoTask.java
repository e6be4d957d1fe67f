/*
 * Reads an asset track's tags on a background thread and gives the text to a TrackInfoListener on
 * the main thread, or calls onTaskCancelled if the task was cancelled. It shares
 * FileTrackInfoTask's describe and release helpers with the file-based task.
 */
package com.evretec.golfing.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its file descriptor, which it closes.
 */
public class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, String> {
    private final TrackInfoListener listener;

    public AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is used; any further arguments are ignored.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return FileTrackInfoTask.describe(retriever);
        } catch (RuntimeException e) {
            // A failing setDataSource or describe gives an empty string, so the listener still
            // gets onTaskCompleted.
            return "";
        } finally {
            FileTrackInfoTask.release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                // already closed
            }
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
}
