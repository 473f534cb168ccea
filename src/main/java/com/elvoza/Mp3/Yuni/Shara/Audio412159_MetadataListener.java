/*
 * Adapts MetadataFetchTask's listener to Audio412159. A loaded TrackMetadata goes, with the item
 * captured at construction, to the activity's static onTrackInfoLoaded. An error does nothing more
 * than possibly record the failing URI.
 */
package com.elvoza.Mp3.Yuni.Shara;

/**
 * Forwards metadata results to the activity and keeps the stream's URI only for two error codes.
 */
final class Audio412159_MetadataListener implements MetadataFetchTask.MetadataListener {

		final AudioItem item;
		final Audio412159 outer;

		Audio412159_MetadataListener(Audio412159 activity, AudioItem
				audioItem) {
			this.outer = activity;
			this.item = audioItem;
		}

		@Override
		public final void onMetadataLoaded(TrackMetadata metadata) {
			// The captured item is passed along, so the activity can pair the metadata with the
			// track that asked for it.
			Audio412159.onTrackInfoLoaded(this.outer, this.item, metadata);
		}

		@Override
		public final void onError(String uri, int errorStatus) {
			// Only these two codes store the URI; other codes leave lastBadUri unchanged.
			if (errorStatus == MetadataFetchTask.ERROR_UNREADABLE || errorStatus == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
				this.outer.lastBadUri = uri;
			}

		}
	}
