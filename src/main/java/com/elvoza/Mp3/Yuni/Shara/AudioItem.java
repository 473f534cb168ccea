/*
 * A mutable record of one playlist track. Uri, title, description and type are set at
 * construction, while artist, album and year are filled in later. Two items count as the same
 * track by uri and title, not by object identity. A parcel holds the seven fields in a fixed
 * order, which createFromParcel reads back in the same order.
 */
package com.elvoza.Mp3.Yuni.Shara;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Screens keep one in their instance state and hand one to other
 * components, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, as the track-types arrays name it: asset (a file in the app's
     * assets), file (a remote file), stream (a live stream) or playlist (an M3U list to expand).
     */
    public enum TrackType {
        /**
         * Parcels store name() and read it back with valueOf, so renaming a constant breaks
         * reading older parcels.
         */
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named by a types array value, e.g. "asset". */
        static TrackType fromValue(String value) {
            // Example: " asset " becomes ASSET. An unknown value throws IllegalArgumentException.
            return valueOf(value.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    /** An asset path (relative to the playlist's folder) or a URL. */
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is no track: it matches none. */
    public static AudioItem empty() {
        // A new instance on each call, so a caller may change it without affecting others.
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Remote tracks are shared with their URL. */
    public boolean isRemote() {
        return type == TrackType.FILE || type == TrackType.STREAM;
    }

    /** Only remote files can be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** True for the same track: the same uri and title. */
    public boolean matches(AudioItem other) {
        // TextUtils.equals treats two nulls as equal. Description, type and tags play no part.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    /** The null-safe form of matches: two nulls are the same too. */
    public static boolean isSame(AudioItem first, AudioItem second) {
        return first == null ? second == null : first.matches(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match createFromParcel exactly; a new field goes at the same place
        // in both.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // type must be non-null here, since name() is called on it.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow the written order of
            // uri, title, description and type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
