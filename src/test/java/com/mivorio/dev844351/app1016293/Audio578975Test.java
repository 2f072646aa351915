/*
 * Tests the Audio578975 screen under Robolectric. A ServicePump supplies the app, the audio
 * service and the list of actions the screen starts. setUp builds the pump and routes assets
 * through assetsAsOne before any test opens the screen. Each test opens the screen with its own
 * intent, and that step also captures the RecyclerView the later checks read; tearDown closes the
 * screen and the pump together. The first test goes from the launcher through the expanded feed, a
 * click that starts playback, and a save on stop and load on restart. The second reads track info
 * from a local status server and from tag metadata.
 */
package com.mivorio.dev844351.app1016293;

import static com.mivorio.dev844351.app1016293.ScreenHelpers.assetsAsOne;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.close;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.count;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.fromLauncher;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.saved;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.shown;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.statusServer;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.text;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The Audio578975 screen: what it does apart from the base that Audio578925Test covers. */
@RunWith(RobolectricTestRunner.class)
public class Audio578975Test {
    /**
     * Built fresh for each test. Every wait below goes through its await with a label, and its
     * recorded actions are compared at the end of the first test.
     */
    private ServicePump services;
    /**
     * Set only by open, so item and rows can be used only after a test has opened the screen.
     */
    private ActivityController<Audio578975> screen;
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

    /**
     * setup takes the activity through create, start and resume, so the layout is inflated before
     * the recycler is looked up.
     */
    private void open(Intent intent) {
        screen = Robolectric.buildActivity(Audio578975.class, intent).setup();
        rows = (RecyclerView) screen.get().findViewById(R.id.recycler);
    }

    /**
     * Reads the adapter's item at an adapter position, not a view, so index 0 is always the first
     * list entry.
     */
    private AudioItem item(int index) {
        return ((PlaylistAdapter) rows.getAdapter()).getItem(index);
    }

    @Test
    public void opensFromTheLauncherPlaysAndSavesAndLoadsItsListThroughItsManager() throws Exception {
        open(fromLauncher(Audio578975.class, "A stream among tones"));
        // The feed is filled asynchronously, so the checks wait until all four entries are there:
        // the stream first, then the three tones.
        services.await("the expanded feed", () -> count(rows) == 4);
        assertEquals("Local stream, Tone C, Tone E, Tone G", item(0).title + ", " + item(1).title + ", " + item(2).title + ", " + item(3).title);
        assertTrue(item(0).type.isLiveStream());

        // Child 2 is the third row on screen; with the list unscrolled that is item 2, Tone E.
        rows.getChildAt(2).performClick();
        services.await("Tone E playing", services.audio.get()::isPlaying);
        assertEquals("Tone E", text(screen.get().findViewById(R.id.track_title)));

        // Its manager saves the list on stop (the expansion's SAVED cleared, to see the new one)
        // and loads it on restart.
        services.app.getSharedPreferences("com.mivorio.dev844351.app1016293.Audio578975.PlaylistManager", 0).edit().clear().commit();
        // Cleared so that the list compared below holds only what this stop and restart start.
        services.actions.clear();
        screen.pause().stop();
        // The status is polled through the manager's static getter, which reads what the save
        // stored for this screen.
        services.await("saved on stop", () -> Audio578975_PlaylistManager.getStatus(screen.get()) == PlaylistStatus.SAVED);
        screen.restart().resume();
        // FRESH is the status a successful load stores, so reaching it shows the list was read
        // back on restart.
        services.await("loaded on restart", () -> Audio578975_PlaylistManager.getStatus(screen.get()) == PlaylistStatus.FRESH);
        // Action names are the manager's prefix plus "action.", so the expected list is built from
        // getPrefix instead of being spelled out.
        String manager = Audio578975_PlaylistManager.getPrefix() + "action.";
        assertEquals(Arrays.asList(manager + "SAVE", manager + "LOAD"), services.actions);
        assertEquals(4, count(rows));
    }

    @Test
    public void trackInfoOfItsStreamAndAssetsGoesThroughItsHelpers() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // The expected texts below take their numbers from this body: the first field appears as 5
        // listeners, the fifth as 4 unique, and the last field as the title "Band - Tune".
        HttpServer server = statusServer("<body>5,1,9,50,4,64,Band - Tune</body>", asked);
        // The port is read from the bound server, so the URL points at this server whatever port
        // it was given.
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;";
        // The album tag registered here comes back as the album text of the second track.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        // Stores a two-entry list, the stream and then the tone asset, so opening without launcher
        // extras shows 2 rows instead of the expanded 4.
        saved(Audio578975.class, "stream file", stream, "audio/tone_e.wav");
        open(new Intent(services.app, Audio578975.class));
        services.await("the saved playlist", () -> count(rows) == 2);

        trackInfo(screen.get(), 0); // $16, then showTrackInfo
        services.await("the stream's status", () -> screen.get().showingTrackInfo);
        assertEquals(stream + "\n\nBand - Tune", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).contains("Listeners: 5 (4 unique)"));
        trackInfo(screen.get(), 0); // no status page: $16 keeps the stream as lastFailedUrl
        services.await("the stream alone", () -> screen.get().showingTrackInfo);
        assertEquals(stream, screen.get().lastFailedUrl);
        assertEquals(stream, shown(R.id.title_text));
        // Stopped only after both requests about the stream, which need it running.
        server.stop(0);

        // Index 1 is the asset: its title shows the asset path, and its album comes from the
        // registered tag.
        trackInfo(screen.get(), 1); // $17
        services.await("the tags", () -> screen.get().showingTrackInfo);
        assertEquals("audio/tone_e.wav, Tones", shown(R.id.title_text) + ", " + shown(R.id.album_text));
    }
}
