/*
 * Fills the screen's info fields from the tags read for a long-pressed item and opens dialog 2
 * with them. Title and description always come from the item. Artist, album and year come from the
 * tags, or are empty when none came. The comment is always empty.
 */
package com.solrivio.ayetkursimp3;

final class Audioplayer_1634946002_844987ba8e_TrackInfoCallback implements TrackInfoListener {
	final Audioplayer_1634946002_844987ba8e activity;
	final AudioItem item;

	Audioplayer_1634946002_844987ba8e_TrackInfoCallback(Audioplayer_1634946002_844987ba8e activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. All info fields must be set before
		// showDialog(2).
		activity.removeDialog(3);
		Audioplayer_1634946002_844987ba8e.clearTrackInfo(activity);
		activity.infoTitle = item.title;
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoDescription = item.description;
		Audioplayer_1634946002_844987ba8e.updateDisplay(activity);
		// The flag is set before showDialog, and onDismiss clears it when dialog 2 closes.
		activity.infoDialogPending = true;
		Audioplayer_1634946002_844987ba8e.refreshViews(activity);
		// On the first call this makes dialog 2 from the fields just set. After that the dialog
		// already exists, and updateDisplay above has already put the new fields into it.
		activity.showDialog(2);
	}
}
