/*
 * Callers such as RemoteFileTask report results here.
 */
package com.elvoza.Mp3.Yuni.Shara;

/**
 * Told an audio file's tags on the main thread.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);

    /** The file's tags can't be read; by default the file is told to have none (null). */
    default void onFailed() {
        // An implementation that overrides only onTrackInfo must therefore accept a null argument.
        onTrackInfo(null);
    }
}
