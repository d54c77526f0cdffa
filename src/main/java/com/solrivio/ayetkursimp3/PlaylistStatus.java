/*
 * Names the states a playlist manager records while loading, expanding and saving, with error and
 * cancel states.
 */
package com.solrivio.ayetkursimp3;

/**
 * Status of a playlist manager, kept in its shared preferences.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING,
	SAVING, SAVED, ERROR_SAVING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
