/*
 * Callbacks for a task that yields track info as text, or reports that it was cancelled.
 */
package com.evretec.golfing.sounds;

public interface TrackInfoListener {
    void onTaskCompleted(String trackInfo);

    void onTaskCancelled();
}
