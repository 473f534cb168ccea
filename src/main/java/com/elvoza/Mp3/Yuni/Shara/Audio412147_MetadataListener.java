/*
 * Bridges a metadata fetch for one audio item back to its owner: a loaded result goes to
 * fetchTrackInfo together with the stored item, and errors can leave a URI on the owner.
 */
package com.elvoza.Mp3.Yuni.Shara;

final class Audio412147_MetadataListener implements MetadataFetchTask.MetadataListener {

	final AudioItem audioItem;

	Audio412147_MetadataListener(final Audio412147 audio, final AudioItem item) {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        owner.fetchTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onError(final String uri, final int code) {
        // Only these two codes keep the URI on the owner; any other error code is dropped.
        if (code == MetadataFetchTask.ERROR_UNREADABLE || code == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            // Each qualifying error overwrites the previous value, so the owner keeps only the
            // latest one.
            owner.lastFailedUri = uri;
        }
    }

	final Audio412147 owner;
}
