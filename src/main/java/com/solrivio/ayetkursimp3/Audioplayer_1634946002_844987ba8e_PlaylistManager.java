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

/**
 * handle Playlist loading and saving in the background
 */
public class Audioplayer_1634946002_844987ba8e_PlaylistManager extends IntentService {

	/** default maximum age of a loaded playlist */
	private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24h cache
	/** current <code>Playlist</code> */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes from the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, so after one cancel every later load or expand in this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	// actions this service can handle
	private static final String PREFIX = "com.solrivio.ayetkursimp3.Audioplayer_1634946002_844987ba8e.PlaylistManager.";
	private static final String ACTION_LOAD 	= PREFIX + "action.LOAD";
	private static final String ACTION_SAVE 	= PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND 	= PREFIX + "action.EXPAND";
	/**
	 * Handled in onStartCommand, never in onHandleIntent.
	 */
	private static final String ACTION_CANCEL 	= PREFIX + "action.CANCEL";

	// broadcasts sent by this service
	private static final String BROADCAST_PLAYLIST_LOADED 	= PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED 	= PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR 			= PREFIX + "broadcast.ERROR";

	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.solrivio.ayetkursimp3.PlaylistManager.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// name of the shared preferences file holding the status
	private static final String PREFS_NAME = "com.solrivio.ayetkursimp3.Audioplayer_1634946002_844987ba8e.PlaylistManager";
	/**
	 * Holds PlaylistStatus.name(). Renaming an enum constant makes an already stored value fail in
	 * valueOf.
	 */
	private static final String STATUS_KEY = "STATUS";


	/**
	 * constructor 
	 */
	public Audioplayer_1634946002_844987ba8e_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1634946002_844987ba8e_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// While saving, the loader field holds the save loader, so a save in progress is left to
		// finish; only a load is cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				// cancel loading before terminating
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// loading was cancelled
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					// loaded
					else if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored first so getLoadedPlaylist() already returns it when the
						// PLAYLIST_LOADED intent goes out.
						setLoadedPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// no playlist was obtained (stale, not found or not loadable)
						// so let the client know the status
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// One of STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING when the
						// loader reports an error without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once so the whole expand works on one playlist even if the static field
				// changes meanwhile.
				final Playlist loadedPlaylist = getLoadedPlaylist();

				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = loadedPlaylist.id;
					Playlist expandedPlaylist = null;

					// retrieve the resource Ids of the string arrays we need
					// to unpack files/titles/descriptions/track types into a playlist
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// All four ids should be set. The default 0 is no valid resource id, and
					// getStringArray throws for it.
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// retrieve the name of the playlist file
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// flag to determine whether to save playlist once expanded
					boolean saveAfterExpanding = false;
					// A null filename passes this test. savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						// unpack the files/titles/descriptions/track types into a playlist
						if (loadedPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// (re)build the playlist
								expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);


									// The builder only takes id and title, so the other metadata
									// is copied over by hand.
									expander.author = loadedPlaylist.author;
									expander.copyright = loadedPlaylist.copyright;
									expander.description = loadedPlaylist.description;
									expander.date = loadedPlaylist.date;

									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked before the result, so a cancel during addTracks or build is reported
					// even if a playlist came back.
					if (expander != null && expander.isCancelled()) {
						// expander was cancelled while expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
						// if requested, save updated playlist to local storage
						if (saveAfterExpanding) {
							// Runs after the expanded broadcast, so status moves on from EXPANDED
							// to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// A null playlist here is reported as ERROR_SAVING by savePlaylist.
				Playlist playlistToSave = getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlistToSave, filename);
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// process cancel intent in onStartCommand()
		// to ensure it is serviced before any other queued intents

		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set before anything else so that an intent already running on the worker thread sees
			// it at its next check.
			cancelled = true;
			if (loader != null) {
				// cancel loading
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		// The cancel intent is still queued, but it matches no branch in onHandleIntent, so
		// nothing happens there.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * load a playlist
	 * returns null if the loaded playlist is older than the specified maximum age
	 * @param filename
	 * @param maxAge maximum age in milliseconds, 0 or less for any age
	 * @return the loaded playlist or null
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so time spent reading is not counted. Example: timestamp
				// 1000 and request at 5000 give age 4000.
				long whenRequested = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed loader leaves the playlist null and sets no new status
				// here.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = whenRequested - loader.timestamp;
					// A negative age, from a timestamp later than the request, counts as stale
					// unless maxAge is 0 or less.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {

						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);

					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so this catch must stay above the
				// general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return playlist;
	}


	/**
	 * persist a playlist to the given file
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the field used by loading, which is why onDestroy checks for SAVING
			// before touching the loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}


	/**
	 * set the status of the manager service
	 * @param status the current status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted on every change so getStoredStatus can read it when no service instance
		// exists.
		saveStatus(STATUS_KEY, status);
	}


	/**
	 * save the status of the manager service
	 * @param key
	 * @param status the current status
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor ed = sharedPrefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// Runs on the worker thread, so the blocking commit does not hold up the main
				// thread.
				ed.commit();
			}
		}
	}


	/**
	 * broadcast playlist saved
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}


	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status at call time, so callers set the status first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}


	/**
	 * static method to create the intent to load a playlist
	 * @param context
	 * @param filename name to be used to save the playlist on the local device
	 * @return intent to load a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1634946002_844987ba8e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check, so a saved playlist of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * static method to create the intent to expand the loaded playlist from string-array resources
	 * @param context
	 * @param filename name to be used to save the expanded playlist on the local device
	 * @param filesResId resource id of the track files
	 * @param titlesResId resource id of the track titles
	 * @param descriptionsResId resource id of the track descriptions
	 * @param trackTypesResId resource id of the track types
	 * @param saveAfterExpanding whether to save the playlist once expanded
	 * @return intent to expand a playlist
	 */
	static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
		Intent intent = new Intent(ACTION_EXPAND, null, context, Audioplayer_1634946002_844987ba8e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
		return intent;
	}


	/**
	 * get the status from a previous run of PlaylistManager - retrieved from the shared preferences file
	 * @param contextWrapper
	 * @return PlaylistStatus from the shared preferences file
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(STATUS_KEY)) {
				// The key exists, so the default is not used. A value that is no enum name throws
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}


	public static String getActionPrefix() {
		return PREFIX;
	}


	/**
	 * set the loaded Playlist
	 * @param playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		// Static, so the playlist outlives this service instance and is visible to callers outside
		// it.
		Audioplayer_1634946002_844987ba8e_PlaylistManager.loadedPlaylist = playlist;
	}


	/**
	 * get the loaded Playlist
	 * @return Playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}


	/**
	 * test if a playlist is currently being expanded
	 * @param contextWrapper
	 * @return true if playlist is expanding, false if not
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// This reflects the last persisted status, not whether a service is running now.
		return Audioplayer_1634946002_844987ba8e_PlaylistManager.getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}


	/**
	 * test if a playlist is currently being loaded or expanded
	 * @param contextWrapper
	 * @return true if playlist is loading or expanding, false if not
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audioplayer_1634946002_844987ba8e_PlaylistManager.getStoredStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * test if a playlist is currently being saved or expanded
	 * @param contextWrapper
	 * @return true if playlist is saving or expanding, false if not
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audioplayer_1634946002_844987ba8e_PlaylistManager.getStoredStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
