/*
 * Fills dialog 2 of the bb19f910af screen from a tag read's result and shows it, replacing the
 * progress dialog 3.
 */
package com.solrivio.ayetkursimp3;

final class Audioplayer_1634945980_bb19f910af_TrackInfoCallback implements TrackInfoListener {
	final Audioplayer_1634945980_bb19f910af activity;
	final AudioItem item;


	Audioplayer_1634945980_bb19f910af_TrackInfoCallback (final Audioplayer_1634945980_bb19f910af activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are refilled, and dialog 2 is shown last.
		this.activity.removeDialog(3);
		Audioplayer_1634945980_bb19f910af.clearTrackInfo(this.activity);
		// The title and description come from the requested item, not from the tags.
		this.activity.itemTitle = this.item.title;
		// A null trackInfo blanks the three lines instead of leaving the previous item's text.
		if (trackInfo != null) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoYear = trackInfo.year;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
		}
		// The comment line stays blank even when trackInfo is present.
		this.activity.infoComment = "";
		this.activity.itemDescription = this.item.description;
		Audioplayer_1634945980_bb19f910af.updateDisplay(this.activity);
		// infoReady is set only after the fields are filled and updateDisplay() has run, and
		// before refreshViews().
		this.activity.infoReady = true;
		Audioplayer_1634945980_bb19f910af.refreshViews(this.activity);
		// showDialog(2) runs only after every field is set, so the dialog opens on this item's
		// info.
		this.activity.showDialog(2);
	}
}
