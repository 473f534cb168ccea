/*
 * Shows Audio412159's track-info dialog from the AudioItem alone, with no lookup result. Title and
 * description come from the item, and artist, album, year and Shoutcast are blanked.
 */
package com.elvoza.Mp3.Yuni.Shara;

final class Audio412159_ShowItemInfo implements Runnable {

		final Audio412159 outer;
		final AudioItem item;


		Audio412159_ShowItemInfo(Audio412159 activity, AudioItem item) {
			this.outer = activity;
			this.item = item;
		}

		/**
		 * Shows the dialog with only the item's title and description. Unlike the callback path,
		 * the menu is refreshed before showingTrackInfo is set.
		 */
		public final void run() {
			this.outer.removeDialog(Audio412159.DIALOG_GETTING_TRACK_INFO);
			// clearTrackInfo runs before any field is written, so it cannot undo the values set
			// below.
			Audio412159.clearTrackInfo(this.outer);
			Audio412159.refreshMenuState(this.outer);
			this.outer.trackInfoTitle = this.item.title;
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
			this.outer.trackInfoShoutcast = "";
			this.outer.trackInfoDescription = this.item.description;
			// Views are refreshed after every field is assigned and before the dialog is shown.
			Audio412159.updateTrackInfoViews(this.outer);
			this.outer.showingTrackInfo = true;
			this.outer.showDialog(Audio412159.DIALOG_TRACK_INFO);
		}
	}
