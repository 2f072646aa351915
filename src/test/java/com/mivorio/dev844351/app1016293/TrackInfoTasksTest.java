/*
 * Tests the background lookups behind track info. StreamInfoTask is pointed at a local HTTP server
 * that serves a status page, and LocalInfoTask and AssetInfoTask read tags that were registered
 * with the metadata retriever shadow. Every callback appends to heard, so each test checks the
 * whole sequence of results in order. finish() waits for a task's background work and then runs
 * its main-thread delivery.
 */
package com.mivorio.dev844351.app1016293;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private HttpServer server;
    /**
     * The page is read on the server's own thread when a request arrives, so the field is volatile
     * for the handler to see what the test set.
     */
    private volatile String page;
    private String streamUri;
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("ISO-8859-1");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The server only answers /7.html, so the lookup has to reach the status page on the host
        // and port of this stream URI.
        streamUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get() waits only for the background step; idling the main looper then runs the delivery
        // to the listener.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    private void lookUpStream() throws Exception {
        finish(new StreamInfoTask(new StreamInfoTask.DownloadListener() {
            @Override
            public void onDownloadComplete(ShoutcastInfo shoutcastInfo) {
                heard.add(shoutcastInfo);
            }

            @Override
            public void onDownloadStatus(String uri, int code) {
                heard.add(uri + " " + code);
            }
        }).execute(streamUri));
    }

    @Test
    public void statusPageFillsEveryField() throws Exception {
        page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,12,100,2,128,Artist - Song, Live</body></html>";
        lookUpStream();
        assertEquals(1, heard.size());
        ShoutcastInfo info = (ShoutcastInfo) heard.get(0);
        // The six leading numbers land in the order current listeners, status, peak, max, unique
        // and bitrate, so 3,1,12,100,2,128 fills them in that order.
        assertEquals(Arrays.asList(3, 1, 12, 100, 2, 128), Arrays.asList(info.currentListeners,
                info.status, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        // All text after the sixth comma is the song, so its own comma in ", Live" is kept.
        assertEquals("Artist - Song, Live", info.getCurrentSong());
    }

    @Test
    public void failuresGiveTheirCodeWithTheUriThenNone() throws Exception {
        page = "<html><body><h1>Welcome</h1><p>a, b, c</p></body></html>";
        lookUpStream();
        // A page without the status line yields code -3 with the URI and then the none() info, not
        // a partly filled one.
        assertEquals(Arrays.asList(streamUri + " -3", ShoutcastInfo.none()), heard);

        heard.clear();
        // Once the server is stopped, the connection fails and the code is -1, still followed by
        // none().
        server.stop(0);
        lookUpStream();
        assertEquals(Arrays.asList(streamUri + " -1", ShoutcastInfo.none()), heard);
    }

    private final TrackInfoCallback keep = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            // A null result is recorded as null, so the final list can tell a failed read apart
            // from a read that found no tags.
            heard.add(trackInfo == null ? null
                    : trackInfo.artist + "/" + trackInfo.album + "/" + trackInfo.year);
        }
    };

    private static void addTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    @Test
    public void fileTasksPassTheTagsOnOrNull() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        addTags(DataSource.toDataSource(file.getPath()));
        finish(new LocalInfoTask(keep).execute(file.getPath()));

        String unreadable = file.getPath() + ".missing";
        // The shadow throws for this path, and LocalInfoTask is expected to turn that into a null
        // callback instead of failing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable),
                new IllegalArgumentException("no such file"));
        finish(new LocalInfoTask(keep).execute(unreadable));

        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100);
        // The tags are keyed by the descriptor together with offset 0 and length 100, the same
        // span the asset descriptor covers, so AssetInfoTask finds them.
        addTags(DataSource.toDataSource(asset.getFileDescriptor(), 0, 100));
        finish(new AssetInfoTask(keep).execute(asset));

        assertEquals(Arrays.asList("Artist/Album/1999", null, "Artist/Album/1999"), heard);
    }
}
