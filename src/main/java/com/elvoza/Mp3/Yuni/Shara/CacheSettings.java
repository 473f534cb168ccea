/*
 * Keeps the cache directory and two flags as static state; availability only means a directory has
 * been set, and both flags are fixed at true.
 */
package com.elvoza.Mp3.Yuni.Shara;

import java.io.File;

/**
 * Settings of the download cache, static so that AudioCacheMap reads them without a Context.
 */
public final class CacheSettings {

    /**
     * Directory of the cached audio files, set by AudioCacheService.onCreate. Null while the
     * app's external files dir is not available.
     */
    static File directory;

    /**
     * False until a directory has been set, and false again if it is set back to null.
     */
    public static boolean isAvailable() {
        return directory != null;
    }

    /** Downloaded files are kept. */
    public static boolean isCachingEnabled() {
        return true;
    }

    /** Queued downloads are started when a screen syncs its rows with the cache. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
