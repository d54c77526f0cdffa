package com.solrivio.ayetkursimp3;

final class Audioplayer_1634946026_d5847396a1$18 implements Runnable {
	final Audioplayer_1634946026_d5847396a1 outer;
	final AudioItem audioItem;

	Audioplayer_1634946026_d5847396a1$18(Audioplayer_1634946026_d5847396a1 activity, AudioItem audioItem) {
		this.outer = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1634946026_d5847396a1.access$5300(outer);
		// Same fields as the callback given null info, except that access$5500 runs here before
		// the fields are set.
		Audioplayer_1634946026_d5847396a1.access$5500(outer);
		
		// show only the details held by the AudioItem
		outer.trackTitle = audioItem.title;
		outer.trackCreator = "";
		outer.trackAlbum = "";
		outer.trackDetails = "";
		outer.trackNotes = "";
		outer.trackDescription = audioItem.description;
		Audioplayer_1634946026_d5847396a1.access$5100(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}

}
