package com.evretec.golfing.sounds;

/**
 * Holds the task that blinks the current time view.
 */
public class BlinkTimer {
    private final Runnable task;

    public BlinkTimer(Runnable task) {
        this.task = task;
    }
}
