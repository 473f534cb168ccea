package com.elvoza.Mp3.Yuni.Shara;

final class Audio412147$16 implements MetadataFetchTask.PlaylistListener {

	final AudioItem audioItem;

	Audio412147$16(final Audio412147 audio, final AudioItem item) {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        owner.fetchTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only codes -3 and -1 keep the HTML on the owner; any other error code is dropped.
        if (code == -3 || code == -1) {
            owner.lastFailedHtml = html;
        }
    }

	final Audio412147 owner;
}
