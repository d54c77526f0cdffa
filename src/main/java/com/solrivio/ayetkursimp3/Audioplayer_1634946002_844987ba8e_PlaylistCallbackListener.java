/*
 * Receives TrackItemLoader's result for one clicked item. A loaded track goes to the screen's
 * handleTrackItem, which plays it. A failure with either of the two listed codes stores its path
 * in the screen's failedPath, replacing any path kept before.
 */
package com.solrivio.ayetkursimp3;

final class Audioplayer_1634946002_844987ba8e_PlaylistCallbackListener implements TrackItemLoader.PlaylistListener {
	final Audioplayer_1634946002_844987ba8e activity;
	final AudioItem item;

	Audioplayer_1634946002_844987ba8e_PlaylistCallbackListener(Audioplayer_1634946002_844987ba8e activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(TrackItem trackItem) {
		Audioplayer_1634946002_844987ba8e.handleTrackItem(activity, item, trackItem);
	}

	@Override
	public final void onError(String path, int error) {
		// Only these two error codes keep the path. Every other code is dropped without
		// effect.
		if (error == TrackItemLoader.ERROR_UNAVAILABLE || error == TrackItemLoader.ERROR_NOT_FOUND) {
			activity.failedPath = path;
		}
	}
}
