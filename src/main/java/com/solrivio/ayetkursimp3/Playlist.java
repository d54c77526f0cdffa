/*
 * Holds a playlist value together with its builder and the JSON file reader and writer.
 * PlaylistBuilder grows four parallel track arrays and can be cancelled from another thread
 * through a volatile state. build hands its fields to a Playlist by reference. PlaylistLoader
 * reads a private file into a JSONObject with load and turns it into a playlist only when
 * getPlaylist is called, or writes a given playlist with save. Its state moves from PENDING to
 * RUNNING, then to DONE or FAILED, unless it was set to CANCELLED.
 */
package com.solrivio.ayetkursimp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A playlist: its id, title and metadata, and its tracks as four parallel arrays.
 * Playlists are made by a {@link PlaylistBuilder} and read from and saved to the app's private
 * files by a {@link PlaylistLoader}.
 */
public final class Playlist {
	public final String id;
	public final String title;
	/**
	 * These four may be null. save drops a null value, since JSONObject.put with null removes the
	 * key, and getPlaylist reads a missing key back as null.
	 */
	public final String author;
	public final String copyright;
	public final String description;
	public final String date;
	/** The tracks' files: parallel to the other track arrays, never null. */
	public final String[] trackFiles;
	public final String[] trackTitles;
	public final String[] trackDescriptions;
	public final String[] trackTypes;

	/**
	 * Takes the builder's arrays as they are, without copying. A later addTracks on the same
	 * builder replaces the builder's arrays with new ones, so an already built playlist keeps its
	 * tracks.
	 */
	private Playlist(PlaylistBuilder builder) {
		id = builder.id;
		title = builder.title;
		author = builder.author;
		copyright = builder.copyright;
		description = builder.description;
		date = builder.date;
		trackFiles = builder.trackFiles;
		trackTitles = builder.trackTitles;
		trackDescriptions = builder.trackDescriptions;
		trackTypes = builder.trackTypes;
	}

	/**
	 * Builds a playlist from its metadata and tracks. Tracks can be added on a worker thread while
	 * another thread cancels the builder.
	 */
	public static final class PlaylistBuilder {
		public final String id;
		public final String title;
		public String author;
		public String copyright;
		public String description;
		public String date;
		/**
		 * The arrays start empty rather than null, so build always gives non-null track arrays.
		 */
		public String[] trackFiles = new String[0];
		public String[] trackTitles = new String[0];
		public String[] trackDescriptions = new String[0];
		public String[] trackTypes = new String[0];
		/**
		 * volatile so that a cancel from another thread is seen at the adding loop's next check.
		 */
		private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Appends tracks given as parallel arrays, one track per file. A cancel stops the adding
		 * before the next track.
		 * @return this builder
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Only the first call leaves PENDING. A later call on a DONE builder still adds its
			// tracks but stays DONE, and a cancelled builder adds none.
			if (state == PlaylistLoader.State.PENDING) {
				state = PlaylistLoader.State.RUNNING;
			}
			// files decides the count, so the other three arrays must be at least as long. Every
			// track copies all four arrays: adding three tracks to empty arrays makes arrays of
			// length 1, 2 and 3.
			for (int i = 0; i < files.length && state != PlaylistLoader.State.CANCELLED; i++) {
				trackFiles = append(trackFiles, files[i]);
				trackTitles = append(trackTitles, titles[i]);
				trackDescriptions = append(trackDescriptions, descriptions[i]);
				trackTypes = append(trackTypes, types[i]);
			}
			// A cancel during the loop leaves the state CANCELLED, and this check keeps it that
			// way.
			if (state == PlaylistLoader.State.RUNNING) {
				state = PlaylistLoader.State.DONE;
			}
			return this;
		}

		private static String[] append(String[] array, String value) {
			// Arrays.copyOf pads the new last slot with null, and the next line fills it.
			String[] longer = Arrays.copyOf(array, array.length + 1);
			longer[array.length] = value;
			return longer;
		}

		/** Returns the playlist built so far. */
		public Playlist build() {
			// Works in any state, even after a cancel, and gives the tracks added so far.
			return new Playlist(this);
		}

		/** Asks the builder to stop adding tracks. */
		public void cancel() {
			state = PlaylistLoader.State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.State.CANCELLED;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.State.RUNNING;
		}

