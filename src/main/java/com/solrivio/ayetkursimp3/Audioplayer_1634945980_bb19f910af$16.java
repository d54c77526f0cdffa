package com.solrivio.ayetkursimp3;

final class Audioplayer_1634945980_bb19f910af$16 implements TrackItemLoader.PlaylistListener {
	final Audioplayer_1634945980_bb19f910af activity;
	final AudioItem item;

	Audioplayer_1634945980_bb19f910af$16 (final Audioplayer_1634945980_bb19f910af activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(final TrackItem track) {
		// A found track is handed to the activity together with the item it was requested for.
		Audioplayer_1634945980_bb19f910af.handleTrackItem(this.activity, this.item, track);
	}

	@Override
	public final void onError(final String uri, final int error) {
		// Remember the uri only for these error codes
		switch (error) {
		// Only these two codes store the uri in lastError. Any other error code is ignored.
		case -3:
		case -1:
			this.activity.lastError = uri;
		}
	}
}
