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
 * Handles the loading, expanding and saving of playlists.
 * This is done in a separate thread so that these operations do not occupy the UI thread.
 * The activity can query the result of the last request.
 * The activity can get the latest loaded playlist. In particular, this can be used to get an expanded playlist.
 */
public class Audioplayer_1634945775_6bea14dbb4_PlaylistManager extends IntentService {
	// BroadcastIntent constants
	private static final String BROADCAST_PLAYLIST_LOADED = "com.solrivio.ayetkursimp3.Audioplayer_1634945775_6bea14dbb4.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solrivio.ayetkursimp3.Audioplayer_1634945775_6bea14dbb4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.solrivio.ayetkursimp3.Audioplayer_1634945775_6bea14dbb4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.solrivio.ayetkursimp3.Audioplayer_1634945775_6bea14dbb4.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.solrivio.ayetkursimp3.Audioplayer_1634945775_6bea14dbb4.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the actions and broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.solrivio.ayetkursimp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.solrivio.ayetkursimp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.solrivio.ayetkursimp3.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.solrivio.ayetkursimp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.solrivio.ayetkursimp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.solrivio.ayetkursimp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solrivio.ayetkursimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solrivio.ayetkursimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solrivio.ayetkursimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_LOAD = "com.solrivio.ayetkursimp3.Audioplayer_1634945775_6bea14dbb4.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.solrivio.ayetkursimp3.Audioplayer_1634945775_6bea14dbb4.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.solrivio.ayetkursimp3.Audioplayer_1634945775_6bea14dbb4.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.solrivio.ayetkursimp3.Audioplayer_1634945775_6bea14dbb4.PlaylistManager.action.CANCEL";

	/** Name of the shared preferences holding the status. */
	private static final String PREFS_NAME = "com.solrivio.ayetkursimp3.Audioplayer_1634945775_6bea14dbb4.PlaylistManager";

	/** Maximum age of loaded playlist in milliseconds. If this is zero, then there is no maximum age. */
	private static final long PLAYLIST_LOADER_MAX_AGE_MILLISECS = 0;
	/** Maximum age used when a load intent does not give one. */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L; // one day

	/** A broadcast manager. */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/** Playlist loader. */
	private volatile Playlist.PlaylistLoader loader;
	/** Playlist builder. */
	private volatile Playlist.PlaylistBuilder builder;
	/** Status of the playlist manager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Indicates whether a request to cancel loading or expanding has been received. */
	private volatile boolean cancelled;
	/** Currently available playlist. */
	static private Playlist currentPlaylist;

	/** Creates a new playlist manager. */
	public Audioplayer_1634945775_6bea14dbb4_PlaylistManager() {
		// The name labels the worker thread that IntentService creates.
		super("Audioplayer_1634945775_6bea14dbb4_PlaylistManager");
	}

