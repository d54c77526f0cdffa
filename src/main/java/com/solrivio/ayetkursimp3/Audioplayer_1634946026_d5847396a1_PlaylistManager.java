/*
 * Runs playlist load, expand and save requests one intent at a time on the worker thread of an
 * IntentService, and reports each outcome as a local broadcast. The two static factories build
 * LOAD and EXPAND intents, and onHandleIntent sends each action to loadPlaylist, to the expand
 * steps built on Playlist.PlaylistBuilder, or to savePlaylist. The current playlist lives in a
 * static field: a successful load or expand replaces it, and expand and save read it, so expanding
 * needs a playlist stored earlier by a load or by setSharedPlaylist. Each status change is written
 * to a private SharedPreferences file, so the static isLoadingOrExpanding-style helpers can read
 * it from any ContextWrapper. A CANCEL intent is handled in onStartCommand on the main thread,
 * which flags the running loader and builder that the worker thread checks.
 */
package com.solrivio.ayetkursimp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1634946026_d5847396a1_PlaylistManager extends IntentService
{
    /**
     * Actions accepted by onHandleIntent and onStartCommand; outside code can rebuild them from
     * getActionPrefix plus "action.LOAD" and so on, since the constants are private.
     */
    private static final String ACTION_LOAD = "com.solrivio.ayetkursimp3.Audioplayer_1634946026_d5847396a1.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.solrivio.ayetkursimp3.Audioplayer_1634946026_d5847396a1.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.solrivio.ayetkursimp3.Audioplayer_1634946026_d5847396a1.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.solrivio.ayetkursimp3.Audioplayer_1634946026_d5847396a1.PlaylistManager.action.CANCEL";
    /**
     * Actions of the local broadcasts sent by this service; depending on the outcome, receivers
     * find EXTRA_FILENAME, EXTRA_PLAYLIST_ID and EXTRA_STATUS on them.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.solrivio.ayetkursimp3.Audioplayer_1634946026_d5847396a1.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.solrivio.ayetkursimp3.Audioplayer_1634946026_d5847396a1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.solrivio.ayetkursimp3.Audioplayer_1634946026_d5847396a1.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.solrivio.ayetkursimp3.Audioplayer_1634946026_d5847396a1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_ERROR = "com.solrivio.ayetkursimp3.Audioplayer_1634946026_d5847396a1.PlaylistManager.broadcast.ERROR";
    /**
     * Private SharedPreferences file holding the last status under PREF_STATUS, as the name of a
     * PlaylistStatus constant.
     */
    private static final String PREFS_FILE = "com.solrivio.ayetkursimp3.Audioplayer_1634946026_d5847396a1.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Extra keys use a shorter prefix than the actions, so getActionPrefix does not cover them.
     */
    private static final String EXTRA_FILENAME = "com.solrivio.ayetkursimp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.solrivio.ayetkursimp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solrivio.ayetkursimp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solrivio.ayetkursimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solrivio.ayetkursimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.solrivio.ayetkursimp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.solrivio.ayetkursimp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solrivio.ayetkursimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * createLoadIntent puts 0 here, which turns off the age check; a LOAD intent without this
     * extra gets 86400000 ms (24 hours) in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solrivio.ayetkursimp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static, so it outlives each service instance and is shared with other components through
     * getSharedPlaylist and setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read or flagged as cancelled from onStartCommand and
     * onDestroy on the main thread; volatile makes those writes visible across the threads.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Only ever set to true, by a CANCEL intent, and it stays true for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;

    /**
     * Last value passed to setStatus; broadcastError and the not-loaded broadcast copy its name
     * into EXTRA_STATUS, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1634946026_d5847396a1_PlaylistManager()
    {
        // The name given to the superclass names its worker thread.
        super( "Audioplayer_1634946026_d5847396a1_PlaylistManager" );
    }


    /**
     * Creates an intent that will load a playlist on a PlaylistManager.
     * @param context context
     * @param playlistFilePath name of the playlist file
     * @return Intent
     */
    static Intent createLoadIntent( Context context, String playlistFilePath )
    {
        // Explicit intent aimed at this service, with no data URI.
        Intent intent = new Intent( ACTION_LOAD, null, context, Audioplayer_1634946026_d5847396a1_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, playlistFilePath );
        // Zero skips the staleness check in loadPlaylist, so a load started from this intent
        // always reads the file whatever its age.
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }


    /**
     * Creates an intent that will expand the shared playlist on a PlaylistManager.
     * @param context context
     * @param playlistFilePath name of the file to save the expanded playlist to
     * @param filesResId string-array resource of the track files
     * @param titlesResId string-array resource of the track titles
     * @param descriptionsResId string-array resource of the track descriptions
     * @param trackTypesResId string-array resource of the track types
     * @param saveAfterExpanding whether to save the playlist once expanded
     * @return Intent
     */
    static Intent createExpandIntent( Context context, String playlistFilePath, int filesResId, int titlesResId,
            int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding )
    {
        Intent intent = new Intent( ACTION_EXPAND, null, context, Audioplayer_1634946026_d5847396a1_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, playlistFilePath );
        intent.putExtra( EXTRA_FILES_RES_ID, filesResId );
        intent.putExtra( EXTRA_TITLES_RES_ID, titlesResId );
        intent.putExtra( EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId );
        intent.putExtra( EXTRA_TRACK_TYPES_RES_ID, trackTypesResId );
        intent.putExtra( EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding );
        return intent;
    }


    /**
     * Loads a playlist from a file.
     * @param fileName playlist file name
     * @param maxAgeMillis if 0 the playlist is always loaded. If > 0 then,
     * if the file is older than this number of milliseconds, it is reported as stale and not loaded.
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist( String fileName, long maxAgeMillis )
    {
        Playlist playlist = null;
        // Kept in a field so that a CANCEL intent or onDestroy can mark this load as cancelled
        // while it runs.
        this.loader = new Playlist.PlaylistLoader();
        if ( loader != null )
        {
            try
            {
                // Time is taken before the file is read, so age is measured from the start of the
                // load.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load( this, fileName );
                // If the loader was cancelled or failed without throwing, null is returned and the
                // status the caller set (LOADING from onHandleIntent) is left unchanged.
                if ( !this.loader.isCancelled() && !this.loader.hasFailed() )
                {
                    long age = currentTimeMillis - this.loader.timestamp;
                    // A negative age means the file's timestamp is in the future, which also
                    // counts as stale. Example: timestamp 1000, now 5000, max age 3000 gives age
                    // 4000, so the result is STALE and null.
                    if ( maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis ) )
                    {
                        setStatus( PlaylistStatus.STALE );
                        return null;
                    }

                    playlist = this.loader.getPlaylist( this );
                    setStatus( PlaylistStatus.FRESH );
                    // AudioService is told about the playlist here, before onHandleIntent decides
                    // whether to broadcast PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded( playlist );
                }
                return playlist;
            }
            catch ( FileNotFoundException e )
            {
                // This catch has to come before the IOException one because FileNotFoundException
                // is a subclass of it.
                setStatus( PlaylistStatus.NOT_FOUND );
                return playlist;
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
                return playlist;
            }
        }
        return playlist;
    }


    /**
     * Reads the persisted status, so callers need no running instance; it returns UNKNOWN if
     * nothing was ever stored, and valueOf throws IllegalArgumentException if the stored text is
     * not a constant name.
     */
    static PlaylistStatus getStatus( ContextWrapper context )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE );
        if ( pref != null && pref.contains( PREF_STATUS ) )
        {
            status = PlaylistStatus.valueOf( pref.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
        }
        return status;
    }

    /**
     * The returned text equals the start of every ACTION_ and BROADCAST_ACTION_ string, so callers
     * can build or match them by appending, for example, "action.CANCEL" or "broadcast.ERROR".
     */
    public static String getActionPrefix()
    {
        return "com.solrivio.ayetkursimp3.Audioplayer_1634946026_d5847396a1.PlaylistManager.";
    }


    /**
     * Sets a static reference to a playlist for other components to access.
     * @param playlist the new static playlist.
     */
    static void setSharedPlaylist( Playlist playlist )
    {
        // Stores the reference itself; a later load or expand overwrites it.
        sharedPlaylist = playlist;
    }


    private void savePlaylist( Playlist playlist, String fileName )
    {
        // A null playlist or a null or empty name ends in ERROR_SAVING and an error broadcast, and
        // nothing is written.
        if ( playlist == null || fileName == null || "".equals( fileName ) )
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( fileName, null );
            return;
        }

        setStatus( PlaylistStatus.SAVING );
        // The loader wraps the playlist to do the write and is stored in the field. While the
        // status is SAVING, onDestroy leaves it alone, but a CANCEL intent still marks it.
        this.loader = new Playlist.PlaylistLoader( playlist );
        if ( this.loader == null )
        {
            return;
        }

        try
        {
            this.loader.save( this, fileName );
            // SAVED is stored before the broadcast, so receivers that call getStatus already see
            // it.
            setStatus( PlaylistStatus.SAVED );
            broadcastSaved( fileName );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( fileName, null );
        }
    }


    private void setStatus( PlaylistStatus status )
    {
        // The field is updated first, so a broadcastError right after this call reports the new
        // status.
        this.status = status;
        storeStatus( PREF_STATUS, status );
    }


    private void broadcastSaved( String fileName )
    {
        Intent broadcast = new Intent();
        broadcast.setAction( BROADCAST_ACTION_PLAYLIST_SAVED );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra( EXTRA_FILENAME, fileName );
        this.broadcastManager.sendBroadcast( broadcast );
    }


    private void storeStatus( String key, PlaylistStatus status )
    {
        SharedPreferences prefs = getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( key, status.name() );
                // commit writes synchronously, so the value is stored before setStatus returns.
                editor.commit();
            }
        }
    }


    private void broadcastError( String fileName, String playlistId )
    {
        Intent broadcast = new Intent();
        broadcast.setAction( BROADCAST_ACTION_ERROR );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        // The status is always included; the file name and playlist ID are added only when known.
        broadcast.putExtra( EXTRA_STATUS, this.status.name() );
        if ( fileName != null )
        {
            broadcast.putExtra( EXTRA_FILENAME, fileName );
        }
        if ( playlistId != null )
        {
            broadcast.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        this.broadcastManager.sendBroadcast( broadcast );
    }


    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }


    static boolean isExpanding( ContextWrapper context )
    {
        // Like the two helpers below, this tests the persisted status, not a live instance.
        return getStatus( context ) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = getStatus( context );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = getStatus( context );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before any intent is handled; each broadcast in this class depends on it.
        this.broadcastManager = LocalBroadcastManager.getInstance( this );
    }


    @Override
    public void onDestroy()
    {
        // During a save the loader is left running so the write can finish. Otherwise a running or
        // pending loader is marked cancelled by setting its state, and the builder is cancelled
        // whatever the status.
        if ( this.status != PlaylistStatus.SAVING )
        {
            if ( this.loader != null && ( this.loader.isRunning() || this.loader.isPending() ) )
            {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if ( this.builder != null && ( this.builder.isRunning() || this.builder.isPending() ) )
        {
            this.builder.cancel();
        }
        super.onDestroy();
    }


    /**
     * Handles the intents sent to the PlaylistManager Service. There are three intents supported:
     * ACTION_LOAD : loads the playlist file and broadcasts a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED notification.
     *
     * ACTION_EXPAND : expands a previously loaded playlist from the resource IDs, and
     * broadcasts a PLAYLIST_EXPANDED notification.
     *
     * ACTION_SAVE : saves the shared playlist to a file and broadcasts a PLAYLIST_SAVED
     * notification.
     *
     * @param intent - The incoming intent request.
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( intent != null )
        {
            String action = intent.getAction();
            if ( ACTION_LOAD.equals( action ) )
            {
                //Handle load playlist on the worker thread.
                setStatus( PlaylistStatus.LOADING );
                String fileName = intent.getStringExtra( EXTRA_FILENAME );
                // The default of 86400000 ms applies only when the extra is absent.
                long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
                // ERROR_LOADING replaces LOADING before the broadcast, so EXTRA_STATUS carries the
                // reason.
                if ( fileName == null || "".equals( fileName ) )
                {
                    //file name missing
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( fileName, null );
                    return;
                }

                Playlist playlist = loadPlaylist( fileName, maxAgeMillis );
                // A cancel flag, a cancelled loader or a cancelled builder left from an earlier
                // expand all end the load as CANCELLED_LOADING, even if a playlist was read. The
                // shared playlist is then not replaced.
                if ( this.cancelled || ( this.loader != null && this.loader.isCancelled() )
                        || ( this.builder != null && this.builder.isCancelled() ) )
                {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( fileName, null );
                    return;
                }

                if ( playlist != null )
                {
                    if ( playlist != null )
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction( BROADCAST_ACTION_PLAYLIST_LOADED );
                        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                        // The shared playlist is replaced before the broadcast is sent, so
                        // receivers that call getSharedPlaylist get the new one.
                        sharedPlaylist = playlist;
                        broadcast.putExtra( EXTRA_FILENAME, fileName );
                        broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                        this.broadcastManager.sendBroadcast( broadcast );
                    }
                    return;
                }

                //Playlist not loaded
                Intent broadcast = new Intent();
                broadcast.setAction( BROADCAST_ACTION_PLAYLIST_NOT_LOADED );
                broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                // ERROR_LOADING, or LOADING when the loader failed without throwing.
                broadcast.putExtra( EXTRA_STATUS, this.status.name() );
                broadcast.putExtra( EXTRA_FILENAME, fileName );
                this.broadcastManager.sendBroadcast( broadcast );
                return;

            }
            else if ( ACTION_EXPAND.equals( action ) )
            {
                //Handle expand playlist on the worker thread.
                setStatus(PlaylistStatus.EXPANDING);
                // Copied once into a local, so a replacement by another component during the
                // expand does not affect this run.
                Playlist playlistCopy = sharedPlaylist;

                if ( playlistCopy != null )
                {
                    String playlistId = playlistCopy.id;
                    // Each missing extra gives 0, which names no resource, so the getStringArray
                    // calls below would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    String fileName = intent.getStringExtra( EXTRA_FILENAME );
                    // An empty name turns saving off, but a null name does not: with the flag set,
                    // savePlaylist then gets null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals( fileName ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before building starts ends the expand without
                    // touching resources.
                    if ( this.cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistCopy.id );
                        return;
                    }
                    else if ( playlistCopy != null )
                    {
                        Resources res = getResources();
                        if ( res != null )
                        {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it while it builds.
                            this.builder = new Playlist.PlaylistBuilder( playlistCopy.id, playlistCopy.title );
                            if ( this.builder != null )
                            {
                                String[] files = res.getStringArray( filesResId );
                                String[] titles = res.getStringArray( titlesResId );
                                String[] descriptions = res.getStringArray( descriptionsResId );
                                String[] trackTypes = res.getStringArray( trackTypesResId );

                                // The builder starts from the loaded playlist's tracks, so
                                // addTracks works on top of them rather than on an empty list.
                                this.builder.trackFiles = playlistCopy.trackFiles;
                                this.builder.trackTitles = playlistCopy.trackTitles;
                                this.builder.trackDescriptions = playlistCopy.trackDescriptions;
                                this.builder.trackTypes = playlistCopy.trackTypes;

                                expandedPlaylist = this.builder
                                        .addTracks( files, titles, descriptions, trackTypes )
                                        .build();
                            }
                        }
                    }

                    //Check to see if the playlist has been cancelled while being built.
                    if ( this.builder != null && this.builder.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                        return;
                    }

                    if ( expandedPlaylist != null )
                    {
                        // Order of the steps: the status becomes EXPANDED, AudioService is told,
                        // the shared playlist is replaced, PLAYLIST_EXPANDED is broadcast, and
                        // only then is the optional save run, which moves the status on to SAVED
                        // or ERROR_SAVING.
                        setStatus( PlaylistStatus.EXPANDED );
                        AudioService.onPlaylistExpanded( expandedPlaylist );

                        if ( expandedPlaylist != null )
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction( BROADCAST_ACTION_PLAYLIST_EXPANDED );
                            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                            sharedPlaylist = expandedPlaylist;
                            broadcast.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
                            this.broadcastManager.sendBroadcast( broadcast );
                        }


                        //Save the expanded playlist if requested.
                        if ( saveAfterExpanding )
                        {
                            savePlaylist( expandedPlaylist, fileName );
                        }
                        return;
                    }

                    // Reached when resources are unavailable or the builder returned no playlist.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, playlistId );
                    return;
                }

                // No shared playlist: an expand needs one from an earlier load or from
                // setSharedPlaylist.
                setStatus( PlaylistStatus.ERROR_EXPANDING ); // No playlist input
                broadcastError( null, null );

            }
            else if ( ACTION_SAVE.equals( action ) ) // Save a playlist to a file.
            {
                // Saves whatever playlist the last load, expand or setSharedPlaylist left in the
                // shared field.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistCopy = sharedPlaylist;
                String fileName = intent.getStringExtra( EXTRA_FILENAME );
                savePlaylist(playlistCopy, fileName);

            }
            else if ( ACTION_CANCEL.equals( action ) )
            {
                //Cancelling is handled in onStartCommand.
            }
        }
    }


    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
        // effect while an earlier intent is still being handled.
        if ( intent != null )
        {
            String action = intent.getAction();
            if ( ACTION_CANCEL.equals( action ) )
            {
                this.cancelled = true;
                if ( this.loader != null )
                {
                    // The loader is cancelled by setting its state directly, as onDestroy also
                    // does.
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if ( this.builder != null )
                {
                    this.builder.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the CANCEL intent; onHandleIntent then ignores it.
        return super.onStartCommand( intent, flags, startId );
    }
}
