/*
 * Holds one track's cache record under its uri or path, with a file name, a pin flag, a state and
 * two int fields that are changed in place.
 */
package com.elvoza.Mp3.Yuni.Shara;

/**
 * One entry of an AudioCacheMap: a track, the file it is cached in and its cache state.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * This one instance is shared and its fields are mutable, so a change to it shows in every
     * empty() result.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    /**
     * The track's uri or path, the entry's key. AudioCacheService.getFilePath gives the cached
     * file from it.
     */
    public final String filePath;
    /** Name of the cached file in the cache directory; empty until a download is queued. */
    public String filename = "";
    /** A kept (pinned) entry holds on to its downloaded file. */
    public boolean kept;
    /**
     * Every new entry starts as NONE.
     */
    public CacheState status = CacheState.NONE;
    public int progress2;
    public int resumePosition;

    CacheItem(String filePath) {
        this.filePath = filePath;
    }

    /**
     * The entry of an unknown track: no file, not kept, NONE.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
