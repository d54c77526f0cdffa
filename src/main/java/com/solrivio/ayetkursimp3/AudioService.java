/*
 * A started service that clients never bind to. play sends an ACTION_PLAY intent with a path and a
 * title. onStartCommand locates that track in the shared static playlist and hands the path to a
 * MediaPlayer created on first use, and prepareAsync leads to onPrepared, which starts playback.
 * onCompletion then moves trackIndex forward through the playlist and stops the service after the
 * last track; onDestroy releases the player.
 */
package com.solrivio.ayetkursimp3;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The app's playback service. It plays the track a screen hands it with a MediaPlayer, and keeps
 * the playlist the playlist managers hand it: when a track of that playlist ends, it goes on with
 * the next track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	static final String ACTION_PLAY = "com.solrivio.ayetkursimp3.AudioService.action.PLAY";
	static final String EXTRA_PATH = "com.solrivio.ayetkursimp3.AudioService.extra.PATH";
	static final String EXTRA_TITLE = "com.solrivio.ayetkursimp3.AudioService.extra.TITLE";

	/** The playlist last handed over by a playlist manager. */
	private static volatile Playlist playlist;
	private MediaPlayer player;
	/** Index in the playlist of the track playing, or -1 when it is not in the playlist. */
	private int trackIndex = -1;

	/**
	 * Starts playing the given track.
	 * @param context the context that starts the service
	 * @param track the track to play
	 */
	static void play(Context context, TrackItem track) {
		Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
		intent.putExtra(EXTRA_PATH, track.path);
		intent.putExtra(EXTRA_TITLE, track.title);
		context.startService(intent);
	}

	/** Keeps the playlist a playlist manager has loaded. */
	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/** Keeps the playlist a playlist manager has expanded. */
	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			String path = intent.getStringExtra(EXTRA_PATH);
			String title = intent.getStringExtra(EXTRA_TITLE);
			// The track is found in the playlist by its file, or else by its title, since a cached
			// track plays from another path.
			Playlist current = playlist;
			trackIndex = -1;
			// The first index where either the path or the title matches wins, so a title match at
			// 1 beats a path match at 3.
			for (int i = 0; current != null && i < current.trackFiles.length && trackIndex < 0; i++) {
				if (TextUtils.equals(path, current.trackFiles[i]) || TextUtils.equals(title, current.trackTitles[i])) {
					trackIndex = i;
				}
			}
			playPath(path);
		}
		// With START_NOT_STICKY, the service is not recreated to replay a track if its process is
		// killed.
		return START_NOT_STICKY;
	}

	/** Plays the file or URL at the given path, replacing what is playing. */
	private void playPath(String path) {
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
		}
		// reset returns the player from any state to the idle state that setDataSource needs.
		player.reset();
		try {
			player.setDataSource(path);
			player.prepareAsync();
		} catch (IOException e) {
			// On an I/O failure the player stays idle and nothing plays.
			e.printStackTrace();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
	}

	/** Goes on with the next track of the playlist, or stops after its last track. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		Playlist current = playlist;
		// Worked: at index 2 of five tracks, index 3 plays next. At index 4, or when the track was
		// not found (-1), the service stops.
		if (current != null && trackIndex >= 0 && trackIndex + 1 < current.trackFiles.length) {
			trackIndex++;
			String next = current.trackFiles[trackIndex];
			// Playlist entries that are not URLs are resolved to files through
			// TrackItemLoader.localFile.
			playPath(TrackItemLoader.isUrl(next) ? next : TrackItemLoader.localFile(this, next).getPath());
		} else {
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
