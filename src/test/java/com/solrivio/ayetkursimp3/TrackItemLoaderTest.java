/*
 * Records every callback that TrackItemLoader and TrackInfoReader make for tracks that are
 * missing, not files, unreachable or without tags. The test class is the listener itself: a loaded
 * item adds its path, an error adds the path and the error code, track info adds "info" and the
 * info, and the reader's two fallback runnables add fixed words. Async work runs inline and the
 * main looper is idled after each call, so results is in call order.
 */
package com.solrivio.ayetkursimp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The results of {@link TrackItemLoader} and {@link TrackInfoReader} other than a found track.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackItemLoaderTest implements TrackItemLoader.PlaylistListener, TrackInfoListener {
	private final List<String> results = new ArrayList<>();
	private Application app;

	@Override
	public void onItemLoaded(TrackItem trackItem) {
		results.add(trackItem.path);
	}

	@Override
	public void onError(String path, int error) {
		results.add(path + " " + error);
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		results.add("info " + trackInfo);
	}

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		// The loader checks connectivity through ConnectivityChecker, so it must be initialised
		// before the URL loads.
		ConnectivityChecker.init(app);
	}

	private void load(String path) {
		TrackItemLoader.load(app, new AudioItem("t", "d", path), this);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void read(String path) {
		TrackInfoReader.read(app, new AudioItem("t", "d", path), this,
				() -> results.add("no info"), () -> results.add("failed"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loaderReportsMissingFileAndUnreachableTrack() throws Exception {
		// Port 1 on the loopback address gives a URL with nothing behind it.
		String url = "http://127.0.0.1:1/a.mp3";
		load("missing.mp3");
		// A directory exists but is not a file, and it is reported as error -3.
		load(app.getFilesDir().getPath());
		// While a network is active the URL is passed on as an item, with only its path added.
		load(url);
		// Removing the active network turns the same URL into error -3.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		load(url);
		assertEquals(Arrays.asList("missing.mp3 -1", app.getFilesDir().getPath() + " -3", url, url + " -3"), results);
	}

	@Test
	public void readerReportsNoTagsNoFileAndFailedRead() throws Exception {
		File plain = new File(app.getFilesDir(), "plain.mp3");
		File broken = new File(app.getFilesDir(), "broken.mp3");
		plain.createNewFile();
		broken.createNewFile();
		// Reading the broken file's metadata throws, which sends the reader down its failure path.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()), new IllegalArgumentException());
		read("plain.mp3");
		read("missing.mp3");
		read("http://127.0.0.1:1/a.mp3");
		read("broken.mp3");
		// The plain file gives track info that prints as null, a missing file and a URL both give
		// "no info", and the broken file gives "failed".
		assertEquals(Arrays.asList("info null", "no info", "no info", "failed"), results);
	}
}