	/**
	 * Creates an intent for loading a playlist.
	 * @param context the context in which the intent is executed
	 * @param filename the filename of the playlist file to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1634945775_6bea14dbb4_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 means a playlist loaded through this intent is never treated as stale.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_LOADER_MAX_AGE_MILLISECS);

		return intent;
	}

	/** Loads the playlist from the given file. */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// FileNotFoundException must stay caught before IOException, its superclass, so that a
			// missing file reports NOT_FOUND and not ERROR_LOADING.
			try {
				// Read the playlist header before loading the whole playlist
				long accessTimestamp = System.currentTimeMillis();
				loader.load(this, filename);

				// If the header read was cancelled or failed, the status stays LOADING here and
				// null is returned. The caller then decides between CANCELLED_LOADING and a
				// not-loaded broadcast.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// A playlist older than the maximum age is stale
					long playlistAgeMillisecs = accessTimestamp - loader.timestamp;
					// The check applies only when maxAgeMillisecs > 0. A negative age, meaning the
					// header timestamp is in the future, also counts as stale. Example: max
					// 86,400,000 ms and a header 25 hours old gives an age of 90,000,000, so the
					// result is STALE and null.
					if (maxAgeMillisecs > 0L && (playlistAgeMillisecs < 0L || playlistAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Request the playlist
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before any broadcast is sent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns the playlist manager's status.
	 * @param cw the context wrapper whose shared preferences hold the status
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status is read from shared preferences rather than from the instance field, so
		// callers without the service instance can query it.
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf() throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * This matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys,
	 * which use a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.solrivio.ayetkursimp3.Audioplayer_1634945775_6bea14dbb4.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 * @param playlist the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the given playlist to a file of the given name.
	 * @param playlist the playlist to save
	 * @param filename the name of the file to save to; null or an empty string is an error
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename and an empty filename all fall through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on bad arguments or an IOException. The error broadcast then carries no playlist
		// id.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Indicate error
		broadcastError(filename, null);
	}

	/**
	 * Sets the status on this instance and in the shared preferences.
	 * @param status the status to set
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	/**
	 * Broadcasts that a playlist has been saved.
	 * @param filename the saved filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1634945775_6bea14dbb4_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audioplayer_1634945775_6bea14dbb4_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sets a string value in the shared preferences with the given key to the given value.
	 * @param key the key
	 * @param value the value
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so getStatus() called from another component sees
				// the new status once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts that an error has occurred while loading, expanding or saving a playlist.
	 * @param filename the filename that was unable to be saved or loaded (may be null)
	 * @param playlistId the id of the playlist that was unable to be saved or loaded (may be null)
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1634945775_6bea14dbb4_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra carries whatever status was set just before this call.
		broadcastIntent.putExtra(Audioplayer_1634945775_6bea14dbb4_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audioplayer_1634945775_6bea14dbb4_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audioplayer_1634945775_6bea14dbb4_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the loaded playlist.
	 * @return the loaded playlist, or null if none was ever loaded
	 */
	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	/**
	 * Returns whether the playlist manager is currently expanding the loaded playlist.
	 * @param cw the context wrapper whose shared preferences hold the status
	 * @return whether the playlist manager is currently expanding
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the playlist manager is currently loading or expanding the playlist.
	 * @param cw the context wrapper whose shared preferences hold the status
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the playlist manager is currently saving or expanding the playlist.
	 * @param cw the context wrapper whose shared preferences hold the status
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates the playlist manager's broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts stay inside this app's process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Implements onDestroy().
	 */
	@Override
	public void onDestroy() {
		// Unless we are saving, ask a running loader to cancel
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		// Ask a running builder to cancel
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Implements onHandleIntent() (called once per call to startService()) by carrying out the requested loading, expanding
	 * or saving and then broadcasting a result.
	 * @param intent the intent which indicates the action to perform
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load the playlist
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent. Intents from
				// createLoadIntent carry 0, which turns off the age check.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Abort if cancelling was requested or the loader or builder was cancelled
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// Indicate error
					broadcastError(filename, null);

					return;
				}
				// Load succeeded - activity can now access playlist
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before the broadcast, so receivers can read it
						// through getCurrentPlaylist().
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				// Load failed
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// For a stale or missing file, the status extra tells receivers why nothing
					// was loaded.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the given playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist from an earlier load or setCurrentPlaylist(). It
				// does not read a file.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}
				// Get the parameters
				String playlistId = playlist.id;
				// Callers must supply all four array resource ids. A missing extra reads as 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// Saving is considered only when the filename is not empty. A null filename still
				// passes, and savePlaylist() then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist expandedPlaylist = null;
				// Expand
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Indicate error
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (builder != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							builder.author = playlist.author;
							builder.copyright = playlist.copyright;
							builder.description = playlist.description;
							builder.date = playlist.date;
							expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// If the builder is cancelling the expansion, then abort
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Indicate error
					broadcastError(null, playlistId);

					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Broadcast that the playlist has been expanded
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one, so a later ACTION_SAVE
						// writes the expanded form.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving happens after the expanded broadcast and sends its own SAVED or error
					// broadcast.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}

			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Implements onStartCommand().
	 * @param intent the intent which indicates what action is to be carried out
	 * @param flags flags
	 * @param startId an id for the startup request
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, while onHandleIntent() runs queued work on a worker
		// thread. Flagging cancellation here reaches a job that is already running, instead of
		// waiting behind it in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel loading or expanding
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			// Stop the service
			stopSelf();
		}

		// The super call still queues the intent, including a cancel, and onHandleIntent() ignores
		// the cancel.
		return super.onStartCommand(intent, flags, startId);
	}
}
