/*
 * Holds the artist, album and year read from one track, each final and set once by the
 * constructor.
 */
package com.solrivio.ayetkursimp3;

/**
 * The tags of a track, as {@link TrackInfoReader} reads them; a tag the file lacks is null.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
