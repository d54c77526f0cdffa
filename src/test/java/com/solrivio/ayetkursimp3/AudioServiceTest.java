/*
 * Checks that AudioService plays the track it is handed and then moves on through the playlist it
 * was given. A two-track playlist is handed over first, and then a cached track is requested with
 * play. The service is built from the intent that play started. Every media source reports a
 * length of 100 ms, so each 100 ms of idle time on the main looper finishes one track. After the
 * second track ends the playlist is used up and the service stops itself.
 */
package com.solrivio.ayetkursimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	@Test
	public void playsTheTrackHandedOverThenTheNextTrackOfThePlaylist() {
		Application app = RuntimeEnvironment.getApplication();
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Keeps the shadow of every MediaPlayer created, so the assertions can reach the player
		// that the service builds internally.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Every data source is reported as 100 ms long with no preparation delay, so a track
		// starts as soon as it is set and completes after 100 ms of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		AudioService.onPlaylistLoaded(new Playlist.PlaylistBuilder("id1", "Title")
				.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[2], new String[2]).build());
		// A cached track plays from its own path and is found in the playlist by its title.
		AudioService.play(app, new TrackItem("A", "/cache/a.mp3"));
		// getNextStartedService removes the intent that play issued, and the service is created
		// and started from exactly that intent.
		AudioService service = Robolectric.buildService(AudioService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DataSource.toDataSource("/cache/a.mp3"), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The second track is not cached, so it resolves to its file name under the app's files
		// directory, and the same player, players.get(0), is reused for it.
		assertEquals(DataSource.toDataSource(new File(app.getFilesDir(), "b.mp3").getPath()), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// A second 100 ms ends track B, and with no track left the service has called stopSelf.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
