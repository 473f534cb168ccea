/*
 * Runnable that puts one audio item's title and description into Audio412151's track-info fields
 * and shows dialog 2, using static helpers that take the activity as an argument.
 */
package com.elvoza.Mp3.Yuni.Shara;

final class Audio412151_ShowItemInfo implements Runnable {

		final AudioItem item;
		final Audio412151 outer;

		Audio412151_ShowItemInfo(Audio412151 activity, AudioItem item) {
			this.outer = activity;
			this.item = item;
		}

		/**
		 * Shows the dialog with only the item's title and description. Unlike the callback path,
		 * the menu is refreshed before showingTrackInfo is set.
		 */
		public final void run() {
			this.outer.removeDialog(3);
			Audio412151.clearTrackInfo(this.outer);
			Audio412151.refreshMenuState(this.outer);
			this.outer.trackInfoTitle = this.item.title;
			// No fetched data is used here, so these fields are emptied rather than left over from
			// a previous item.
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
			this.outer.trackInfoShoutcast = "";
			this.outer.trackInfoDescription = this.item.description;
			Audio412151.updateTrackInfoViews(this.outer);
			this.outer.showingTrackInfo = true;
			this.outer.showDialog(2);
		}
	}
