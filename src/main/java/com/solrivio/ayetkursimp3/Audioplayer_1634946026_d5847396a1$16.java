package com.solrivio.ayetkursimp3;

/**
 * listener for the track item of an AudioItem
 */
final class Audioplayer_1634946026_d5847396a1$16 implements TrackItemLoader.PlaylistListener {
	final Audioplayer_1634946026_d5847396a1 outer;
	final AudioItem audioItem;

	Audioplayer_1634946026_d5847396a1$16(Audioplayer_1634946026_d5847396a1 activity, AudioItem audioItem) {
		this.outer = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onItemLoaded(TrackItem trackItem) {
		Audioplayer_1634946026_d5847396a1.access$3300(outer, audioItem, trackItem);
	}

	@Override
	public final void onError(String status, int statusCode) {
		// Only status codes -3 and -1 keep their message. All other codes are ignored.
		if (statusCode == -3 || statusCode == -1) {
			// keep the message for these status codes
			outer.trackStatusMessage = status;
		}
	}

}
