package com.solrivio.ayetkursimp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the tracks of its playlist: a click plays a track, a long press shows its tags. The
 * playlist comes from its own PlaylistManager, which builds it from this screen's string arrays
 * the first time.
 */
public class Audioplayer_1634946026_d5847396a1 extends Activity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DialogInterface.OnDismissListener
{
    /** The path of the last track that could not be loaded (error -1 or -3). */
    String trackStatusMessage;
    /** What dialog 2 shows: title, artist, album, year, notes and description. */
    String trackTitle;
    String trackCreator;
    String trackAlbum;
    String trackDetails;
    String trackNotes;
    String trackDescription;
    /** True while dialog 2 shows the info of the last long-pressed track. */
    boolean trackInfoShown;
    private ListView list;
    private ArrayAdapter<AudioItem> adapter;
    private AlertDialog infoDialog;
    private String playlistFile;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            if ( intent.getAction().endsWith( ".PLAYLIST_NOT_LOADED" ) )
            {
                // No saved playlist yet: build it from this screen's resources and save it.
                Audioplayer_1634946026_d5847396a1_PlaylistManager.setSharedPlaylist( new Playlist.PlaylistBuilder(
                        getString( R.string.player_d5847396a1_playlist_id ),
                        getString( R.string.player_d5847396a1_playlist_title ) ).build() );
                startService( Audioplayer_1634946026_d5847396a1_PlaylistManager.createExpandIntent( context, playlistFile,
                        R.array.player_d5847396a1_files, R.array.player_d5847396a1_titles,
                        R.array.player_d5847396a1_descriptions, R.array.player_d5847396a1_track_types, true ) );
            }
            else
            {
                showTracks( Audioplayer_1634946026_d5847396a1_PlaylistManager.getSharedPlaylist() );
            }
        }
    };


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        ConnectivityChecker.init( this );
        setContentView( R.layout.player );
        adapter = new ArrayAdapter<AudioItem>( this, android.R.layout.simple_list_item_1 );
        list = (ListView) findViewById( R.id.tracks );
        list.setAdapter( adapter );
        list.setOnItemClickListener( this );
        list.setOnItemLongClickListener( this );
        String broadcast = Audioplayer_1634946026_d5847396a1_PlaylistManager.getPackagePrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter( broadcast + "PLAYLIST_LOADED" );
        filter.addAction( broadcast + "PLAYLIST_EXPANDED" );
        filter.addAction( broadcast + "PLAYLIST_NOT_LOADED" );
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        LocalBroadcastManager.getInstance( this ).registerReceiver( receiver, filter );
        playlistFile = getString( R.string.player_d5847396a1_playlist_id ) + ".playlist";
        startService( Audioplayer_1634946026_d5847396a1_PlaylistManager.createLoadIntent( this, playlistFile ) );
    }


    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( receiver );
        super.onDestroy();
    }


    private void showTracks( Playlist playlist )
    {
        adapter.clear();
        for ( int i = 0; i < playlist.trackFiles.length; i++ )
        {
            adapter.add( new AudioItem( playlist.trackTitles[i], playlist.trackDescriptions[i], playlist.trackFiles[i] ) );
        }
    }


    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id )
    {
        AudioItem item = adapter.getItem( position );
        TrackItemLoader.load( this, item, new Audioplayer_1634946026_d5847396a1$16( this, item ) );
    }


    @Override
    public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id )
    {
        AudioItem item = adapter.getItem( position );
        showDialog( 3 );
        TrackInfoReader.read( this, item, new Audioplayer_1634946026_d5847396a1$17( this, item ),
                new Audioplayer_1634946026_d5847396a1$18( this, item ), new Audioplayer_1634946026_d5847396a1$19( this ) );
        return true;
    }


    /**
     * Plays the track loaded for an item.
     */
    static void access$3300( Audioplayer_1634946026_d5847396a1 activity, AudioItem audioItem, TrackItem trackItem )
    {
        AudioService.play( activity, trackItem );
    }


    /**
     * Blanks the info of the previous track.
     */
    static void access$5300( Audioplayer_1634946026_d5847396a1 activity )
    {
        activity.trackTitle = null;
        activity.trackCreator = null;
        activity.trackAlbum = null;
        activity.trackDetails = null;
        activity.trackNotes = null;
        activity.trackDescription = null;
    }


    /**
     * Puts the info fields into dialog 2, if it was made already.
     */
    static void access$5100( Audioplayer_1634946026_d5847396a1 activity )
    {
        if ( activity.infoDialog != null )
        {
            activity.infoDialog.setTitle( activity.trackTitle );
            activity.infoDialog.setMessage( activity.infoText() );
        }
    }


    /**
     * Redraws the list of tracks.
     */
    static void access$5500( Audioplayer_1634946026_d5847396a1 activity )
    {
        activity.list.invalidateViews();
    }


    private String infoText()
    {
        return getString( R.string.track_info, trackCreator, trackAlbum, trackDetails, trackNotes, trackDescription );
    }


    @Override
    protected Dialog onCreateDialog( int id )
    {
        if ( id == 2 )
        {
            infoDialog = new AlertDialog.Builder( this ).setTitle( trackTitle ).setMessage( infoText() )
                    .setPositiveButton( android.R.string.ok, null ).create();
            infoDialog.setOnDismissListener( this );
            return infoDialog;
        }
        if ( id == 3 )
        {
            ProgressDialog progress = new ProgressDialog( this );
            progress.setMessage( getString( R.string.reading_track_info ) );
            progress.setIndeterminate( true );
            return progress;
        }
        return super.onCreateDialog( id );
    }


    @Override
    public void onDismiss( DialogInterface dialog )
    {
        trackInfoShown = false;
    }
}
