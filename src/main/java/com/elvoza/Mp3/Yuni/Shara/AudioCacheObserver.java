/*
 * Declares no methods of its own; it only nests the StatusChangeListener that
 * AudioCacheMap.setStatus calls.
 */
package com.elvoza.Mp3.Yuni.Shara;

/**
 * Marks a component that watches the download cache.
 */
public interface AudioCacheObserver {

    /**
     * Told of every status change of an AudioCacheMap entry. The status is never null.
     */
    interface StatusChangeListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }
}
