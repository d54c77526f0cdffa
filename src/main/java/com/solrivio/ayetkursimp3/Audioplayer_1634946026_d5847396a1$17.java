package com.solrivio.ayetkursimp3;

/**
 * callback that receives the TrackInfo of an AudioItem
 */
final class Audioplayer_1634946026_d5847396a1$17 implements TrackInfoListener {
	final Audioplayer_1634946026_d5847396a1 outer;
	final AudioItem audioItem;

	Audioplayer_1634946026_d5847396a1$17(Audioplayer_1634946026_d5847396a1 activity, AudioItem audioItem) {
		this.outer = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// track info may be null, in which case the fields are cleared
		outer.removeDialog(3);
		Audioplayer_1634946026_d5847396a1.access$5300(outer);
		// Title and description always come from the AudioItem. Only creator, album and details
		// come from trackInfo, and notes are always cleared.
		outer.trackTitle = audioItem.title;
		if (trackInfo != null) {
			outer.trackCreator = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackDetails = trackInfo.year;
		} else {
			outer.trackCreator = "";
			outer.trackAlbum = "";
			outer.trackDetails = "";
		}
		outer.trackNotes = "";
		outer.trackDescription = audioItem.description;
		Audioplayer_1634946026_d5847396a1.access$5100(outer);
		outer.trackInfoShown = true;
		Audioplayer_1634946026_d5847396a1.access$5500(outer);
		outer.showDialog(2);
	}
}
