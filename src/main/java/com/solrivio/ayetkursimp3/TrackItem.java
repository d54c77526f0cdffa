/*
 * Pairs a track's display title with the path that playback opens, both fixed at construction.
 */
package com.solrivio.ayetkursimp3;

/**
 * A track resolved by {@link TrackItemLoader}: what playback needs to play it.
 */
final class TrackItem {
	final String title;
	/** A readable local file path, or a URL to stream. */
	final String path;

	TrackItem(String title, String path) {
		this.title = title;
		this.path = path;
	}
}
