package com.elvoza.Mp3.Yuni.Shara;

/**
 * Forwards metadata results to the activity and keeps the returned HTML only for two error codes.
 */
final class Audio412159$16 implements MetadataFetchTask.PlaylistListener {

		final AudioItem item;
		final Audio412159 outer;

		Audio412159$16(Audio412159 activity, AudioItem
				audioItem) {
			this.outer = activity;
			this.item = audioItem;
		}

		@Override
		public final void onMetadataLoaded(TrackMetadata metadata) {
			Audio412159.onTrackInfoLoaded(this.outer, this.item, metadata);
		}

		@Override
		public final void onError(String html, int errorStatus) {
			// Only status -3 and -1 store the HTML; other codes leave lastBad7Html unchanged.
			if (errorStatus == -3 || errorStatus == -1) {
				this.outer.lastBad7Html = html;
			}

		}
	}
