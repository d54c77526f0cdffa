/*
 * Binds the shared player screen to the 844987ba8e playlist: each hook forwards to this playlist's
 * own PlaylistManager, resource arrays and callback classes. A click goes through loadTrack to
 * TrackItemLoader, whose listener either plays the result or keeps a failed path. A long press
 * goes through readTrackInfo to TrackInfoReader, whose callbacks fill the info fields and show
 * dialog 2. The info fields are shared state: the callbacks write them, and getInfoTitle and
 * getInfoLines read them whenever dialog 2 is made or updated.
 */
package com.solrivio.ayetkursimp3;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * The player screen of the 844987ba8e playlist (see {@link PlayerScreen}).
 */
public class Audioplayer_1634946002_844987ba8e extends PlayerScreen {
	/** The path of the last track that could not be loaded (error -1 or -3). */
	String failedPath;
	/** What dialog 2 shows: title, artist, album, year, comment and description. */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoDescription;
	/** True while dialog 2 shows the info of the last long-pressed track. */
	boolean infoDialogPending;

	public Audioplayer_1634946002_844987ba8e() {
		super(R.string.player_844987ba8e_playlist_id, R.string.player_844987ba8e_playlist_title);
	}


	@Override
	String getManagerPrefix() {
		return Audioplayer_1634946002_844987ba8e_PlaylistManager.getActionPrefix();
	}


	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1634946002_844987ba8e_PlaylistManager.createLoadIntent(this, filename);
	}


	@Override
	Intent createExpandIntent(String filename) {
		// The four arrays are passed as files, titles, descriptions and types, the same order as
		// Playlist's parallel track arrays.
		return Audioplayer_1634946002_844987ba8e_PlaylistManager.createExpandIntent(this, filename,
				R.array.player_844987ba8e_files, R.array.player_844987ba8e_titles,
				R.array.player_844987ba8e_descriptions, R.array.player_844987ba8e_track_types, true);
	}


	@Override
	Playlist getPlaylist() {
		return Audioplayer_1634946002_844987ba8e_PlaylistManager.getLoadedPlaylist();
	}


	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1634946002_844987ba8e_PlaylistManager.setLoadedPlaylist(playlist);
	}


	@Override
	void loadTrack(AudioItem item) {
		TrackItemLoader.load(this, item, new Audioplayer_1634946002_844987ba8e_PlaylistCallbackListener(this, item));
	}


	@Override
	void readTrackInfo(AudioItem item) {
		// There is one object per outcome: the callback when tags were read, the runnable when
		// there is nothing to read, and the error runnable; every one of them removes dialog 3.
		TrackInfoReader.read(this, item, new Audioplayer_1634946002_844987ba8e_TrackInfoCallback(this, item),
				new Audioplayer_1634946002_844987ba8e_TrackInfoRunnable(this, item), new Audioplayer_1634946002_844987ba8e_TrackInfoErrorRunnable(this));
	}


	@Override
	String getInfoTitle() {
		return infoTitle;
	}


	@Override
	String[] getInfoLines() {
		// PlayerScreen passes these as the format arguments of track_info, so this order decides
		// which placeholder each value fills.
		return new String[] {infoArtist, infoAlbum, infoYear, infoComment, infoDescription};
	}


	/**
	 * play the track loaded for an item
	 */
	static void handleTrackItem(Audioplayer_1634946002_844987ba8e activity, AudioItem item, TrackItem trackItem) {
		AudioService.play(activity, trackItem);
	}


	/**
	 * blank the info of the previous track
	 */
	static void clearTrackInfo(Audioplayer_1634946002_844987ba8e activity) {
		// Both info callbacks call this first and then set all six fields again.
		activity.infoTitle = null;
		activity.infoArtist = null;
		activity.infoAlbum = null;
		activity.infoYear = null;
		activity.infoComment = null;
		activity.infoDescription = null;
	}


	/**
	 * put the info fields into dialog 2, if it was made already
	 */
	static void updateDisplay(Audioplayer_1634946002_844987ba8e activity) {
		activity.updateInfoDialog();
	}


	/**
	 * redraw the list of tracks
	 */
	static void refreshViews(Audioplayer_1634946002_844987ba8e activity) {
		// invalidateViews redraws the rows from the adapter as it is, without adding or removing
		// items.
		activity.list.invalidateViews();
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only dialog 2 gets this listener in PlayerScreen.onCreateDialog, so closing the info
		// dialog is what clears the flag.
		infoDialogPending = false;
	}
}
