/*
 * Describes one track and crosses component boundaries as a Parcelable. The uri decides the
 * source: isRemote for http and https, isAsset for a relative path without a colon, anything else
 * played as a path or uri. equals compares uri, title, description and type while hashCode uses
 * only uri. isSameTrack is a looser match that ignores case, surrounding spaces and trailing
 * slashes.
 */
package com.evretec.golfing.sounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        AUDIO, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The names in R.array.*_track_types; anything else is AUDIO.
         */
        public static TrackType parse(String name) {
            try {
                // Trims first, so " LIVE_STREAM " parses; case must match, so "live_stream" gives
                // AUDIO.
                return name != null ? valueOf(name.trim()) : AUDIO;
            } catch (IllegalArgumentException e) {
                return AUDIO;
            }
        }
    }

    /**
     * Returned by empty() to every caller; its fields are public, so a write to it is seen by all
     * callers.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.AUDIO);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType != null ? trackType : TrackType.AUDIO;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        String lower = uri != null ? uri.toLowerCase() : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * A path under the app's assets, relative to the playlist's folder.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !isRemote() && !uri.startsWith("/") && !uri.contains(":");
    }

    public boolean isUrlShareable() {
        return isRemote();
    }

    /**
     * Trimmed, without a trailing slash; null gives "".
     */
    public static String normalizeUri(String uri) {
        String normalized = uri != null ? uri.trim() : "";
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null uri on either side means not the same track, even when both are null.
        return a != null && b != null && a.uri != null && b.uri != null &&
                normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title) &&
                ObjectUtils.equal(description, other.description) && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, because equal items have equal uris and so equal hashes.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The order here must match the reads in createFromParcel: uri, title, description, album,
        // artist, year, then the type name.
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // A null type makes the constructor set AUDIO for now; the parcelled type is parsed
            // below, and an unknown name stays AUDIO.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.parse(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
