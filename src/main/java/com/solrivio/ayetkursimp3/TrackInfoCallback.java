/*
 * Fills the owner's track-info fields when a track-info lookup returns and then shows dialog 2.
 * Artist, album and year come from the result, or are blank when the result is null. Title and
 * path always come from the item and the comment is always blank; dialog 3 and the progress dialog
 * are closed first.
 */
package com.solrivio.ayetkursimp3;

final class TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1634945993_edac27f956 owner;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1634945993_edac27f956 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        owner.removeDialog(3);
        owner.dismissProgressDialog();
        owner.trackInfoTitle = item.title;
        if(result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoComment = "";
        owner.trackInfoPath = item.path;
        owner.updateDialog();
        owner.trackInfoShown = true;
        owner.clearPendingTrackInfo();
        owner.showDialog(2);
    }
}
