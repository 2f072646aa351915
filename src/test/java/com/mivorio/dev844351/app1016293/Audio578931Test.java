/*
 * Checks what the Audio578931 screen adds on top of the shared playlist screen: a manager that
 * treats a saved playlist more than a day old as stale and expands its feed in place, and
 * track-info lookups routed through the screen's own helper types. Tests share the same setup,
 * open and close flow as the other screen tests, with ServicePump running background work and
 * await polling until the screen reaches the expected state. The track-info test walks one saved
 * playlist through the stream, failed-stream, tag and missing-asset paths, in that order, because
 * the failed URL kept by the first failure decides what the second lookup does.
 */
package com.mivorio.dev844351.app1016293;

import static com.mivorio.dev844351.app1016293.ScreenHelpers.assetsAsOne;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.close;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.fromLauncher;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.saved;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.shown;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.statusServer;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.text;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.titles;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** The Audio578931 screen: what it adds to PlaylistScreenActivity (tested in Audio578925Test). */
@RunWith(RobolectricTestRunner.class)
public class Audio578931Test {
    private ServicePump services;
    private ActivityController<Audio578931> screen;
    /**
     * Set by open(); rows are read through titles() after each wait because the manager fills them
     * in the background.
     */
    private RecyclerView rows;

    @Before
    public void setUp() {
        services = new ServicePump();
        assetsAsOne();
    }

    @After
    public void tearDown() {
        close(screen, services);
    }

    private void open(Intent intent) throws Exception {
        screen = Robolectric.buildActivity(Audio578931.class, intent).setup();
        rows = (RecyclerView) screen.get().findViewById(R.id.recycler);
    }

    @Test
    public void opensFromTheLauncherAndItsManagerExpandsAPlaylistSavedMoreThanADayAgo() throws Exception {
        saved(Audio578931.class, "file", "audio/tone_g.wav");
        // The saved playlist is stored as JSON under the screen's class name in the app's private
        // files.
        File file = services.app.getFileStreamPath("Audio578931_playlist.json");
        // Rewrites only the first timestamp field to one day plus one minute (86,400,000 + 60,000
        // ms) in the past, so the playlist is just past the one-day age the manager accepts.
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8").replaceFirst("\"timestamp\":\\d+",
                "\"timestamp\":" + (System.currentTimeMillis() - 86460000L)).getBytes("UTF-8"));
        open(fromLauncher(Audio578931.class, "Tones around a feed"));
        // The expanded order differs from Audio578925's feed, so the string match shows this
        // screen's own expansion ran.
        services.await("the feed expanded in place", () -> titles(rows).equals("Tone A Tone E Tone G Tone C"));
        // Saving follows the expansion, so the status is awaited separately instead of checked
        // right after the rows appear.
        services.await("the new playlist saved", () -> Audio578931_PlaylistManager.getStatus(screen.get()) == PlaylistStatus.SAVED);

        // Row 1 is Tone E in the expanded order asserted above.
        rows.getChildAt(1).performClick();
        services.await("Tone E playing", services.audio.get()::isPlaying);
        assertEquals("Tone E", text(screen.get().findViewById(R.id.track_title)));
    }

    @Test
    public void trackInfoGoesThroughItsOwnHelpers() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = statusServer("<body>5,1,9,50,4,64,Band - Tune</body>", asked);
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;";
        String gone = stream + "?b";
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        // Four type words for four entries; the last asset does not exist, which drives the toast
        // at the end.
        saved(Audio578931.class, "stream stream file file", stream, gone, "audio/tone_e.wav", "audio/missing.wav");
        open(new Intent(services.app, Audio578931.class));
        // Waits on the last title because the rows arrive from the manager after open() returns.
        services.await("the saved playlist", () -> titles(rows).endsWith("missing.wav"));

        trackInfo(screen.get(), 0); // $16, then showTrackInfo
        services.await("the stream's status", () -> screen.get().trackInfoAvailable);
        assertEquals(stream + "\n\nBand - Tune", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).contains("Listeners: 5 (4 unique)"));

        trackInfo(screen.get(), 1); // $16 keeps the failed URL; the next time $18 shows the item alone
        services.await("the failed stream", () -> screen.get().trackInfoAvailable);
        assertEquals(gone, screen.get().lastFailedUrl);
        trackInfo(screen.get(), 1);
        // The second lookup of the failed URL asks no server, so idling the main looper is enough
        // to reach the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().trackInfoAvailable);
        assertEquals(gone, shown(R.id.title_text));
        // One request per distinct URL: the repeat of the failed stream is served from
        // lastFailedUrl, not the network.
        assertEquals(2, asked.get());
        server.stop(0);

        trackInfo(screen.get(), 2); // $17: the tags
        services.await("the tags", () -> screen.get().trackInfoAvailable);
        // The tag lookup reads the album registered under "asset", while the title remains the
        // path.
        assertEquals("audio/tone_e.wav: Tones", shown(R.id.title_text) + ": " + shown(R.id.album_text));

        trackInfo(screen.get(), 3); // $19: no such asset
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog opens for the missing asset; the failure shows only as this toast.
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
