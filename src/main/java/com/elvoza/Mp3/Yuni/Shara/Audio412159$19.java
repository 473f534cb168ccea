package com.elvoza.Mp3.Yuni.Shara;

import android.widget.Toast;

final class Audio412159$19 implements Runnable {

		final Audio412159 outer;

		Audio412159$19(Audio412159 activity) {
			this.outer = activity;
		}

		/**
		 * Removes dialog 3 and shows a long toast instead of track info.
		 */
		public final void run() {
			this.outer.removeDialog(3);
			Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
		}
	}
