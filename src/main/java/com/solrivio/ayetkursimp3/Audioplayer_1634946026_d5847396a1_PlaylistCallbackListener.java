/*
 * Gets TrackItemLoader's answer for one tapped item. A loaded track is handed to the screen's
 * handleTrackItem, which starts playback through AudioService. A failure with either listed code
 * overwrites the screen's failedPath. Any other failure changes nothing on the screen.
 */
package com.solrivio.ayetkursimp3;

/**
 * listener for the track item of an AudioItem
 */
final class Audioplayer_1634946026_d5847396a1_PlaylistCallbackListener implements TrackItemLoader.PlaylistListener {
	final Audioplayer_1634946026_d5847396a1 outer;
	final AudioItem audioItem;

	Audioplayer_1634946026_d5847396a1_PlaylistCallbackListener(Audioplayer_1634946026_d5847396a1 activity, AudioItem audioItem) {
		this.outer = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onItemLoaded(TrackItem trackItem) {
		Audioplayer_1634946026_d5847396a1.handleTrackItem(outer, audioItem, trackItem);
	}

	@Override
	public final void onError(String path, int error) {
		// Only these two error codes keep the path. All other codes are ignored.
		if (error == TrackItemLoader.ERROR_UNAVAILABLE || error == TrackItemLoader.ERROR_NOT_FOUND) {
			// keep the path for these error codes
			outer.failedPath = path;
		}
	}

}
