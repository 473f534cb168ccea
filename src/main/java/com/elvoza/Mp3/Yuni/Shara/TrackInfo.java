/*
 * Copies the title, artist, album and year tags out of a MediaMetadataRetriever that already has
 * its data source set.
 */
package com.elvoza.Mp3.Yuni.Shara;

import android.media.MediaMetadataRetriever;

/**
 * An audio file's tags; a tag the file lacks is "".
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    /** Reads the tags of the file the retriever is set to. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // The retriever gives null for a missing tag; mapping it to "" keeps every field non-null.
        return value != null ? value : "";
    }
}
