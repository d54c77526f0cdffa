/*
 * Shows the track-info dialog without looking up any data. It fills the owner's fields with the
 * item's title and path and blank artist, album, year and comment, marks track info as shown,
 * calls clearPendingTrackInfo and opens dialog 2 after closing dialog 3.
 */
package com.solrivio.ayetkursimp3;

final class TrackInfoRunnable implements Runnable {
    final Audioplayer_1634945993_edac27f956 owner;
    final AudioItem item;

    TrackInfoRunnable(Audioplayer_1634945993_edac27f956 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissProgressDialog();
        owner.clearPendingTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoComment = "";
        owner.trackInfoPath = item.path;
        owner.updateDialog();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
