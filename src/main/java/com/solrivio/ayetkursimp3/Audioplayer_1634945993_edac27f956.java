/*
 * Supplies PlayerScreen with this playlist's resources and manager hooks, like the bb19f910af
 * screen, but keeps its helpers as instance methods and holds on to the tag read it starts.
 * readTrackInfo stores what TrackInfoReader.read returns in pendingTrackInfo.
 * clearPendingTrackInfo forgets that read once a result arrives, and onDestroy cancels one still
 * pending.
 */
package com.solrivio.ayetkursimp3;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * The player screen of the edac27f956 playlist (see {@link PlayerScreen}).
 */
public class Audioplayer_1634945993_edac27f956 extends PlayerScreen {
    /** The file name of the last track that could not be loaded (error -1 or -3). */
    String failedFileName;
    /** What dialog 2 shows: title, artist, album, year, comment and the track's path. */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoComment;
    String trackInfoPath;
    /** True while dialog 2 shows the info of the last long-pressed track. */
    boolean trackInfoShown;
    /** The read of the long-pressed track's tags, until its result arrives. */
    private TrackInfoReader pendingTrackInfo;

    public Audioplayer_1634945993_edac27f956() {
        super(R.string.player_edac27f956_playlist_id, R.string.player_edac27f956_playlist_title);
    }

    @Override
    String getManagerPrefix() {
        return Audioplayer_1634945993_edac27f956_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1634945993_edac27f956_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Intent createExpandIntent(String filename) {
        return Audioplayer_1634945993_edac27f956_PlaylistManager.createExpandIntent(this, filename,
                R.array.player_edac27f956_files, R.array.player_edac27f956_titles,
                R.array.player_edac27f956_descriptions, R.array.player_edac27f956_track_types, true);
    }

    @Override
    Playlist getPlaylist() {
        // This screen keeps its playlist through getLoadedPlaylist and setLoadedPlaylist, not
        // through a last-playlist pair.
        return Audioplayer_1634945993_edac27f956_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1634945993_edac27f956_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    void loadTrack(AudioItem item) {
        TrackItemLoader.load(this, item, new PlaylistCallbackListener(this, item));
    }

    @Override
    void readTrackInfo(AudioItem item) {
        // Keeping the returned reader is what lets onDestroy cancel it. A second long press
        // replaces the reference, so only the latest read is cancelled.
        pendingTrackInfo = TrackInfoReader.read(this, item, new TrackInfoCallback(this, item),
                new TrackInfoRunnable(this, item), new TrackInfoErrorRunnable(this));
    }

    @Override
    String getInfoTitle() {
        return trackInfoTitle;
    }

    @Override
    String[] getInfoLines() {
        // The last line is trackInfoPath, in the place where the other screen shows the
        // description.
        return new String[] {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoPath};
    }

    @Override
    protected void onDestroy() {
        // A read still running must not reach this screen once it is gone.
        if (pendingTrackInfo != null) {
            pendingTrackInfo.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Plays the track loaded for an item.
     */
    void startPlayback(AudioItem item, TrackItem result) {
        // The item is unused; only the loaded track reaches AudioService.
        AudioService.play(this, result);
    }

    /**
     * Dismisses the progress dialog (dialog 3) if it still shows.
     */
    void dismissProgressDialog() {
        // Only a dialog that is showing gets dismissed. The field is cleared either way, so a
        // later call does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Puts the info fields into dialog 2, if it was made already.
     */
    void updateDialog() {
        updateInfoDialog();
    }

    /**
     * Forgets the read whose result has arrived.
     */
    void clearPendingTrackInfo() {
        // After this, onDestroy has nothing to cancel.
        pendingTrackInfo = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Closing dialog 2 marks its info as no longer shown.
        trackInfoShown = false;
    }
}
