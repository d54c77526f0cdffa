/*
 * Binds one track load to the bb19f910af screen and the item asked for. It passes a loaded track
 * on to be played and records the path of certain failures.
 */
package com.solrivio.ayetkursimp3;

final class Audioplayer_1634945980_bb19f910af_PlaylistCallbackListener implements TrackItemLoader.PlaylistListener {
	final Audioplayer_1634945980_bb19f910af activity;
	final AudioItem item;

	Audioplayer_1634945980_bb19f910af_PlaylistCallbackListener (final Audioplayer_1634945980_bb19f910af activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(final TrackItem track) {
		// A found track is handed to the activity together with the item it was requested for.
		Audioplayer_1634945980_bb19f910af.handleTrackItem(this.activity, this.item, track);
	}

	@Override
	public final void onError(final String path, final int error) {
		// Remember the path only for these error codes
		switch (error) {
		// Only these two codes store the path in failedPath. Any other error code is ignored.
		case TrackItemLoader.ERROR_UNAVAILABLE:
		// ERROR_UNAVAILABLE falls through to this case, which needs no break because it is the
		// last one.
		case TrackItemLoader.ERROR_NOT_FOUND:
			this.activity.failedPath = path;
		}
	}
}
