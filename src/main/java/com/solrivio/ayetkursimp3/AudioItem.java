/*
 * Immutable entry that pairs a track's title and description with the path it plays from.
 */
package com.solrivio.ayetkursimp3;

/**
 * A track of a playlist as a screen lists it.
 */
final class AudioItem {
	final String title;
	final String description;
	/** A local file path or a URL. */
	final String path;

	AudioItem(String title, String description, String path) {
		this.title = title;
		this.description = description;
		this.path = path;
	}

	/**
	 * A list that prints its items by toString shows the title.
	 */
	@Override
	public String toString() {
		return title;
	}
}
