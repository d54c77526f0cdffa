/*
 * Runs one suite against five PlaylistManager IntentServices, each named by a hash suffix, which
 * load, expand, save and cancel playlists and report every outcome as a local broadcast. Each
 * parameter row bundles one manager's class with method references for building its intents,
 * reading its stored status, querying its status flags, and setting and getting its in-memory
 * playlist. Because of this, the same test body calls differently named static methods. setUp
 * registers a receiver for all five broadcast actions, creates the service, gives it a playlist
 * and saves that playlist to saved.json. Each test then feeds intents straight into onHandleIntent
 * and checks the last broadcast received.
 */
package com.solrivio.ayetkursimp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The jobs of each of the five playlist managers, through its intents and broadcasts. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * Key prefix shared by every extra, both on the request intents and on the broadcasts, for all
	 * five managers.
	 */
	private static final String EXTRA = "com.solrivio.ayetkursimp3.PlaylistManager.extra.";

	/**
	 * One seven-argument method shape matches createExpandIntent, because no type in
	 * java.util.function takes that many parameters.
	 */
	interface Expand {
		Intent create(Context c, String file, int files, int titles, int descriptions, int types, boolean save);
	}

	/**
	 * "{0}" names each run after the hash in the first column of its row.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// Each row lists its values in the same order as the constructor parameters: name, class,
		// load, expand, status, flag queries, setter, getter, action prefix.
		return Arrays.asList(
				new Object[] {"6bea14dbb4", Audioplayer_1634945775_6bea14dbb4_PlaylistManager.class,
						(BiFunction<Context, String, Intent>) Audioplayer_1634945775_6bea14dbb4_PlaylistManager::createLoadIntent,
						// No screen drives this manager, so its EXPAND intent is put together here.
						(Expand) (c, f, a, b, d, t, s) -> new Intent(Audioplayer_1634945775_6bea14dbb4_PlaylistManager.getActionPrefix() + "action.EXPAND",
								null, c, Audioplayer_1634945775_6bea14dbb4_PlaylistManager.class).putExtra(EXTRA + "FILENAME", f)
								.putExtra(EXTRA + "FILES_RES_ID", a).putExtra(EXTRA + "TITLES_RES_ID", b).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", d)
								.putExtra(EXTRA + "TRACK_TYPES_RES_ID", t).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", s),
						(Function<ContextWrapper, PlaylistStatus>) Audioplayer_1634945775_6bea14dbb4_PlaylistManager::getStatus,
						(Function<ContextWrapper, boolean[]>) c -> new boolean[] {Audioplayer_1634945775_6bea14dbb4_PlaylistManager.isLoadingOrExpanding(c),
								Audioplayer_1634945775_6bea14dbb4_PlaylistManager.isExpanding(c), Audioplayer_1634945775_6bea14dbb4_PlaylistManager.isSavingOrExpanding(c)},
						(Consumer<Playlist>) Audioplayer_1634945775_6bea14dbb4_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Audioplayer_1634945775_6bea14dbb4_PlaylistManager::getCurrentPlaylist,
						Audioplayer_1634945775_6bea14dbb4_PlaylistManager.getActionPrefix()},
				new Object[] {"bb19f910af", Audioplayer_1634945980_bb19f910af_PlaylistManager.class,
						(BiFunction<Context, String, Intent>) Audioplayer_1634945980_bb19f910af_PlaylistManager::createLoadIntent,
						(Expand) Audioplayer_1634945980_bb19f910af_PlaylistManager::createExpandIntent,
						(Function<ContextWrapper, PlaylistStatus>) Audioplayer_1634945980_bb19f910af_PlaylistManager::getStatus,
						(Function<ContextWrapper, boolean[]>) c -> new boolean[] {Audioplayer_1634945980_bb19f910af_PlaylistManager.isLoadingOrExpanding(c),
								Audioplayer_1634945980_bb19f910af_PlaylistManager.isExpanding(c), Audioplayer_1634945980_bb19f910af_PlaylistManager.isSavingOrExpanding(c)},
						(Consumer<Playlist>) Audioplayer_1634945980_bb19f910af_PlaylistManager::setLastPlaylist,
						(Supplier<Playlist>) Audioplayer_1634945980_bb19f910af_PlaylistManager::getLastPlaylist,
						Audioplayer_1634945980_bb19f910af_PlaylistManager.getActionPrefix()},
				new Object[] {"edac27f956", Audioplayer_1634945993_edac27f956_PlaylistManager.class,
						(BiFunction<Context, String, Intent>) Audioplayer_1634945993_edac27f956_PlaylistManager::createLoadIntent,
						(Expand) Audioplayer_1634945993_edac27f956_PlaylistManager::createExpandIntent,
						(Function<ContextWrapper, PlaylistStatus>) Audioplayer_1634945993_edac27f956_PlaylistManager::readStatus,
						(Function<ContextWrapper, boolean[]>) c -> new boolean[] {Audioplayer_1634945993_edac27f956_PlaylistManager.isLoadingOrExpanding(c),
								Audioplayer_1634945993_edac27f956_PlaylistManager.isExpanding(c), Audioplayer_1634945993_edac27f956_PlaylistManager.isSavingOrExpanding(c)},
						(Consumer<Playlist>) Audioplayer_1634945993_edac27f956_PlaylistManager::setLoadedPlaylist,
						(Supplier<Playlist>) Audioplayer_1634945993_edac27f956_PlaylistManager::getLoadedPlaylist,
						Audioplayer_1634945993_edac27f956_PlaylistManager.getActionPrefix()},
				new Object[] {"844987ba8e", Audioplayer_1634946002_844987ba8e_PlaylistManager.class,
						(BiFunction<Context, String, Intent>) Audioplayer_1634946002_844987ba8e_PlaylistManager::createLoadIntent,
						(Expand) Audioplayer_1634946002_844987ba8e_PlaylistManager::createExpandIntent,
						(Function<ContextWrapper, PlaylistStatus>) Audioplayer_1634946002_844987ba8e_PlaylistManager::getStoredStatus,
						(Function<ContextWrapper, boolean[]>) c -> new boolean[] {Audioplayer_1634946002_844987ba8e_PlaylistManager.isLoadingOrExpanding(c),
								Audioplayer_1634946002_844987ba8e_PlaylistManager.isExpanding(c), Audioplayer_1634946002_844987ba8e_PlaylistManager.isSavingOrExpanding(c)},
						(Consumer<Playlist>) Audioplayer_1634946002_844987ba8e_PlaylistManager::setLoadedPlaylist,
						(Supplier<Playlist>) Audioplayer_1634946002_844987ba8e_PlaylistManager::getLoadedPlaylist,
						Audioplayer_1634946002_844987ba8e_PlaylistManager.getActionPrefix()},
				new Object[] {"d5847396a1", Audioplayer_1634946026_d5847396a1_PlaylistManager.class,
						(BiFunction<Context, String, Intent>) Audioplayer_1634946026_d5847396a1_PlaylistManager::createLoadIntent,
						(Expand) Audioplayer_1634946026_d5847396a1_PlaylistManager::createExpandIntent,
						(Function<ContextWrapper, PlaylistStatus>) Audioplayer_1634946026_d5847396a1_PlaylistManager::getStatus,
						(Function<ContextWrapper, boolean[]>) c -> new boolean[] {Audioplayer_1634946026_d5847396a1_PlaylistManager.isLoadingOrExpanding(c),
								Audioplayer_1634946026_d5847396a1_PlaylistManager.isExpanding(c), Audioplayer_1634946026_d5847396a1_PlaylistManager.isSavingOrExpanding(c)},
						(Consumer<Playlist>) Audioplayer_1634946026_d5847396a1_PlaylistManager::setSharedPlaylist,
						(Supplier<Playlist>) Audioplayer_1634946026_d5847396a1_PlaylistManager::getSharedPlaylist,
						Audioplayer_1634946026_d5847396a1_PlaylistManager.getActionPrefix()});
	}

	private final Class<? extends IntentService> cls;
	private final BiFunction<Context, String, Intent> load;
	private final Expand expand;
	private final Function<ContextWrapper, PlaylistStatus> status;
	/**
	 * Returns three flags in a fixed order: loading-or-expanding, expanding, and
	 * saving-or-expanding.
	 */
	private final Function<ContextWrapper, boolean[]> queries;
	private final Consumer<Playlist> setPlaylist;
	private final Supplier<Playlist> getPlaylist;
	private final String prefix;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds every broadcast in delivery order across the whole test, so last() reads the newest
	 * one and received.get(0) the oldest.
	 */
	private final List<Intent> received = new ArrayList<>();
	/**
	 * The playlist has no tracks, so saving it and loading it back depends only on its id and
	 * title.
	 */
	private final Playlist playlist = new Playlist.PlaylistBuilder("id1", "Title").build();
	/**
	 * The service is created fresh for each test but never started, because handle invokes its
	 * work method directly.
	 */
	private IntentService service;

	public PlaylistManagersTest(String name, Class<? extends IntentService> cls, BiFunction<Context, String, Intent> load, Expand expand,
			Function<ContextWrapper, PlaylistStatus> status, Function<ContextWrapper, boolean[]> queries,
			Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist, String prefix) {
		this.cls = cls;
		this.load = load;
		this.expand = expand;
		this.status = status;
		this.queries = queries;
		this.setPlaylist = setPlaylist;
		this.getPlaylist = getPlaylist;
		this.prefix = prefix;
	}

	@Before
	public void setUp() throws Exception {
		IntentFilter filter = new IntentFilter();
		// Action names follow the pattern prefix + "broadcast." + name, the same pattern that
		// last() asserts.
		for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + broadcast);
		}
		// A broadcast that carries the default category matches only if the filter lists that
		// category; one with no category matches either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// The service is created but not started, so none of its work is queued on its own thread.
		service = Robolectric.buildService(cls).create().get();
		// Gives the manager a current playlist, which the save and expand tests rely on.
		setPlaylist.accept(playlist);
		// saved.json is written at setup time, so the load test's 5 ms sleep makes it older than a
		// maximum age of 1 ms.
		new Playlist.PlaylistLoader(playlist).save(app, "saved.json");
	}

	/** Runs the intent as the service's worker thread does, then delivers its broadcasts. */
	private void handle(Intent intent) throws Exception {
		// onHandleIntent is protected, so reflection is the only way to call it from here.
		Method onHandleIntent = cls.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
		// LocalBroadcastManager delivers on the main looper, so idling it is what moves the
		// broadcasts into received.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks the last broadcast and returns its extra. */
	private String last(String broadcast, String extra) {
		// Throws IndexOutOfBoundsException when no broadcast has arrived, which fails the test.
		Intent intent = received.get(received.size() - 1);
		assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
		return intent.getStringExtra(EXTRA + extra);
	}

	private Intent intent(String action, String filename) {
		// Action names follow the pattern prefix + "action." + name, with no data URI and with the
		// target class set explicitly.
		return new Intent(prefix + "action." + action, null, app, cls).putExtra(EXTRA + "FILENAME", filename);
	}

	private Intent expandIntent(boolean save) {
		// Every manager expands from the same bb19f910af resource arrays, so the tests can compare
		// against one known set of titles.
		return expand.create(app, "expanded.json", R.array.player_bb19f910af_files, R.array.player_bb19f910af_titles,
				R.array.player_bb19f910af_descriptions, R.array.player_bb19f910af_track_types, save);
	}

	@Test
	public void loadReportsThePlaylistOrWhyNot() throws Exception {
		// Clearing the current playlist first means the title checked below can only have come
		// from the file.
		setPlaylist.accept(null);
		// A successful load both broadcasts the playlist id and installs the loaded playlist as
		// the current one.
		handle(load.apply(app, "saved.json"));
		assertEquals("id1", last("PLAYLIST_LOADED", "PLAYLIST_ID"));
		assertEquals("Title", getPlaylist.get().title);
		assertEquals(PlaylistStatus.FRESH, status.apply(app));
		handle(load.apply(app, "missing.json"));
		assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED", "STATUS"));
		// Sleeping 5 ms means the file is older than 1 ms, so the load with MAX_AGE_MILLISECS set
		// to 1 is rejected as STALE.
		Thread.sleep(5);
		handle(load.apply(app, "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals("STALE", last("PLAYLIST_NOT_LOADED", "STATUS"));
		// A one-byte file holding 'x' exists but cannot be parsed, which gives ERROR_LOADING
		// rather than NOT_FOUND.
		OutputStream out = app.openFileOutput("bad.json", 0);
		out.write('x');
		out.close();
		handle(load.apply(app, "bad.json"));
		assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED", "STATUS"));
		// An empty file name takes a different route: it sends the ERROR broadcast, not
		// PLAYLIST_NOT_LOADED, though the status is still ERROR_LOADING.
		handle(load.apply(app, ""));
		assertEquals("ERROR_LOADING", last("ERROR", "STATUS"));
	}

	@Test
	public void expandFillsTheTracksFromTheArraysAndSaves() throws Exception {
		handle(expandIntent(true));
		// The first broadcast still carries the id "id1", because expanding fills in the tracks
		// but keeps the playlist's identity.
		assertEquals("id1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		// With save set to true, the last broadcast is PLAYLIST_SAVED, naming the file written.
		assertEquals("expanded.json", last("PLAYLIST_SAVED", "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, status.apply(app));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "expanded.json");
		String[] titles = app.getResources().getStringArray(R.array.player_bb19f910af_titles);
		assertArrayEquals(titles, loader.getPlaylist(app).trackTitles);
		assertArrayEquals(titles, getPlaylist.get().trackTitles);
		// AudioService is handed the expanded playlist, not the one from before expanding.
		Field handed = AudioService.class.getDeclaredField("playlist");
		handed.setAccessible(true);
		assertArrayEquals(titles, ((Playlist) handed.get(null)).trackTitles);
		// Without a current playlist there is nothing to expand, so the manager reports
		// ERROR_EXPANDING.
		setPlaylist.accept(null);
		handle(expandIntent(false));
		assertEquals("ERROR_EXPANDING", last("ERROR", "STATUS"));
	}

	@Test
	public void saveWritesTheCurrentPlaylistOrReportsError() throws Exception {
		handle(intent("SAVE", "copy.json"));
		assertEquals("copy.json", last("PLAYLIST_SAVED", "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, status.apply(app));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "copy.json");
		assertEquals("id1", loader.getPlaylist(app).id);
		// The same save with no current playlist ends in the ERROR broadcast with the status
		// ERROR_SAVING.
		setPlaylist.accept(null);
		handle(intent("SAVE", "copy.json"));
		assertEquals("ERROR_SAVING", last("ERROR", "STATUS"));
	}

	@Test
	public void afterCancelLoadsAndExpandsReportCancelled() throws Exception {
		// CANCEL reaches the service through onStartCommand, as Android would deliver it, while
		// the later jobs run straight through handle; the cancelled state has to last until they
		// run.
		service.onStartCommand(intent("CANCEL", null), 0, 1);
		handle(expandIntent(false));
		// Only one broadcast arrives in total: the cancelled expand reports once, and nothing is
		// saved.
		assertEquals(1, received.size());
		assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
		handle(load.apply(app, "saved.json"));
		assertEquals("CANCELLED_LOADING", last("ERROR", "STATUS"));
	}

	@Test
	public void statusQueriesReadTheStoredStatus() {
		// With nothing stored in the preferences, the status reads as UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, status.apply(app));
		// The managers keep their status in preferences named by their prefix.
		SharedPreferences prefs = app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0);
		for (PlaylistStatus stored : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING}) {
			prefs.edit().putString("STATUS", stored.name()).commit();
			assertEquals(stored, status.apply(app));
			// Expected flags for each stored status: LOADING gives {true, false, false}, EXPANDING
			// gives {true, true, true}, and SAVING gives {false, false, true}.
			assertArrayEquals(new boolean[] {stored != PlaylistStatus.SAVING, stored == PlaylistStatus.EXPANDING,
					stored != PlaylistStatus.LOADING}, queries.apply(app));
		}
	}
}
