/*
 * Starts each of the four player screens the way Android would. Robolectric only records the
 * services a screen starts, so start runs every queued PlaylistManager intent by hand until only
 * AudioService intents are left. Async tasks are made to run inline, so each screen's background
 * work finishes before the tests run. The tests then use the resulting track list: its three
 * tracks and the saved playlist file, a click that either plays an existing file or records the
 * missing path, and a long press that shows a track's tags.
 */
package com.solrivio.ayetkursimp3;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The four player screens, each started as Android starts it, with its PlaylistManager's intents
 * run by the service as Android would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Each screen is paired with the name of the field where it records the path of a track it
	 * could not play; edac27f956 uses a different field name from the others.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{Audioplayer_1634945980_bb19f910af.class, "failedPath"},
				{Audioplayer_1634945993_edac27f956.class, "failedFileName"},
				{Audioplayer_1634946002_844987ba8e.class, "failedPath"},
				{Audioplayer_1634946026_d5847396a1.class, "failedPath"}});
	}

	private final Class<? extends Activity> screen;
	private final String errorField;
	private Application app;
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private ListView list;

	public ScreensTest(Class<? extends Activity> screen, String errorField) {
		this.screen = screen;
		this.errorField = errorField;
	}

	@Before
	public void start() throws Exception {
		// Running each task on the calling thread makes an AsyncTask's background work finish
		// inside the call that starts it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		// Run the manager's intents (load, then expand and save) until only AudioService's are left.
		Intent intent;
		// peekNextStartedService leaves the intent queued, so an AudioService intent stays in
		// place for the tests to take.
		while ((intent = shadowOf(app).peekNextStartedService()) != null
				&& !intent.getComponent().getClassName().equals(AudioService.class.getName())) {
			shadowOf(app).getNextStartedService();
			@SuppressWarnings("unchecked")
			Class<IntentService> manager = (Class<IntentService>) Class.forName(intent.getComponent().getClassName());
			// Starting the command only queues the intent on the IntentService's worker looper; it
			// is not handled yet.
			IntentService service = Robolectric.buildService(manager, intent).create().startCommand(0, 1).get();
			// mServiceLooper is the IntentService's own looper, and idling it runs onHandleIntent
			// for the queued intent.
			shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
			// Idling the main looper delivers the manager's broadcasts to the screen, which may
			// start the next job, such as an expand after a load.
			shadowOf(Looper.getMainLooper()).idle();
		}
		list = (ListView) activity.findViewById(R.id.tracks);
	}

	@After
	public void stop() {
		// Unregisters the screen from the LocalBroadcastManager, which outlives a test.
		controller.destroy();
	}

	private AudioItem item(int position) {
		return (AudioItem) list.getItemAtPosition(position);
	}

	/**
	 * The file is created under the app's files directory at the item's path, and the assertion
	 * fails if the file already exists.
	 */
	private File createFile(AudioItem item) throws Exception {
		File file = new File(app.getFilesDir(), item.path);
		assertTrue(file.createNewFile());
		return file;
	}

	@Test
	public void listsTracksExpandedFromResourcesAndSaved() {
		assertEquals(3, list.getCount());
		// The third track is a URL on the loopback address, so it is never a local file.
		assertTrue(item(2).path.startsWith("http://127.0.0.1:"));
		String name = screen.getSimpleName();
		// The playlist file is named after the last underscore-separated part of the class name,
		// so Audioplayer_1634945980_bb19f910af saves to bb19f910af.playlist.
		assertTrue(new File(app.getFilesDir(), name.substring(name.lastIndexOf('_') + 1) + ".playlist").isFile());
	}

	@Test
	public void playsChosenTrackOrRemembersError() throws Exception {
		// Track 0 is not on disk yet, so the click records its path in the error field and starts
		// no service.
		list.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(item(0).path, ReflectionHelpers.getField(activity, errorField));
		assertNull(shadowOf(app).getNextStartedService());

		// Once the file exists, the same click starts AudioService with the file's full path.
		File file = createFile(item(0));
		list.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
		assertEquals(file.getPath(), play.getStringExtra(AudioService.EXTRA_PATH));
	}

	@Test
	public void longPressShowsTrackTags() throws Exception {
		AudioItem item = item(1);
		String path = createFile(item).getPath();
		// The shadow retriever returns these tags for this path only, which is why the file is
		// created first.
		ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_YEAR, "1999");
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		// A ProgressDialog shows while the tags are being read in the background.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// Idling delivers the finished read, which replaces the progress dialog with an
		// AlertDialog.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(item.title, shadowOf(dialog).getTitle().toString());
		String message = shadowOf(dialog).getMessage().toString();
		// Either the description or the path is accepted in the message, in addition to all three
		// tags.
		assertTrue(message, message.contains("The Artist") && message.contains("The Album") && message.contains("1999")
				&& (message.contains(item.description) || message.contains(item.path)));
	}
}
