/*
 * Turns the tags read for a long-pressed item into the screen's track fields and opens dialog 2.
 * It first closes the progress dialog and blanks the previous track's fields.
 */
package com.solrivio.ayetkursimp3;

/**
 * callback that receives the TrackInfo of an AudioItem
 */
final class Audioplayer_1634946026_d5847396a1_TrackInfoCallback implements TrackInfoListener {
	final Audioplayer_1634946026_d5847396a1 outer;
	final AudioItem audioItem;

	Audioplayer_1634946026_d5847396a1_TrackInfoCallback(Audioplayer_1634946026_d5847396a1 activity, AudioItem audioItem) {
		this.outer = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// track info may be null, in which case the fields are cleared
		outer.removeDialog(3);
		Audioplayer_1634946026_d5847396a1.clearTrackInfo(outer);
		// Title and description always come from the AudioItem. Only artist, album and year
		// come from trackInfo, and the comment is always cleared.
		outer.trackTitle = audioItem.title;
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackComment = "";
		outer.trackDescription = audioItem.description;
		Audioplayer_1634946026_d5847396a1.updateDisplay(outer);
		// The flag is raised before showDialog, and onDismiss lowers it when dialog 2 closes.
		outer.trackInfoShown = true;
		Audioplayer_1634946026_d5847396a1.refreshViews(outer);
		// The first time, this creates dialog 2 from the fields just set. Later, the dialog is
		// reused, which is why updateDisplay has already pushed the new fields into it.
		outer.showDialog(2);
	}
}
