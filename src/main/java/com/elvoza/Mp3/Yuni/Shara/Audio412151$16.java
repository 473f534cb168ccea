package com.elvoza.Mp3.Yuni.Shara;

/**
 * Forwards metadata results to the activity and keeps the returned HTML only for two error codes.
 */
final class Audio412151$16 implements MetadataFetchTask.PlaylistListener {

		final AudioItem item;
		final Audio412151 outer;

		Audio412151$16(Audio412151 activity, AudioItem
				audioItem) {
			this.outer = activity;
			this.item = audioItem;
		}

		@Override
		public final void onMetadataLoaded(TrackMetadata metadata) {
			Audio412151.fetchTrackInfo(this.outer, this.item, metadata);
		}

		@Override
		public final void onError(String html, int errorStatus) {
			// Only status -3 and -1 store the HTML; any other error code leaves lastBadHtml
			// unchanged.
			if (errorStatus == -3 || errorStatus == -1) {
				this.outer.lastBadHtml = html;
			}

		}
	}