		/** Returns whether no tracks have been added yet. */
		public boolean isPending() {
			return state == PlaylistLoader.State.PENDING;
		}
	}

	/**
	 * Reads a playlist file from the app's private files ({@link #PlaylistLoader()}, then
	 * {@link #load} and {@link #getPlaylist}), or saves a playlist to one
	 * ({@link #PlaylistLoader(Playlist)}, then {@link #save}). The file is a JSON object holding
	 * the time it was saved, the playlist's metadata and its four track arrays.
	 */
	public static final class PlaylistLoader {
		/** State of a loader. Another thread cancels a load by setting {@link #CANCELLED}. */
		public enum State {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * These are the file's JSON keys; renaming one stops getPlaylist from reading files saved
		 * under the old name.
		 */
		private static final String TIMESTAMP = "timestamp";
		private static final String ID = "id";
		private static final String TITLE = "title";
		private static final String AUTHOR = "author";
		private static final String COPYRIGHT = "copyright";
		private static final String DESCRIPTION = "description";
		private static final String DATE = "date";
		private static final String TRACK_FILES = "trackFiles";
		private static final String TRACK_TITLES = "trackTitles";
		private static final String TRACK_DESCRIPTIONS = "trackDescriptions";
		private static final String TRACK_TYPES = "trackTypes";

		/**
		 * Public and volatile so that another thread can set CANCELLED and stop load's read loop.
		 */
		public volatile State state = State.PENDING;
		/** When the playlist file was saved, in milliseconds since the epoch. */
		public long timestamp;
		/**
		 * Either given for saving or built once by getPlaylist from json.
		 */
		private Playlist playlist;
		private JSONObject json;

		/** Creates a loader for reading a playlist file. */
		public PlaylistLoader() {
		}

		/** Creates a loader for saving the given playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist file and its timestamp. Does nothing once cancelled.
		 * @throws java.io.FileNotFoundException if there is no such file
		 * @throws IOException if the file can't be read or is no playlist file
		 */
		public void load(Context context, String filename) throws IOException {
			// A loader cancelled before it starts never opens the file.
			if (state == State.CANCELLED) {
				return;
			}
			// Any earlier state except CANCELLED is overwritten, so a loader can be used for load
			// more than once.
			state = State.RUNNING;
			try {
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					// The cancel check sits in the loop condition, so reading stops before the
					// next chunk of up to 8192 bytes is added.
					for (int n; (n = in.read(buffer)) != -1 && state != State.CANCELLED; ) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				// A cancelled load returns without parsing and leaves json null, so getPlaylist
				// then returns null.
				if (state == State.CANCELLED) {
					return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				// getLong throws when the timestamp is missing, so a file without one fails as no
				// playlist file.
				timestamp = json.getLong(TIMESTAMP);
			} catch (JSONException e) {
				// JSON errors are wrapped so that callers handle a single exception type.
				state = State.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
			// If the state was set to CANCELLED during parsing, it stays CANCELLED even though
			// json was read.
			if (state == State.RUNNING) {
				state = State.DONE;
			}
		}

		/**
		 * Returns the playlist read by {@link #load}, or the one given to be saved.
		 * @throws IOException if the file read holds no playlist
		 */
		public Playlist getPlaylist(Context context) throws IOException {
			// The playlist is built only once, and later calls return the same object. With
			// neither field set, as on a fresh loader before load, null is returned.
			if (playlist == null && json != null) {
				try {
					// optString with a null fallback gives null when the key is missing.
					PlaylistBuilder builder = new PlaylistBuilder(json.optString(ID, null), json.optString(TITLE, null));
					builder.author = json.optString(AUTHOR, null);
					builder.copyright = json.optString(COPYRIGHT, null);
					builder.description = json.optString(DESCRIPTION, null);
					builder.date = json.optString(DATE, null);
					// All four track arrays are required: getJSONArray throws for a missing one,
					// and that becomes an IOException below. The new builder is never cancelled,
					// so every track is added.
					playlist = builder.addTracks(strings(json.getJSONArray(TRACK_FILES)),
							strings(json.getJSONArray(TRACK_TITLES)),
							strings(json.getJSONArray(TRACK_DESCRIPTIONS)),
							strings(json.getJSONArray(TRACK_TYPES))).build();
				} catch (JSONException e) {
					throw new IOException(e);
				}
			}
			return playlist;
		}

		/**
		 * Saves the playlist to the given file, replacing it, with the current time as its timestamp.
		 * @throws IOException if the file can't be written
		 */
		public void save(Context context, String filename) throws IOException {
			// save sets RUNNING without checking for a prior cancel.
			state = State.RUNNING;
			try {
				// The timestamp is taken before writing, so it marks when the save started.
				timestamp = System.currentTimeMillis();
				// Each track array is written under its own key, which getPlaylist reads back with
				// the same names.
				JSONObject out = new JSONObject()
						.put(TIMESTAMP, timestamp)
						.put(ID, playlist.id)
						.put(TITLE, playlist.title)
						.put(AUTHOR, playlist.author)
						.put(COPYRIGHT, playlist.copyright)
						.put(DESCRIPTION, playlist.description)
						.put(DATE, playlist.date)
						.put(TRACK_FILES, new JSONArray(Arrays.asList(playlist.trackFiles)))
						.put(TRACK_TITLES, new JSONArray(Arrays.asList(playlist.trackTitles)))
						.put(TRACK_DESCRIPTIONS, new JSONArray(Arrays.asList(playlist.trackDescriptions)))
						.put(TRACK_TYPES, new JSONArray(Arrays.asList(playlist.trackTypes)));
				// MODE_PRIVATE without append replaces any existing file of that name.
				OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					// UTF-8 matches the charset that load decodes with.
					file.write(out.toString().getBytes("UTF-8"));
				} finally {
					file.close();
				}
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
			if (state == State.RUNNING) {
				state = State.DONE;
			}
		}

		private static String[] strings(JSONArray array) throws JSONException {
			String[] strings = new String[array.length()];
			for (int i = 0; i < strings.length; i++) {
				// getString also turns non-string elements into text; for example, the number 5
				// becomes "5".
				strings[i] = array.getString(i);
			}
			return strings;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		/** Returns whether the loader has not started yet. */
		public boolean isPending() {
			return state == State.PENDING;
		}
	}
}
