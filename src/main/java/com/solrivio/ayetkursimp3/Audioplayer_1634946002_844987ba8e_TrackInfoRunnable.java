/*
 * Shows dialog 2 for an item that has no tags to read, filling the screen's info fields from the
 * item alone.
 */
package com.solrivio.ayetkursimp3;

final class Audioplayer_1634946002_844987ba8e_TrackInfoRunnable implements Runnable {
	final Audioplayer_1634946002_844987ba8e activity;
	final AudioItem item;

	Audioplayer_1634946002_844987ba8e_TrackInfoRunnable(Audioplayer_1634946002_844987ba8e activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Used when there is no track info to read. Artist, album, year and comment are always
		// left empty, and only title and description come from the item.
		activity.removeDialog(3);
		Audioplayer_1634946002_844987ba8e.clearTrackInfo(activity);
		// The list is redrawn while the fields are still cleared, before the item's title and
		// description are set.
		Audioplayer_1634946002_844987ba8e.refreshViews(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		// updateDisplay refreshes dialog 2 if it already exists. showDialog makes it the first
		// time, reading the fields through getInfoTitle and getInfoLines.
		Audioplayer_1634946002_844987ba8e.updateDisplay(activity);
		activity.infoDialogPending = true;
		activity.showDialog(2);
	}
}
