/*
 * Runs on demand for one Audio412151: it drops dialog 3 and tells the user by a long toast that no
 * track info could be had, leaving the activity's track fields as they were.
 */
package com.elvoza.Mp3.Yuni.Shara;

import android.widget.Toast;

final class Audio412151_ShowNoTrackInfo implements Runnable {

		final Audio412151 outer;

		Audio412151_ShowNoTrackInfo(Audio412151 activity) {
			this.outer = activity;
		}

		/**
		 * Removes dialog 3 and shows a long toast instead of track info.
		 */
		public final void run() {
			this.outer.removeDialog(3);
			Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
