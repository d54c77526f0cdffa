/*
 * Shows dialog 2 for an item with nothing to read, using only the item's title and description and
 * blanking every other line.
 */
package com.solrivio.ayetkursimp3;

final class Audioplayer_1634946026_d5847396a1_TrackInfoRunnable implements Runnable {
	final Audioplayer_1634946026_d5847396a1 outer;
	final AudioItem audioItem;

	Audioplayer_1634946026_d5847396a1_TrackInfoRunnable(Audioplayer_1634946026_d5847396a1 activity, AudioItem audioItem) {
		this.outer = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1634946026_d5847396a1.clearTrackInfo(outer);
		// Same fields as the callback given null info, except that refreshViews runs here before
		// the fields are set.
		Audioplayer_1634946026_d5847396a1.refreshViews(outer);
		
		// show only the details held by the AudioItem
		outer.trackTitle = audioItem.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackComment = "";
		outer.trackDescription = audioItem.description;
		// Updates dialog 2 only if it was made before. Otherwise showDialog below builds it from
		// these fields.
		Audioplayer_1634946026_d5847396a1.updateDisplay(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}

}
