/*
 * The managers store these constants by name, so renaming one stops older stored names from
 * matching any constant.
 */
package com.elvoza.Mp3.Yuni.Shara;

/**
 * What a playlist manager is doing or last did; the managers store it by name in their shared
 * preferences, where other components read it.
 */
public enum PlaylistState {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
