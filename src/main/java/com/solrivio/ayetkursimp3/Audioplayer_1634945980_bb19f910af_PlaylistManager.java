/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static isXxx/getStatus helpers can query
 * progress from any Context. The static lastPlaylist links the requests: a successful load or
 * expand stores its playlist there, and expand and save work from it. Expanding therefore needs a
 * prior load or a setLastPlaylist call. Cancel requests are handled in onStartCommand on the main
 * thread, so they can stop work already under way on the worker.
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
 * Loads, expands and saves playlists in the background and reports the
 * results through local broadcasts.
 */
public class Audioplayer_1634945980_bb19f910af_PlaylistManager extends IntentService {
	// IntentService can perform, e.g., ACTION_LOAD
	private static final String ACTION_LOAD = "com.solrivio.ayetkursimp3.Audioplayer_1634945980_bb19f910af.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.solrivio.ayetkursimp3.Audioplayer_1634945980_bb19f910af.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.solrivio.ayetkursimp3.Audioplayer_1634945980_bb19f910af.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.solrivio.ayetkursimp3.Audioplayer_1634945980_bb19f910af.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "com.solrivio.ayetkursimp3.Audioplayer_1634945980_bb19f910af.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.solrivio.ayetkursimp3.Audioplayer_1634945980_bb19f910af.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.solrivio.ayetkursimp3.Audioplayer_1634945980_bb19f910af.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.solrivio.ayetkursimp3.Audioplayer_1634945980_bb19f910af.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = "com.solrivio.ayetkursimp3.Audioplayer_1634945980_bb19f910af.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.solrivio.ayetkursimp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.solrivio.ayetkursimp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.solrivio.ayetkursimp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.solrivio.ayetkursimp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.solrivio.ayetkursimp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solrivio.ayetkursimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solrivio.ayetkursimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solrivio.ayetkursimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.solrivio.ayetkursimp3.PlaylistManager.extra.STATUS";
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread; broadcastError and the not-loaded broadcast send its name as the cause.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so it stays true for the rest of this
	 * service instance and affects any requests still queued.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so it outlives a single service instance; it holds the playlist most recently
	 * loaded, expanded or set from outside.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Preferences file name shared by putStatus (writer) and getStatus (reader); both must use the
	 * same name.
	 */
	private final static String SHARED_PREFS = "com.solrivio.ayetkursimp3.Audioplayer_1634945980_bb19f910af.PlaylistManager";
	private final static String SHARED_PREF_STATUS = "STATUS";

