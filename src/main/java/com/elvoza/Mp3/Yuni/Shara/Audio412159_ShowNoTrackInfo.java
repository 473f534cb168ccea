/*
 * Ends Audio412159's track-info lookup as a failure: the DIALOG_GETTING_TRACK_INFO dialog goes
 * away and a long toast says track info is unavailable. No track field changes.
 */
package com.elvoza.Mp3.Yuni.Shara;

import android.widget.Toast;

final class Audio412159_ShowNoTrackInfo implements Runnable {

		final Audio412159 outer;

		Audio412159_ShowNoTrackInfo(Audio412159 activity) {
			this.outer = activity;
		}

		/**
		 * Removes the progress dialog and shows a long toast instead of track info.
		 */
		public final void run() {
			this.outer.removeDialog(Audio412159.DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
