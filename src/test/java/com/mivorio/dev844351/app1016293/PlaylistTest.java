/*
 * Tests Playlist from end to end: building it from parallel arrays, moving through its tracks
 * under each repeat mode and in shuffled order, expanding a podcast feed served by a local HTTP
 * server, cancelling a build that is stuck in a download, and saving and loading it as JSON. Every
 * playlist comes from builder(), which turns each file into a track of a type inferred from its
 * URL. The feed test needs its server started before build() and stopped in finally, because a
 * build blocks on the download. The storage test writes real files through the Robolectric
 * application context.
 */
package com.mivorio.dev844351.app1016293;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The feed holds two audio enclosures and an image enclosure between them, so a count of 4 in
     * the feed test shows the image was dropped. The pubDate gives the year 2003 that the test
     * expects, and the channel title gives the group.
     */
    private static final String FEED = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Show</title>"
            + "<item><title>Ep 1</title><itunes:author>Ann</itunes:author><pubDate>Tue, 10 Jun 2003 04:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://h/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Picture</title><enclosure url=\"http://h/p.jpg\" type=\"image/jpeg\"/></item>"
            + "<item><title>Ep 2</title><description>Two</description><enclosure url=\"http://h/ep2.ogg\" type=\"audio/ogg\"/></item>"
            + "</channel></rss>";

    /**
     * Titles and descriptions both get "t" plus the index, so the tests can tell which source row
     * a track came from.
     */
    private static Playlist.PlaylistBuilder builder(String... files) {
        String[] texts = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            texts[i] = "t" + i;
            // Local-server URLs are feeds and URLs containing "radio" are live streams. Anything
            // else gets an empty type, which the tests expect to come out as a plain asset track.
            types[i] = files[i].contains("127.0.0.1") ? "feed" : files[i].contains("radio") ? "stream" : "";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("pl", "Name");
        builder.author = "Au";
        builder.artwork = "art.png";
        return builder.addTracks(files, texts, texts, types);
    }

    @Test
    public void playlistFromArraysKeepsOrderAndFields() {
        // "a.mp3" has no scheme and is expected to be an asset; the radio URL is expected to be a
        // remote live stream.
        Playlist playlist = builder("a.mp3", "http://radio/live").build();
        assertEquals(2, playlist.size());
        assertEquals("Au", playlist.author);
        AudioItem asset = playlist.getItem(0);
        assertEquals("t0", asset.title);
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.type.isLiveStream());
        AudioItem live = playlist.getItem(1);
        assertEquals("http://radio/live", live.uri);
        assertTrue(live.isRemote() && live.hasWebUrl() && live.type.isLiveStream());

        Parcel parcel = Parcel.obtain();
        live.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // A track read back from a parcel must still count as the same track, and the none() item
        // must not match a real one.
        assertTrue(AudioItem.CREATOR.createFromParcel(parcel).isSameTrack(live));
        assertFalse(live.isSameTrack(AudioItem.none()));
    }

    @Test
    public void nextAndPreviousFollowRepeatModeAndOrder() {
        Playlist playlist = builder("a", "b", "c").build();
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // A fresh playlist is expected to answer 0 to its first manual next.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.setCurrentIndex(2);
        // With repeat off, finishing the last track ends playback (-1) and leaves the current
        // index on 2. previous() from 0 stays at 0 rather than wrapping.
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertEquals(0, playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the track only when it finishes on its own; a manual next still moves
        // on, here from 0 to 1.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: finishing track 2 goes to 0, and previous() from 0 goes back
        // to 2.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.previous());

        // Shuffled: the current track comes first, then each other track once, then round again.
        Playlist sequential = builder("a", "b", "c").build();
        // The shuffle is applied to the first playlist; sequential is a fresh, unshuffled copy to
        // compare against.
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 2; i++) {
            seen.add(playlist.next(Playlist.AdvanceReason.COMPLETED));
        }
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(0, 2)), seen);
        // With 3 tracks and 1 current, the two completions visit 0 and 2 in either order, and the
        // third returns to 1.
        assertEquals(1, playlist.next(Playlist.AdvanceReason.COMPLETED));
        // isEqualTo compares the tracks and ignores their order, while hasSameOrder also compares
        // the order, so the shuffled playlist passes one check and fails the other.
        assertTrue(playlist.isEqualTo(sequential));
        assertFalse(playlist.hasSameOrder(sequential));
    }

    @Test
    public void feedIsExpandedAndCancelStopsTheBuild() throws Exception {
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, which base then reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            // No answer until the test ends: the build waits in its download.
            requested.countDown();
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The feed URL is replaced by its audio items: 2 plain tracks plus 2 episodes gives 4,
            // and the episodes start at index 2.
            Playlist playlist = builder("a.mp3", "http://radio/live", base + "/feed").build();
            assertEquals(4, playlist.size());
            AudioItem first = playlist.getItem(2);
            assertEquals("http://h/ep1.mp3", first.uri);
            assertEquals("Ep 1", first.title);
            assertEquals("Ann", first.artist);
            assertEquals("Show", first.group);
            assertEquals("2003", first.year);
    
            final Playlist.PlaylistBuilder slow = builder("a.mp3", "b.mp3", base + "/slow");
            // The array starts with a non-null playlist, so the assertNull below proves that the
            // cancelled build() returned null instead of leaving the slot unwritten.
            final Playlist[] result = { Playlist.createEmpty() };
            Thread worker = new Thread(() -> result[0] = slow.build());
            worker.start();
            // The latch proves the build has reached the /slow download before cancel() is called.
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            assertTrue(slow.isRunning());
            slow.cancel();
            worker.join(5000);
            assertFalse(worker.isAlive());
            assertTrue(slow.isCancelled());
            assertNull(result[0]);
        } finally {
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void storageKeepsTracksHeaderAndTimestamp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = builder("a.mp3", "http://radio/live").build();
        playlist.setCurrentIndex(1);
        Playlist.PlaylistStorage saved = new Playlist.PlaylistStorage(playlist);
        saved.save(context, "pl.json");

        Playlist.PlaylistStorage loaded = new Playlist.PlaylistStorage();
        loaded.load(context, "pl.json");
        assertFalse(loaded.isFailed());
        // The timestamp is saved in the JSON and read back unchanged instead of being reset on
        // load.
        assertEquals(saved.timestamp, loaded.timestamp);
        Playlist copy = loaded.createPlaylist(context);
        assertTrue(copy.isEqualTo(playlist));
        assertEquals("art.png", copy.artwork);
        // The current index survives the round trip along with the header fields such as the
        // artwork.
        assertEquals(1, copy.getCurrentIndex());

        try {
            // A missing file surfaces as FileNotFoundException rather than as an empty playlist.
            new Playlist.PlaylistStorage().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream out = new FileOutputStream(context.getFileStreamPath("bad.json"))) {
            // The JSON is cut off after its first key, so parsing fails; load must then throw
            // IOException and also flag the storage as failed.
            out.write("{\"tracks\":".getBytes("UTF-8"));
        }
        Playlist.PlaylistStorage bad = new Playlist.PlaylistStorage();
        try {
            bad.load(context, "bad.json");
            fail();
        } catch (IOException expected) {
            assertTrue(bad.isFailed());
        }
    }
}
