/*
 * Drives AudioCacheService against a local HTTP server and a LocalBroadcastManager receiver. Each
 * test calls the service directly, then takes the IntentService intents it started from
 * Robolectric's queue and runs them. They run synchronously through deliver(), or as a real
 * started service when a download must be cancelled midway. Broadcasts collect in received and are
 * looked up by the suffix of their action with got() or await().
 */
package com.solrivio.ayetkursimp3;

import static com.solrivio.ayetkursimp3.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The cache jobs C1-C8 through AudioCacheService's intents and binder, with its workers run as Android would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    static final String X = "com.solrivio.ayetkursimp3.", URI = X + "extra.FROM_URI", FILENAME = X + "extra.FILENAME";
    /**
     * Each response body is SIZE bytes, or 50 times that on slow paths, so a finished download
     * must leave a file of exactly SIZE bytes.
     */
    static final int SIZE = 100000;
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<>();
    HttpServer server;
    String base;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // answers 406 without "Accept: audio/*"; "page" is HTML, "missing" 404, "slow" takes 5 s
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            boolean slow = p.contains("slow");
            x.getResponseHeaders().set("Content-Type", p.contains("page") ? "text/html" : "audio/mpeg");
            x.sendResponseHeaders(!"audio/*".equals(x.getRequestHeaders().getFirst("Accept")) ? 406 : p.contains("missing") ? 404 : 200, slow ? 50 * SIZE : SIZE);
            // Write errors are swallowed, such as when a cancelled download closes the connection
            // mid-body.
            try (OutputStream out = x.getResponseBody()) {
                // A slow body goes out in 50 chunks of SIZE bytes, 100 ms apart, which gives a
                // cancel time to land while the .part file grows.
                for (int i = 0; i < (slow ? 50 : 1); i++) {
                    out.write(new byte[SIZE]);
                    out.flush();
                    if (slow) Thread.sleep(100);
                }
            } catch (Exception e) { }
        });
        server.start();
        // Port 0 let the system choose a free port, so base is built from the bound address.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Only create() is run; each test then calls onStartCommand and the binder methods
        // directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // PROGRESS is sent under the FileDownloader prefix and every other name under AudioCache,
        // as in X + "AudioCache.broadcast.SAVED". The default category lets intents that carry it
        // match.
        for (String a : "ALREADY_IN_CACHE PROGRESS DOWNLOADING DOWNLOADED DELETED ERROR SAVED LOADED STATUS_CHANGE".split(" ")) filter.addAction(X + (a.equals("PROGRESS") ? "FileDownloader" : "AudioCache") + ".broadcast." + a);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { received.add(intent); }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Only top-level entries of the cache directory are removed, so a test that leaves a
        // non-empty folder must empty it itself.
        File[] files = new File(service.getCacheDirectory()).listFiles();
        for (int i = 0; files != null && i < files.length; i++) files[i].delete();
        controller.destroy(); // unregisters its receivers from the process-wide LocalBroadcastManager
    }

    /** the last broadcast received with that name, or null */
    Intent got(String name) {
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so the
        // looper is idled before received is searched.
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = null;
        for (Intent i : received) if (i.getAction().endsWith("broadcast." + name)) last = i;
        return last;
    }

    void await(Callable<Boolean> done) throws Exception {
        // Polls for up to about 5 s (500 × 10 ms), idling the main looper each time. On timeout it
        // returns quietly, and the caller's assertion fails.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    Intent await(String name) throws Exception {
        await(() -> got(name) != null);
        return got(name);
    }

    void start(String action, String uri) {
        // Calls onStartCommand directly with start id 1, so the service's handling runs on the
        // test thread.
        service.onStartCommand(new Intent(X + "AudioCache.action." + action).putExtra(URI, uri), 0, 1);
    }

    /** Create the started IntentService, hand it the intent on this thread and deliver its broadcasts. */
    void deliver(Intent intent) throws Exception {
        // The worker is created but never started, so its own looper never takes the intent.
        Object worker = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent).create().get();
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // onHandleIntent is protected in IntentService. Invoking it reflectively runs the
        // subclass's handling synchronously on this thread.
        handle.invoke(worker, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the oldest intent the app passed to startService; tests call this once for each worker
     * they expect.
     */
    void run() throws Exception { deliver(shadowOf(app).getNextStartedService()); }

    @Test
    public void downloadIntentCachesTheFileReportsProgressAndAutoplays() throws Exception {
        String uri = base + "a.mp3";
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(URI, uri)
                .putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", play), 0, 1);
        // The download worker runs to the end here, sending DOWNLOADING, PROGRESS and DOWNLOADED
        // and starting the autoplay activity.
        run();
        assertNotNull(got("DOWNLOADING"));
        assertEquals(uri, got("DOWNLOADED").getStringExtra(URI));
        assertTrue(service.isCached(uri));
        assertEquals(SIZE, new File(service.getItemFile(uri)).length());
        assertEquals(SIZE, got("PROGRESS").getLongExtra(X + "extra.PROGRESS_BYTES", 0));
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());
        // A second request for a cached URI still returns true, but it queues nothing and answers
        // with ALREADY_IN_CACHE.
        assertTrue(service.queueDownload(uri));
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(got("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadWithoutConnectionIsRefused() {
        // With no active network, the request is refused before any worker or foreground
        // notification starts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.queueDownload(base + "a.mp3"));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedMimeTypeOrFailedDownloadIsAnError() throws Exception {
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            // received is cleared so that the ERROR found below belongs to this name: page.mp3 is
            // served as text/html and missing.mp3 as a 404.
            received.clear();
            String uri = base + name;
            service.queueDownload(uri);
            run();
            assertNotNull(got("ERROR"));
            assertEquals(ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getItemFile(uri)).exists());
        }
    }

    @Test
    public void cancelStopsTheDownloadAndRemovesThePartialFile() throws Exception {
        String uri = base + "slow.mp3";
        File file = new File(service.getItemFile(uri)), part = new File(file + ".part");
        service.queueDownload(uri);
        // Unlike deliver(), startCommand gives the intent to the real IntentService, whose worker
        // thread keeps downloading while the test goes on.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        await(() -> part.length() > 0);
        service.cancelDownload(uri);
        // The cancel request reaches the same FileDownloader as a second start, with start id 2,
        // while its first download is still running.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        await(() -> service.getItem(uri).status == CANCELLED);
        assertEquals(CANCELLED, service.getItem(uri).status);
        assertFalse(part.exists());
        assertFalse(file.exists());
    }

    @Test
    public void deleteIntentRemovesTheCachedFileOrReportsAnError() throws Exception {
        String uri = base + "d.mp3";
        File file = new File(service.getItemFile(uri));
        file.getParentFile().mkdirs();
        file.createNewFile();
        service.setItemFlag(uri, true);
        start("DELETE", uri);
        // DELETED reports the removed file's path in TO_PATH.
        assertEquals(file.getPath(), await("DELETED").getStringExtra(X + "extra.TO_PATH"));
        assertFalse(file.exists() || service.isCached(uri));
        // a folder with a file in it can't be deleted
        new File(file, "x").mkdirs();
        service.setItemFlag(uri, true);
        start("DELETE", uri);
        // The failed delete reports the item's URI in the FILE extra instead.
        assertEquals(uri, await("ERROR").getStringExtra(X + "extra.FILE"));
        // The assertion also cleans up, since tearDown removes only top-level entries.
        assertTrue(new File(file, "x").delete() && file.delete());
    }

    @Test
    public void switchingFilesSavesTheOldOneAndLoadsTheNewOne() throws Exception {
        service.setItemFlag("first", true);
        service.setCurrentFile("c4a");
        run();
        assertTrue(service.isCached("first"));
        service.setItemFlag("k", true);
        // Switching from c4a to c4b starts two workers; once both have run, k, which was flagged
        // under c4a, is no longer cached.
        service.setCurrentFile("c4b");
        run();
        run();
        assertFalse(service.isCached("k"));
        // Null is put for c4a, yet switching back takes two workers and brings k back, so k was
        // kept with c4a.
        AudioCacheService.putCacheMap("c4a", null);
        service.setCurrentFile("c4a");
        run();
        run();
        assertTrue(service.isCached("k"));
    }

    @Test
    public void saveAndLoadIntentsWriteAndReadTheCacheFile() throws Exception {
        service.setCurrentFile("c5");
        run();
        // Loading c5 before anything was saved under that name broadcasts ERROR.
        assertNotNull(got("ERROR"));
        service.setItemFlag("k", true);
        service.setItemStatus("k", DOWNLOADED);
        Intent save = new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(save, 0, 1);
        run();
        assertEquals("c5", got("SAVED").getStringExtra(FILENAME));
        // A repeated save with nothing changed since the last one starts no worker.
        service.onStartCommand(save, 0, 2);
        assertNull(shadowOf(app).getNextStartedService());
        service.setItemFlag("k", false);
        // LOAD_CACHE carries no URI; reading c5 back restores k's flag, which was cleared in
        // memory just before.
        start("LOAD_CACHE", null);
        run();
        assertEquals("c5", got("LOADED").getStringExtra(FILENAME));
        assertTrue(service.isCached("k"));
    }

    @Test
    public void mergeAndDeleteTakesInTheOtherFileAndDeletesIt() throws Exception {
        // b is flagged under c6b, and the switch to c6a then takes two workers.
        service.setCurrentFile("c6b");
        run();
        service.setItemFlag("b", true);
        service.setCurrentFile("c6a");
        run();
        run();
        AudioCacheService.putCacheMap("c6b", null);
        service.setItemFlag("a", true);
        // mergeAndDelete starts one worker, which broadcasts LOADED naming c6b and leaves a and b
        // both cached.
        service.mergeAndDelete("c6b");
        run();
        assertEquals("c6b", got("LOADED").getStringExtra(FILENAME));
        assertTrue(service.isCached("a") && service.isCached("b"));
        // The file goes some time after that worker has run, so the test polls before asserting it
        // is gone.
        await(() -> !app.getFileStreamPath("c6b").exists());
        assertFalse(app.getFileStreamPath("c6b").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String uri = base + "u.mp3";
        service.setCurrentFile("c7a");
        run();
        service.queueDownload(uri);
        // The download intent is held back so that it runs only after c7b is current.
        Intent download = shadowOf(app).getNextStartedService();
        service.setCurrentFile("c7b");
        run();
        run();
        // The extra run() handles the worker the download starts. The URI is then recorded in
        // c7a's file, as read back by AudioCacheLoader, and not in the current map.
        deliver(download);
        run();
        assertEquals(uri, got("DOWNLOADED").getStringExtra(URI));
        assertFalse(service.isCached(uri));
        assertTrue(AudioCacheLoader.read(app, "c7a").isCached(uri));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void boundClientSetsAndQueriesItemsWithinTheBound() throws Exception {
        // onBind returns a ServiceBinder; its service is used through AudioCacheControl, as a
        // bound client would use it.
        AudioCacheControl cache = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String uri = base + "b.mp3";
        cache.setItemStatus(uri, QUEUED);
        assertEquals(uri, got("STATUS_CHANGE").getStringExtra(X + "extra.FILE"));
        assertEquals("QUEUED", got("STATUS_CHANGE").getStringExtra(X + "extra.STATUS"));
        assertTrue(cache.containsItem(uri) && !cache.isCached(uri));
        // An uncached item resolves to its own URI; once its file exists and the flag is set, it
        // resolves to the local file path.
        assertEquals(uri, cache.getItemPath(uri));
        File file = new File(cache.getItemFile(uri));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        file.getParentFile().mkdirs();
        file.createNewFile();
        cache.setItemFlag(uri, true);
        assertEquals(file.getPath(), cache.getItemPath(uri));
        // 1024 new keys push the URI out as least recently used, which deletes its file and
        // broadcasts DELETED with the URI.
        for (int i = 0; i < 1024; i++) cache.setItemSize("k" + i, i);
        assertFalse(cache.containsItem(uri) || file.exists());
        assertEquals(uri, got("DELETED").getStringExtra(URI));
    }
}
