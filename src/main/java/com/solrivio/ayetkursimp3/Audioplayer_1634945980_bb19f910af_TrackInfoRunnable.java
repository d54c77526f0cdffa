/*
 * Opens dialog 2 for an item with no tag data: the title and description come from the item and
 * every other line is blank, after dialog 3 is removed.
 */
package com.solrivio.ayetkursimp3;

final class Audioplayer_1634945980_bb19f910af_TrackInfoRunnable implements Runnable {
	final Audioplayer_1634945980_bb19f910af activity;
	final AudioItem item;


	Audioplayer_1634945980_bb19f910af_TrackInfoRunnable (final Audioplayer_1634945980_bb19f910af activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This follows the same steps as the track-info listener, but with every info line blank.
		this.activity.removeDialog(3);
		Audioplayer_1634945980_bb19f910af.clearTrackInfo(this.activity);
		// Here refreshViews() runs before the fields are set, while they are still cleared.
		Audioplayer_1634945980_bb19f910af.refreshViews(this.activity);
		this.activity.itemTitle = this.item.title;
		// Dialog 2 receives blank strings here, rather than the nulls left by clearTrackInfo.
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoYear = "";
		this.activity.infoComment = "";
		this.activity.itemDescription = this.item.description;
		Audioplayer_1634945980_bb19f910af.updateDisplay(this.activity);
		this.activity.infoReady = true;
		// As in the listener, dialog 2 is shown only after infoReady is set.
		this.activity.showDialog(2);
	}
}
