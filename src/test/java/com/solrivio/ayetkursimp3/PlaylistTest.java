/*
 * Round-trips a playlist through the file that PlaylistLoader writes, and checks how cancelling
 * stops a builder and a loader. PlaylistBuilder collects the metadata plus four parallel track
 * arrays, and each call to addTracks appends to them. PlaylistLoader.save writes the built
 * playlist into the app's files. A new loader then reads that file, records the save time in
 * timestamp, and builds the Playlist with getPlaylist.
 */
package com.solrivio.ayetkursimp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The playlist file and the cancelling of a builder and a loader. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private static Playlist.PlaylistBuilder builder() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id1", "Title");
		builder.author = "Author";
		builder.description = "About";
		builder.date = "2021-10-23";
		return builder;
	}

	@Test
	public void savedPlaylistLoadsBackWithEveryFieldTrackAndItsSaveTime() throws Exception {
		// The two addTracks calls append in order, so the loaded arrays list the local file first
		// and the URL second.
		Playlist playlist = builder().addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"file"})
				.addTracks(new String[] {"http://localhost/b.mp3"}, new String[] {"B"}, new String[] {"second"}, new String[] {"url"}).build();
		// before is taken ahead of the save, so the stored timestamp must fall between before and
		// the time of the check.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).save(app, "p.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "p.json");
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist loaded = loader.getPlaylist(app);
		// The copyright was never set and stays null.
		assertEquals(Arrays.asList("id1", "Title", "Author", null, "About", "2021-10-23"),
				Arrays.asList(loaded.id, loaded.title, loaded.author, loaded.copyright, loaded.description, loaded.date));
		assertArrayEquals(new String[] {"a.mp3", "http://localhost/b.mp3"}, loaded.trackFiles);
		assertArrayEquals(new String[] {"A", "B"}, loaded.trackTitles);
		assertArrayEquals(new String[] {"first", "second"}, loaded.trackDescriptions);
		assertArrayEquals(new String[] {"file", "url"}, loaded.trackTypes);
	}

	@Test
	public void cancelledBuilderAddsNoTracksAndCancelledLoaderReadsNothing() throws Exception {
		Playlist.PlaylistBuilder builder = builder();
		// Cancelling before any tracks are added makes addTracks add nothing, yet build still
		// returns a playlist, one with zero tracks.
		builder.cancel();
		assertEquals(0, builder.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"file"})
				.build().trackFiles.length);
		assertTrue(builder.isCancelled());
		// Saving the empty playlist gives a real file, so the null playlist checked below comes
		// from the cancel and not from a missing file.
		new Playlist.PlaylistLoader(builder.build()).save(app, "p.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// The state is set directly so the loader is already cancelled before load starts.
		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		loader.load(app, "p.json");
		assertTrue(loader.isCancelled());
		assertNull(loader.getPlaylist(app));
	}
}
