/*
 * load() executes one task per item. doInBackground checks a URL against connectivity or a local
 * path against the file system, and sets trackItem only on success. onPostExecute then calls
 * onItemLoaded or onError on the UI thread. isUrl and localFile are static so that TrackInfoReader
 * resolves paths the same way.
 */
package com.solrivio.ayetkursimp3;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Resolves the path of an {@link AudioItem} into a playable {@link TrackItem} off the UI thread and
 * reports the result on the UI thread.
 */
final class TrackItemLoader extends AsyncTask<Void, Void, Integer> {
	/** The item's local file does not exist. */
	static final int ERROR_NOT_FOUND = -1;
	/** The item's URL can't be reached (no connection), or its local file can't be read. */
	static final int ERROR_UNAVAILABLE = -3;

	/**
	 * Receives the result of a {@link TrackItemLoader}.
	 */
	interface PlaylistListener {
		void onItemLoaded(TrackItem trackItem);

		/**
		 * @param path the item's path
		 * @param error {@link #ERROR_NOT_FOUND} or {@link #ERROR_UNAVAILABLE}
		 */
		void onError(String path, int error);
	}

	private final Context context;
	private final AudioItem item;
	private final PlaylistListener listener;
	private TrackItem trackItem;

	private TrackItemLoader(Context context, AudioItem item, PlaylistListener listener) {
		this.context = context.getApplicationContext();
		this.item = item;
		this.listener = listener;
	}

	/**
	 * Starts resolving the item; the listener hears of it on the UI thread.
	 */
	static void load(Context context, AudioItem item, PlaylistListener listener) {
		new TrackItemLoader(context, item, listener).execute();
	}

	/**
	 * Returns whether a track path is a URL rather than a local file.
	 */
	static boolean isUrl(String path) {
		return path.contains("://");
	}

	/**
	 * Returns the local file of a track path: an absolute path, or one under the app's files dir.
	 */
	static File localFile(Context context, String path) {
		File file = new File(path);
		// A relative path is taken under getFilesDir(), so "sura/1.mp3" becomes that dir plus
		// /sura/1.mp3, while "/x/a.mp3" is kept as is.
		return file.isAbsolute() ? file : new File(context.getFilesDir(), path);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		if (isUrl(item.path)) {
			if (!ConnectivityChecker.isAvailable()) {
				return ERROR_UNAVAILABLE;
			}
			// A URL is only checked for a connection, not fetched, and its path goes to playback
			// unchanged.
			trackItem = new TrackItem(item.title, item.path);
			return 0;
		}
		File file = localFile(context, item.path);
		if (!file.exists()) {
			return ERROR_NOT_FOUND;
		}
		try {
			// Opening and closing the file proves it can be read. A directory or a file without
			// read permission throws here and is reported as unavailable, not as missing.
			new FileInputStream(file).close();
		}
		catch (IOException e) {
			return ERROR_UNAVAILABLE;
		}
		// Success hands playback the resolved file path, so a relative item path needn't be
		// resolved again.
		trackItem = new TrackItem(item.title, file.getPath());
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// The choice rests on trackItem, not on the result code; 0 is only ever returned together
		// with a trackItem.
		if (trackItem != null) {
			listener.onItemLoaded(trackItem);
		}
		else {
			listener.onError(item.path, result);
		}
	}
}
