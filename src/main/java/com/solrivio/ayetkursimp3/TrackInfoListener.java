package com.solrivio.ayetkursimp3;

/**
 * Receives, on the UI thread, the tags that {@link TrackInfoReader} read from a track.
 */
interface TrackInfoListener {
	/**
	 * @param trackInfo the track's tags, or null when the file has none
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
