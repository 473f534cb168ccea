/*
 * Turns the result of a track-info lookup for one AudioItem into Audio412159's DIALOG_TRACK_INFO.
 * Title and description come from the captured item, and artist, album and year come from the
 * TrackInfo. Once all fields are written, the views are refreshed, showingTrackInfo is set and the
 * menu is refreshed, in that order, before the dialog opens.
 */
package com.elvoza.Mp3.Yuni.Shara;

final class Audio412159_TrackInfoListener implements TrackInfoCallback {

		final AudioItem item;
		final Audio412159 outer;

		Audio412159_TrackInfoListener(Audio412159 activity, AudioItem item) {
			this.outer = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// The progress dialog is removed first, then the info dialog is shown with the fields set below.
			this.outer.removeDialog(Audio412159.DIALOG_GETTING_TRACK_INFO);
			Audio412159.clearTrackInfo(this.outer);
			this.outer.trackInfoTitle = this.item.title;
			// A null trackInfo still opens the dialog, with artist, album and year blanked rather
			// than left from the previous track.
			if (trackInfo != null) {
				this.outer.trackInfoArtist = trackInfo.artist;
				this.outer.trackInfoAlbum = trackInfo.album;
				this.outer.trackInfoYear = trackInfo.year;
			} else {
				this.outer.trackInfoArtist = "";
				this.outer.trackInfoAlbum = "";
				this.outer.trackInfoYear = "";
			}
			// No path through this callback fills the Shoutcast field; it is always blank here.
			this.outer.trackInfoShoutcast = "";
			this.outer.trackInfoDescription = this.item.description;

			// Views are refreshed only after every field is assigned.
			Audio412159.updateTrackInfoViews(this.outer);
			// Set before refreshMenuState, so that call already runs with the flag true.
			this.outer.showingTrackInfo = true;
			Audio412159.refreshMenuState(this.outer);
			this.outer.showDialog(Audio412159.DIALOG_TRACK_INFO);
		}
	}
