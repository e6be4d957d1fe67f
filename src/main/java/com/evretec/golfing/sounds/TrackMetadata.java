package com.evretec.golfing.sounds;

/**
 * A Shoutcast server's figures for a stream, as its 7.html page gives them.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private final String songTitle;

    TrackMetadata(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public String getSongTitle() {
        return songTitle;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }
}
