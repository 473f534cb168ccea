/*
 * Dismisses dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.elvoza.Mp3.Yuni.Shara;

import android.widget.Toast;

final class Audio412147_ShowNoTrackInfo implements Runnable {

	final Audio412147 owner;

	Audio412147_ShowNoTrackInfo(final Audio412147 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
