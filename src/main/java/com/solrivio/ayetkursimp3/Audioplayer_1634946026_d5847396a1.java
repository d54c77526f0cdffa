/*
 * Ties the shared player screen to the d5847396a1 playlist, forwarding every hook to that
 * playlist's PlaylistManager, resource arrays and callback classes. Tapping a row reaches
 * TrackItemLoader through loadTrack, and its listener plays the track or remembers a failed path.
 * A long press reaches TrackInfoReader through readTrackInfo, and one of three callbacks removes
 * dialog 3 and, unless reading failed, fills the track fields and shows dialog 2. Those callbacks
 * write the track fields, and PlayerScreen reads them back through getInfoTitle and getInfoLines.
 */
package com.solrivio.ayetkursimp3;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * The player screen of the d5847396a1 playlist (see {@link PlayerScreen}).
 */
public class Audioplayer_1634946026_d5847396a1 extends PlayerScreen
{
    /** The path of the last track that could not be loaded (error -1 or -3). */
    String failedPath;
    /** What dialog 2 shows: title, artist, album, year, comment and description. */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    /** True while dialog 2 shows the info of the last long-pressed track. */
    boolean trackInfoShown;

    public Audioplayer_1634946026_d5847396a1()
    {
        // The id resource also names the playlist file that PlayerScreen asks the manager to load:
        // the id plus .playlist.
        super( R.string.player_d5847396a1_playlist_id, R.string.player_d5847396a1_playlist_title );
    }


    @Override
    String getManagerPrefix()
    {
        return Audioplayer_1634946026_d5847396a1_PlaylistManager.getActionPrefix();
    }


    @Override
    Intent createLoadIntent( String filename )
    {
        return Audioplayer_1634946026_d5847396a1_PlaylistManager.createLoadIntent( this, filename );
    }


    @Override
    Intent createExpandIntent( String filename )
    {
        // The four arrays are passed in the order of Playlist's parallel track arrays: files,
        // titles, descriptions, types.
        return Audioplayer_1634946026_d5847396a1_PlaylistManager.createExpandIntent( this, filename,
                R.array.player_d5847396a1_files, R.array.player_d5847396a1_titles,
                R.array.player_d5847396a1_descriptions, R.array.player_d5847396a1_track_types, true );
    }


    @Override
    Playlist getPlaylist()
    {
        // PlayerScreen shows this playlist after a LOADED or EXPANDED broadcast.
        return Audioplayer_1634946026_d5847396a1_PlaylistManager.getSharedPlaylist();
    }


    @Override
    void setPlaylist( Playlist playlist )
    {
        // PlayerScreen calls this with an empty playlist when no saved one exists, before it asks
        // for the expansion.
        Audioplayer_1634946026_d5847396a1_PlaylistManager.setSharedPlaylist( playlist );
    }


    @Override
    void loadTrack( AudioItem item )
    {
        TrackItemLoader.load( this, item, new Audioplayer_1634946026_d5847396a1_PlaylistCallbackListener( this, item ) );
    }


    @Override
    void readTrackInfo( AudioItem item )
    {
        // Each callback is built for this item, so its result lands in this activity's fields.
        TrackInfoReader.read( this, item, new Audioplayer_1634946026_d5847396a1_TrackInfoCallback( this, item ),
                new Audioplayer_1634946026_d5847396a1_TrackInfoRunnable( this, item ), new Audioplayer_1634946026_d5847396a1_TrackInfoErrorRunnable( this ) );
    }


    @Override
    String getInfoTitle()
    {
        return trackTitle;
    }


    @Override
    String[] getInfoLines()
    {
        // PlayerScreen formats these as the arguments of track_info, so this order decides which
        // placeholder each value fills.
        return new String[] { trackArtist, trackAlbum, trackYear, trackComment, trackDescription };
    }


    /**
     * Plays the track loaded for an item.
     */
    static void handleTrackItem( Audioplayer_1634946026_d5847396a1 activity, AudioItem audioItem, TrackItem trackItem )
    {
        AudioService.play( activity, trackItem );
    }


    /**
     * Blanks the info of the previous track.
     */
    static void clearTrackInfo( Audioplayer_1634946026_d5847396a1 activity )
    {
        // Both info callbacks run this before they set all six fields again.
        activity.trackTitle = null;
        activity.trackArtist = null;
        activity.trackAlbum = null;
        activity.trackYear = null;
        activity.trackComment = null;
        activity.trackDescription = null;
    }


    /**
     * Puts the info fields into dialog 2, if it was made already.
     */
    static void updateDisplay( Audioplayer_1634946026_d5847396a1 activity )
    {
        activity.updateInfoDialog();
    }


    /**
     * Redraws the list of tracks.
     */
    static void refreshViews( Audioplayer_1634946026_d5847396a1 activity )
    {
        // Redraws the rows from the adapter as it stands; no items are added or removed.
        activity.list.invalidateViews();
    }


    @Override
    public void onDismiss( DialogInterface dialog )
    {
        // Only dialog 2 is given this listener, so closing it is what clears the flag.
        trackInfoShown = false;
    }
}
