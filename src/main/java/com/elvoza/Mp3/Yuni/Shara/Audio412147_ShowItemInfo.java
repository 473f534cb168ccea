/*
 * Fills the owner's track-info fields from the audio item alone and shows dialog 2, with the
 * fields that would come from fetched data left blank.
 */
package com.elvoza.Mp3.Yuni.Shara;

final class Audio412147_ShowItemInfo implements Runnable {

	final AudioItem audioItem;

	Audio412147_ShowItemInfo(final Audio412147 audio, final AudioItem item) {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoFields();
        owner.refreshMenuState();
        owner.trackInfoTitle = audioItem.title;
        // No fetched result exists on this path, so these fields are emptied rather than left over
        // from an earlier item.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        // Runs after every field is assigned, so the views show this item's values.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

	final Audio412147 owner;
}
