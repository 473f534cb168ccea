/*
 * Reads the player type setting from the default shared preferences, falling back to STREAM.
 */
package com.elvoza.Mp3.Yuni.Shara;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player's settings, in the app's default shared preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlaybackMode getPlayerType(Context context) {
        // With no stored value this is STREAM; a stored string that names no PlaybackMode makes
        // valueOf throw IllegalArgumentException.
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlaybackMode.STREAM.name()));
    }
}
