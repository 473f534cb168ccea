/*
 * Turns the result of a track-info lookup for one AudioItem into Audio412151's track-info dialog.
 * Title and description come from the item captured at construction, and artist, album and year
 * come from the TrackInfo result. Once all fields are written, the views are refreshed,
 * showingTrackInfo is set and the menu is refreshed before dialog 2 opens.
 */
package com.elvoza.Mp3.Yuni.Shara;

final class Audio412151_TrackInfoListener implements TrackInfoCallback {

		final AudioItem item;
		final Audio412151 outer;

		Audio412151_TrackInfoListener(Audio412151 activity, AudioItem item) {
			this.outer = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is removed first, then dialog 2 is shown with the fields set below.
			this.outer.removeDialog(3);
			Audio412151.clearTrackInfo(this.outer);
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
			Audio412151.updateTrackInfoViews(this.outer);
			// Set before refreshMenuState, so that call already runs with the flag true.
			this.outer.showingTrackInfo = true;
			Audio412151.refreshMenuState(this.outer);
			this.outer.showDialog(2);
		}
	}
