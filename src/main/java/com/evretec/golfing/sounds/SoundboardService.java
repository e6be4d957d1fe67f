package com.evretec.golfing.sounds;

/**
 * The soundboard's player: AudioService under its own actions.
 */
public class SoundboardService extends AudioService {
    @Override
    protected String getActionPrefix() {
        return "com.evretec.golfing.sounds.soundboard.action.";
    }
}
