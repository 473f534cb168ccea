package com.elvoza.Mp3.Yuni.Shara;

import android.widget.Toast;

final class Audio412151$19 implements Runnable {

		final Audio412151 outer;

		Audio412151$19(Audio412151 activity) {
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
