/*
 * Runs playlist work on a background worker thread: each LOAD, EXPAND, SAVE or CANCEL intent,
 * built by the static factories or sent by callers, is handled in turn by onHandleIntent. Loading
 * reads a file through a PlaylistLoader and checks its age, expanding rebuilds the loaded playlist
 * with tracks from four string-array resources and can then save it, and saving writes the loaded
 * playlist through a loader. Results go out as local broadcasts carrying the filename, the
 * playlist id or the status, and AudioService is told of each fresh or expanded playlist. The
 * static loadedPlaylist carries state between requests, so EXPAND and SAVE depend on an earlier
 * successful LOAD or on setLoadedPlaylist. Each status change is kept in a field and in shared
 * preferences, which the static helpers read from other components, while CANCEL acts on the main
 * thread by flagging the running loader or builder.
 */
package com.solrivio.ayetkursimp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, intents queue up and onHandleIntent handles them one at a time on a single
 * worker thread, while onCreate, onStartCommand and onDestroy run on the main thread; the volatile
 * fields below are what the two threads share.
 */
public class Audioplayer_1634945993_edac27f956_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.solrivio.ayetkursimp3.Audioplayer_1634945993_edac27f956.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.solrivio.ayetkursimp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solrivio.ayetkursimp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.solrivio.ayetkursimp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.solrivio.ayetkursimp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.solrivio.ayetkursimp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solrivio.ayetkursimp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solrivio.ayetkursimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solrivio.ayetkursimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solrivio.ayetkursimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PREFIX = "com.solrivio.ayetkursimp3.Audioplayer_1634945993_edac27f956.PlaylistManager.broadcast.";
    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers registered with that
     * manager in this process get them.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives a single service instance, which stops once its queue is
     * empty; EXPAND and SAVE read it, and other classes read or replace it through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Holds the loader of the latest load or of the latest save, since both use this field; the
     * main thread reads it to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only when a CANCEL intent arrives.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1634945993_edac27f956_PlaylistManager() {
        super("Audioplayer_1634945993_edac27f956_PlaylistManager");
    }

    private static final String PREFS_NAME = "com.solrivio.ayetkursimp3.Audioplayer_1634945993_edac27f956.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is spared while status is SAVING because savePlaylist puts its saving loader
        // in this field, so a save in progress is not marked cancelled when the service is torn
        // down.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Cancellation is handled here so that it reaches work already running in onHandleIntent.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing ever resets this flag. Once a CANCEL arrives, every later LOAD or
            // EXPAND handled by this instance reports as cancelled.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels again; the intent still goes to super
            // below and is queued, and onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Puts a max age of 0, which turns the staleness check in loadPlaylist off, so intents from
	 * here load a file of any age; the larger default in onHandleIntent applies only when the
	 * extra is absent.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1634945993_edac27f956_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Creates an intent that expands the loaded playlist from four string-array resources and,
	 * when asked, saves it to the given file afterwards.
	 */
	static Intent createExpandIntent(Context context, final String filename, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
		Intent intent = new Intent(ACTION_EXPAND, null, context, Audioplayer_1634945993_edac27f956_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
		return intent;
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String name = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (name != null && !"".equals(name)) {
                    Playlist playlist = loadPlaylist(name, maxAgeMilliseconds);
                    // Cancellation is checked before the result: the CANCEL flag, the loader just
                    // used, or a builder left from an earlier EXPAND in this instance. Any of them
                    // gives CANCELLED_LOADING even when a playlist came back.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(name, null);
                    }
                    else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the shared playlist; loadPlaylist has
                        // already set FRESH.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, name);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    else {
                        // Reached when loadPlaylist returns null without cancellation; the status
                        // extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                        // the loader reported failure without throwing.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, name);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(name, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on a playlist left by an earlier LOAD or by
                // setLoadedPlaylist; without one it reports ERROR_EXPANDING with neither filename
                // nor id.
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Missing resource id extras read as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String name = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty name and the flag; a null name passes the first
                    // test, and savePlaylist then reports ERROR_SAVING.
                    boolean shouldSave = !"".equals(name) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived earlier stops the expansion before any resource is
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id,
                                    playlist.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r
                                        .getStringArray(titlesResId);
                                String[] descriptions = r
                                        .getStringArray(descriptionsResId);
                                String[] tracktypes = r
                                        .getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.copyright = playlist.copyright;
                                expander.description = playlist.description;
                                expander.date = playlist.date;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, tracktypes).build();
                            }
                        }
                    }
                    // Cancellation during the build takes precedence over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // AudioService hears of the expansion before the shared playlist is
                        // replaced and the broadcast sent; the optional save comes last, under the
                        // intent's filename, and sends its own SAVED or error broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, name);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds now; with nothing loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough; otherwise it returns null and leaves the reason in status. The new loader
     * replaces the field first, so onStartCommand can cancel this load.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMilliseconds) {
        boolean cancelledOrFailed = false;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // now is taken before load, so the age leaves out the time spent loading.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    cancelledOrFailed = false;
                }
                else {
                    cancelledOrFailed = true;
                }
                if (!cancelledOrFailed) {
                    long age = now - loader.timestamp;
                    // Example: with a max age of 60000 and a timestamp 90000 ms before now, age is
                    // 90000 > 60000, so STALE; a timestamp after now gives a negative age, also
                    // stale. A max age of 0 or less disables the check.
                    boolean isStale = maxAgeMilliseconds > 0L
                            && (age < 0L || age > maxAgeMilliseconds);
                    if (isStale) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only of fresh loads.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Serves SAVE and EXPAND with saving. A null playlist or a null or empty filename is rejected
     * with ERROR_SAVING before the loader field is touched; otherwise a loader wrapping the
     * playlist replaces the one from any earlier load.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // Success broadcasts the filename; an IOException reports ERROR_SAVING with the same
            // filename.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        }
        catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored copy in step; commit below writes synchronously on the worker
     * thread, so a readStatus from another component afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(PREFS_STATUS, value);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other components check progress without binding to the service; returns UNKNOWN when
     * nothing is stored. In this class only saveStatus writes the key, always with an enum name,
     * so valueOf receives a declared constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(settings.getString(
                    PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

	/**
	 * These helpers look only at the last stored status; a finished state such as EXPANDED or
	 * SAVED makes each of them false.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets a caller supply the playlist that EXPAND and SAVE will use without a LOAD.
     */
    static void setLoadedPlaylist(Playlist value) {
        loadedPlaylist = value;
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always carries the current status name, which tells receivers the kind of error, such as
     * CANCELLED_LOADING versus ERROR_LOADING; filename and playlist id are added only when
     * non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}
