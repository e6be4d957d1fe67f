/*
 * Deletes each given path on a background thread and hands one combined result to the callback on
 * the main thread. A path counts as handled when delete succeeds or the file is already gone.
 */
package com.evretec.golfing.sounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread; success means none of them is left.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // The &= keeps the loop going after a failure, so every path is still tried, but one
            // file that remains makes the whole result false.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) callback.onDeleted(success);
    }
}
