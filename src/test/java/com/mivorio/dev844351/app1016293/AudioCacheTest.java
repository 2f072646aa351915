/*
 * Tests AudioCacheService against a local HTTP server, using a LocalBroadcastManager receiver that
 * records every cache and downloader action in the order it arrives. The cache hands its work to
 * FileDownloader, AudioCacheSaver and AudioCacheLoader by starting them. The tests take those
 * started intents from the shadow application and run them, so each step happens only when a test
 * drives it. await alternates sleeping with idling the main looper, so downloads run on server and
 * downloader threads while their broadcasts are delivered on the main thread. The resume latch
 * holds the slow response partway through its body until a test or tearDown releases it.
 */
package com.mivorio.dev844351.app1016293;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The package prefix that every cache action and extra name starts with.
     */
    private static final String P = "com.mivorio.dev844351.app1016293.";
    private static final String CACHE = P + "AudioCache.broadcast.";
    /**
     * One count. The cancel test releases it, and tearDown always does, so no server thread is
     * left blocked after a test.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    private final List<String> heard = new ArrayList<>();
    /**
     * Every AudioCacheService built, so tearDown destroys all of them. A test that destroys one
     * first removes it from the list, so it is never destroyed twice.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Keeps only the action of each broadcast, in arrival order; heard(action) counts how often an
     * action appears.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent.getAction());
        }
    };
    private HttpServer server;
    private Application app;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> answer(ex, "audio/mpeg", false));
        server.createContext("/page.mp3", ex -> answer(ex, "text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", ex -> answer(ex, "audio/mpeg", true));
        // A pool of threads, so a slow handler blocked on resume does not keep the other paths
        // from being answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Matches both downloader broadcasts and six cache broadcasts. Default is the one category
        // an intent may carry and still match this filter.
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_CANCELLED);
        filter.addAction(FileDownloader.BROADCAST_PROGRESS);
        for (String action : "DOWNLOADED ALREADY_IN_CACHE DELETED ERROR LOADED SAVED".split(" "))
            filter.addAction(CACHE + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The first service built, and the one that command and the direct calls in each test act
        // on.
        cache = service();
    }

    // The LocalBroadcastManager outlives the test, so every receiver leaves with it.
    @After
    public void tearDown() {
        // Released before the server stops, so a handler still blocked on the second write can
        // finish or fail instead of waiting forever.
        resume.countDown();
        server.stop(0);
        while (!services.isEmpty()) services.remove(0).destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Created but never started; command calls onStartCommand on it directly.
     */
    private AudioCacheService service() {
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    // 5000 bytes; or, slow, 2 MiB and 2 MiB more once the test lets it go on.
    private void answer(HttpExchange exchange, String type, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of 0 sends a chunked body of unknown size, so the slow answer can go on after
        // its first 2 << 20 = 2,097,152 bytes. The fixed 5000 must equal the bytes written.
        exchange.sendResponseHeaders(200, slow ? 0 : 5000);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(new byte[slow ? 2 << 20 : 5000]);
            out.flush();
            if (slow) {
                // Blocks until resume counts down. If the client has closed the connection by
                // then, the second write throws, and the empty catch ends the exchange without
                // noise.
                resume.await();
                out.write(new byte[2 << 20]);
            }
        } catch (IOException | InterruptedException stoppedByClient) {
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private int heard(String action) {
        return Collections.frequency(heard, action);
    }

    /**
     * Up to 1000 rounds of 10 ms, about 10 seconds. Each round idles the main looper so posted
     * broadcasts reach the receiver. The last call decides the assert, which is labelled with
     * what.
     */
    private void await(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, done.call());
    }

    /**
     * Always uses start id 1. Idling afterwards delivers any broadcast the command sent before
     * control returns, which the ALREADY_IN_CACHE check relies on.
     */
    private void command(String action, String uri) {
        cache.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Skips queued started intents for other classes. If the queue runs out first, the null intent
     * makes this throw.
     */
    private <T extends Service> T next(Class<T> type) {
        Intent intent;
        do intent = shadowOf(app).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(type.getName()));
        // Built with the intent the cache sent and given one start command, so it handles exactly
        // that request.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void downloadLandsInTheCacheFolderAndDeleteRemovesIt() throws Exception {
        String uri = url("/song.mp3");
        command("DOWNLOAD", uri);
        next(FileDownloader.class);
        await("downloaded", () -> heard(CACHE + "DOWNLOADED") == 1);
        // The path comes from the cache; the test checks only the folder it lies in and the file's
        // size.
        File file = new File(cache.getFilePath(uri));
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertEquals(5000, file.length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        // The cache has left the foreground once the download is over.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Asked again: already there, nothing started, no notification left up.
        command("DOWNLOAD", uri);
        assertEquals(1, heard(CACHE + "ALREADY_IN_CACHE"));
        // Null here means the second request queued no new FileDownloader start.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());

        command("DELETE", uri);
        await("deleted", () -> heard(CACHE + "DELETED") == 1);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        String uri = url("/page.mp3");
        command("DOWNLOAD", uri);
        next(FileDownloader.class);
        // A text/html answer ends in ERROR, with neither a final nor a partial file left behind.
        await("error", () -> heard(CACHE + "ERROR") == 1);
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(new File(cache.getPartialPath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheRunningOrAQueuedDownloadAndLeavesTheOthers() throws Exception {
        // queued differs from song only in its query, so the cache treats them as separate entries
        // while the server answers both from the /song.mp3 context.
        String slow = url("/slow.mp3"), song = url("/song.mp3"), queued = url("/song.mp3?queued");
        command("DOWNLOAD", slow);
        command("DOWNLOAD", song);
        command("DOWNLOAD", queued);
        // One downloader takes all three starts, with ids 1 to 3, so the two fast downloads wait
        // behind the slow one. The cancels then reach it as starts 4 and 5.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        for (int id = 1; id <= 3; id++)
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, id);
        // The first progress broadcast shows the slow download is under way before it is
        // cancelled.
        await("slow download running", () -> heard(FileDownloader.BROADCAST_PROGRESS) == 1);

        cache.cancelDownload(slow);
        // cancelDownload starts the downloader with a cancel intent, which is passed on here. For
        // the running download this is start 4.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
        cache.cancelDownload(queued);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 5);
        // After both cancels the downloader has not stopped itself, so song still downloads.
        assertFalse("queue dropped", shadowOf(downloader).isStoppedBySelf());
        resume.countDown();
        // The downloader stops itself with the id of the last start it handled, so 5 means every
        // queued request has been dealt with.
        await("queue done", () -> shadowOf(downloader).getStopSelfId() == 5);
        // A bare cancel, with nothing running, changes nothing.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 6);
        // Id 6 is now the last start, and the downloader stops again with it.
        await("bare cancel done", () -> shadowOf(downloader).getStopSelfId() == 6);

        for (String cancelled : new String[] { slow, queued }) {
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(cancelled).state);
            assertFalse(new File(cache.getFilePath(cancelled)).exists());
        }
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(song).state);
        assertEquals(5000, new File(cache.getFilePath(song)).length());
        // One CANCELLED broadcast per cancelled URL, and no ERROR, so a cancel is never reported
        // as a failure.
        assertEquals(2, heard(FileDownloader.BROADCAST_CANCELLED));
        assertEquals(0, heard(CACHE + "ERROR"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void savedCacheLoadsBackAndMergeKeepsBothMaps() throws Exception {
        cache.setStatus("u1", CacheItem.CacheState.DOWNLOADED);
        cache.setFileAvailable("u1", true);
        // Start id 2, with the file name under the extra FILENAME. The cache answers by starting
        // AudioCacheSaver.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "a.dat"), 0, 2);
        next(AudioCacheSaver.class);
        await("saved", () -> heard(CACHE + "SAVED") == 1);
        // The map registered under "a.dat" is set to null before the next service is built; the
        // next call after it expects an AudioCacheLoader to be started for the file.
        AudioCacheService.registerCacheMap("a.dat", null);
        // Taken out of the list before it is destroyed, so tearDown does not destroy it again.
        services.remove(0).destroy();

        AudioCacheService loading = service();
        // Setting the current cache file starts an AudioCacheLoader for it.
        loading.setCurrentCache("a.dat");
        next(AudioCacheLoader.class);
        await("loaded", () -> heard(CACHE + "LOADED") == 1);
        assertTrue(loading.isDownloaded("u1"));
        assertEquals("a.dat", loading.getCurrentFileName());
        services.remove(0).destroy();

        AudioCacheService merging = service();
        merging.setStatus("u2", CacheItem.CacheState.QUEUED);
        merging.mergeCacheFile("a.dat");
        next(AudioCacheLoader.class);
        // The count is 2 because heard still holds the first load's broadcast.
        await("merged", () -> heard(CACHE + "LOADED") == 2);
        assertEquals(CacheItem.CacheState.DOWNLOADED, merging.getCacheItem("u1").state);
        assertTrue(merging.isDownloaded("u1"));
        assertEquals(CacheItem.CacheState.QUEUED, merging.getCacheItem("u2").state);
        // Polled, because the merged file may be deleted after the LOADED broadcast.
        await("merged file deleted", () -> !app.getFileStreamPath("a.dat").exists());
    }
}