	public Audioplayer_1634945980_bb19f910af_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1634945980_bb19f910af_PlaylistManager.class
				.getSimpleName());
	}

	/**
	 * Creates an Intent that makes this service perform action ACTION_LOAD.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		/** The Intent to load the playlist. */
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1634945980_bb19f910af_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, which accepts any age when
		// the limit is zero or less; the one-day default in onHandleIntent applies only when this
		// extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Creates an Intent that makes this service perform action ACTION_EXPAND on the last
	 * playlist, saving it to the given file afterwards when asked.
	 * 
	 * @see IntentService
	 */
	static Intent createExpandIntent(Context context, String filename,
			int filesResId, int titlesResId, int descriptionsResId,
			int trackTypesResId, boolean saveAfterExpanding) {
		Intent intent = new Intent(ACTION_EXPAND, null, context,
				Audioplayer_1634945980_bb19f910af_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
		return intent;
	}

	private Playlist loadPlaylist(final String FILENAME,
			long maxPlaylistAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// The current time is taken before loading, so time spent reading the file does not
			// count toward the playlist's age.
			try {
				// Save reference to current time.
				final long NOW_MILLIS = System.currentTimeMillis();
				// Load the playlist file..
				loader.load(this, FILENAME);
				// Only continue if loading was neither cancelled nor failed.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Find age of playlist.
					long playlistAge = NOW_MILLIS - loader.timestamp;
					// Example with the one-day limit 86400000: a file stamped 7200000 ms ago is
					// FRESH, while one stamped 90000000 ms ago, or with a future timestamp
					// (negative age), is STALE and yields null.
					if (maxPlaylistAgeMillisecs <= 0
							|| (playlistAge >= 0 && playlistAge <= maxPlaylistAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist is returned and passed to AudioService; a
						// cancelled or failed load changes no status here and returns null.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of an
			// enum constant.
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));

		}
		return status;
	}

	/**
	 * The prefix is shared by the action and broadcast constants, so callers can match all of
	 * them; ".PlaylistManager" has 16 characters, and adding 17 takes in the dot after it.
	 */
	public static String getActionPrefix() {
		// Everything up to and including the dot after ".PlaylistManager".
		return ACTION_LOAD.subSequence(0,
				ACTION_LOAD.indexOf(".PlaylistManager") + 17).toString();
	}

	static void setLastPlaylist(final Playlist playlist) {
		lastPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null or empty name, or no playlist, fails at once with ERROR_SAVING, and SAVING is
		// never recorded.
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Replaces any loader left from a load, so onDestroy's cancel check applies to this save
		// loader from here on.
		setStatus(PlaylistStatus.SAVING);
		// Create a PlaylistLoader for the purpose of saving the playlist.
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Every status change goes through here, so the field and the persisted copy stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(SHARED_PREF_STATUS, status);
	}

	/**
	 * These helpers read the persisted status, not the field, so they keep reporting the last
	 * recorded state after the service has stopped, until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a static status query made right after setStatus
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status set just before the call tells receivers why it failed, e.g.
		// CANCELLED_LOADING or ERROR_SAVING; filename and playlist id are added only when not
		// null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, since every branch there ends in a broadcast.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is cancelled, but one that is saving is left to finish so the file is not
		// written only partly.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			// Stop loading thread if it's running.
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// Stop expanding the playlist if it's running.
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Recorded first so that isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxPlaylistAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (FILENAME != null && !"".equals(FILENAME)) {
					// After loading, a cancel from onStartCommand, or a cancelled loader or
					// expander, sends an error with CANCELLED_LOADING instead of a result.
					Playlist playlist = loadPlaylist(FILENAME,
							maxPlaylistAgeMillisecs);
					// Check for cancellation.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						// A null playlist is reported with the current status (STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the loader failed without an exception), so
						// receivers can tell why.
						if (playlist == null) {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS,
									this.status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, FILENAME);
							broadcaster.sendBroadcast(notLoadedIntent);
						}
						else {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent
										.setAction(ACTION_PLAYLIST_LOADED);
								loadedIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so a receiver calling
								// getLastPlaylist sees the new playlist.
								lastPlaylist = playlist;
								loadedIntent
										.putExtra(EXTRA_FILENAME, FILENAME);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcaster.sendBroadcast(loadedIntent);
							}
						}
					}
					else {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(FILENAME, null);
					}
				}
				else {
					// No FILENAME parameter found.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(FILENAME, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Resource ids default to 0 and the file name to null when the extras are absent.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist origPlaylist = Audioplayer_1634945980_bb19f910af_PlaylistManager.lastPlaylist;
				if (origPlaylist != null) {
					String playlistId = origPlaylist.id;
					final int FILES_RES_ID = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int TITLES_RES_ID = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int DESCS_RES_ID = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int TRACK_TYPES_RES_ID = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String FILENAME = intent
							.getStringExtra(EXTRA_FILENAME);
					Playlist newPlaylist = null;
					// Saving needs both the flag and a non-empty name; a null FILENAME still
					// passes here and savePlaylist then reports ERROR_SAVING.
					final boolean SAVE_PLAYLIST = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false)
							&& !"".equals(FILENAME);

					// A cancel received before expansion starts stops it here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					}
					else if (origPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(
									origPlaylist.id, origPlaylist.title);
							if (expander != null) {
								final String[] FILES = res
										.getStringArray(FILES_RES_ID);
								final String[] TITLES = res
										.getStringArray(TITLES_RES_ID);
								final String[] DESCRIPTIONS = res
										.getStringArray(DESCS_RES_ID);
								final String[] TRACK_TYPES = res
										.getStringArray(TRACK_TYPES_RES_ID);
								expander.author = origPlaylist.author;
								expander.copyright = origPlaylist.copyright;
								expander.description = origPlaylist.description;
								expander.date = origPlaylist.date;
								newPlaylist = expander.addTracks(FILES, TITLES,
										DESCRIPTIONS, TRACK_TYPES).build();
							}
							else {
								newPlaylist = null;
							}
						}
						else {
							// Resources res not found.
							newPlaylist = null;
						}
					}
					else {
						// origPlaylist is null.
						newPlaylist = null;
					}

					// Check for cancellation.
					if (expander != null && expander.isCancelled()) {
						// A cancel during addTracks/build wins over a result, even if build
						// returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						// expanding the Playlist succeeded.
						setStatus(PlaylistStatus.EXPANDED);
						// The order is status EXPANDED, AudioService notice, then lastPlaylist
						// replaced and broadcast, so a later save request writes the expanded
						// list.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = newPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}

						// Saving runs after the expanded broadcast, so the status goes EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING.
						if (SAVE_PLAYLIST) {
							savePlaylist(newPlaylist, FILENAME);
						}
					}
					else {
						// expanding the Playlist failed.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Playlist origPlaylist doesn't exist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever lastPlaylist holds at that moment, with no check that it was
				// loaded or expanded in this service instance.
				setStatus(PlaylistStatus.SAVING);
				String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(lastPlaylist, filenameToSave);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing here. onStartCommand() has already stopped the
				// thread.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as each intent arrives, whereas
			// onHandleIntent waits its turn; this lets a cancel reach a load or expand that is
			// running.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Stop loading if the thread is running.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				// Stop expanding if the thread is running.
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still passed to super below and gets queued, but
				// onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
