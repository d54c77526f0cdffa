/*
 * Supplies PlayerScreen with this playlist's string and array resources and its manager's hooks.
 * It also holds the state that the separate listener and runnable classes write back: failedPath
 * on a load error, and the dialog 2 fields with infoReady after a tag read. Those classes update
 * the screen through its static helpers.
 */
package com.solrivio.ayetkursimp3;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * The player screen of the bb19f910af playlist (see {@link PlayerScreen}); the app's launcher.
 */
public class Audioplayer_1634945980_bb19f910af extends PlayerScreen {
	/** The path of the last track that could not be loaded (error -1 or -3). */
	String failedPath;
	/** What dialog 2 shows: title, artist, album, year, comment and description. */
	String itemTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String itemDescription;
	/** True while dialog 2 shows the info of the last long-pressed track. */
	boolean infoReady;

	public Audioplayer_1634945980_bb19f910af() {
		// The playlist id and title come from string resources handed to PlayerScreen.
		super(R.string.player_bb19f910af_playlist_id, R.string.player_bb19f910af_playlist_title);
	}

	@Override
	String getManagerPrefix() {
		return Audioplayer_1634945980_bb19f910af_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1634945980_bb19f910af_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Intent createExpandIntent(String filename) {
		return Audioplayer_1634945980_bb19f910af_PlaylistManager.createExpandIntent(this, filename,
				R.array.player_bb19f910af_files, R.array.player_bb19f910af_titles,
				R.array.player_bb19f910af_descriptions, R.array.player_bb19f910af_track_types, true);
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1634945980_bb19f910af_PlaylistManager.getLastPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1634945980_bb19f910af_PlaylistManager.setLastPlaylist(playlist);
	}

	@Override
	void loadTrack(AudioItem item) {
		// Results arrive through the listener bound to this screen and item, which either plays
		// the track or records failedPath.
		TrackItemLoader.load(this, item, new Audioplayer_1634945980_bb19f910af_PlaylistCallbackListener(this, item));
	}

	@Override
	void readTrackInfo(AudioItem item) {
		// The three handlers fill dialog 2 from tags, fill it with blank lines, or show a failure
		// toast; TrackInfoReader picks which of them runs.
		TrackInfoReader.read(this, item, new Audioplayer_1634945980_bb19f910af_TrackInfoCallback(this, item),
				new Audioplayer_1634945980_bb19f910af_TrackInfoRunnable(this, item), new Audioplayer_1634945980_bb19f910af_TrackInfoErrorRunnable(this));
	}

	@Override
	String getInfoTitle() {
		return itemTitle;
	}

	@Override
	String[] getInfoLines() {
		// The lines come as artist, album, year, comment and description. After clearTrackInfo
		// they are null until a handler refills them.
		return new String[] {infoArtist, infoAlbum, infoYear, infoComment, itemDescription};
	}

	/**
	 * Plays the track loaded for an item.
	 */
	static void handleTrackItem(Audioplayer_1634945980_bb19f910af activity, AudioItem item, TrackItem track) {
		// The item is unused; only the loaded track reaches AudioService.
		AudioService.play(activity, track);
	}

	/**
	 * Blanks the info of the previous track.
	 */
	static void clearTrackInfo(Audioplayer_1634945980_bb19f910af activity) {
		activity.itemTitle = null;
		activity.infoArtist = null;
		activity.infoAlbum = null;
		activity.infoYear = null;
		activity.infoComment = null;
		activity.itemDescription = null;
	}

	/**
	 * Puts the info fields into dialog 2, if it was made already.
	 */
	static void updateDisplay(Audioplayer_1634945980_bb19f910af activity) {
		activity.updateInfoDialog();
	}

	/**
	 * Redraws the list of tracks.
	 */
	static void refreshViews(Audioplayer_1634945980_bb19f910af activity) {
		// invalidateViews redraws the visible rows without changing the adapter's data.
		activity.list.invalidateViews();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Closing dialog 2 marks its info as no longer shown.
		infoReady = false;
	}
}
