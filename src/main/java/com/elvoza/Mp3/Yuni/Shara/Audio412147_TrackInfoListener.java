/*
 * Callback that shows fetched track info for one audio item in dialog 2, with the title and
 * description taken from the item and artist, album and year taken from the result.
 */
package com.elvoza.Mp3.Yuni.Shara;

final class Audio412147_TrackInfoListener implements TrackInfoCallback {

	final AudioItem audioItem;

	Audio412147_TrackInfoListener(final Audio412147 audio, final AudioItem item) {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are refilled and dialog 2 is shown.
        owner.removeDialog(3);
        owner.clearTrackInfoFields();
        owner.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog, with artist, album and year empty, as in the
        // item-only path.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // On this path the menu is refreshed after showingTrackInfo is set to true, so the refresh
        // sees the flag already set.
        owner.refreshMenuState();
        owner.showDialog(2);
    }

	final Audio412147 owner;
}
