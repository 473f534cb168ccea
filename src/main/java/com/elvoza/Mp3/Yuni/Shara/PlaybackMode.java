/*
 * Has a single constant, STREAM, so no other mode can be stored.
 */
package com.elvoza.Mp3.Yuni.Shara;

/**
 * How the player plays tracks, as PodcastPreferences keeps it.
 */
enum PlaybackMode {
    STREAM
}
