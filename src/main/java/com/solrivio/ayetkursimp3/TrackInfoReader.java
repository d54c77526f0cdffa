/*
 * An AsyncTask that reads a track's tags. read() builds and executes it, doInBackground resolves
 * the item's path with TrackItemLoader's rules and reads the local file, and onPostExecute turns
 * the three-way result into one of three callbacks. The tags pass from the worker thread to the UI
 * thread through the trackInfo field, which only doInBackground writes.
 */
package com.solrivio.ayetkursimp3;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.File;

/**
 * Reads the tags of a track's local file off the UI thread and reports them on the UI thread. All
 * four player screens use it for their track info dialog.
 */
final class TrackInfoReader extends AsyncTask<Void, Void, Boolean> {
	private final Context context;
	private final AudioItem item;
	private final TrackInfoListener listener;
	private final Runnable noInfo;
	private final Runnable onError;
	private TrackInfo trackInfo;

	private TrackInfoReader(Context context, AudioItem item, TrackInfoListener listener, Runnable noInfo, Runnable onError) {
		// Keeps the application context rather than the caller's, so a running read doesn't hold
		// on to a screen.
		this.context = context.getApplicationContext();
		this.item = item;
		this.listener = listener;
		this.noInfo = noInfo;
		this.onError = onError;
	}

	/**
	 * Starts reading the item's tags. On the UI thread then, the listener gets them (null when the
	 * file has none), or noInfo runs when the item has no local file, or onError when reading fails.
	 * @return the running read
	 */
	static TrackInfoReader read(Context context, AudioItem item, TrackInfoListener listener, Runnable noInfo, Runnable onError) {
		TrackInfoReader reader = new TrackInfoReader(context, item, listener, noInfo, onError);
		// execute() uses AsyncTask's default serial executor, so this read waits behind other
		// tasks started that way. A caller can cancel the returned reader, and then no callback
		// runs.
		reader.execute();
		return reader;
	}

	/**
	 * @return null when there is no local file, false when reading failed, else true
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		// A stream has no local file to read, so a URL goes straight to noInfo.
		if (TrackItemLoader.isUrl(item.path)) {
			return null;
		}
		File file = TrackItemLoader.localFile(context, item.path);
		if (!file.isFile()) {
			return null;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getPath());
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// A file with all three tags missing still counts as read, so the listener gets null
			// rather than noInfo running.
			if (artist != null || album != null || year != null) {
				trackInfo = new TrackInfo(artist, album, year);
			}
			return true;
		}
		catch (RuntimeException e) {
			// setDataSource and extractMetadata report an unreadable or unsupported file with
			// runtime exceptions, and those lead to onError.
			return false;
		}
		finally {
			try {
				retriever.release();
			}
			catch (Exception e) {
				// Nothing is left to free.
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean read) {
		if (read == null) {
			noInfo.run();
		}
		else if (read) {
			listener.onTrackInfo(trackInfo);
		}
		else {
			onError.run();
		}
	}
}
