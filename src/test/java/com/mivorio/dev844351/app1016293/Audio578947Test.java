/*
 * Tests the Audio578947 screen, which lists tones from its own asset folder without a playlist
 * manager or feed. The first test shows the rows are there right after setup, that a row plays,
 * that there is no refresh item, and that a lifecycle round trip leaves the manager's stored
 * status untouched. The second test drives the track-info lookup directly through a local
 * trackInfo helper, which closes any earlier info dialog, sets pendingItem and shows the progress
 * dialog, then waits for either the info dialog or the failure toast. The lookups run in order
 * because the failed stream URL kept by one call changes the path taken by the next.
 */
package com.mivorio.dev844351.app1016293;

import static com.mivorio.dev844351.app1016293.ScreenHelpers.assetsAsOne;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.close;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.closeTrackInfo;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.fromLauncher;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.shown;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.statusServer;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicInteger;

/** The Audio578947 screen: a plain playlist in its own asset folder, and its track-info helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio578947Test {
    private ServicePump services;
    /**
     * Each test builds its own controller here so tearDown can close whichever screen was opened.
     */
    private ActivityController<Audio578947> screen;

    @Before
    public void setUp() {
        services = new ServicePump();
        assetsAsOne();
    }

    @After
    public void tearDown() {
        close(screen, services);
    }

    @Test
    public void opensFromTheLauncherAndPlaysItsTonesWithoutItsManager() throws Exception {
        // fromLauncher is given the label this screen is expected to show in the launcher list.
        screen = Robolectric.buildActivity(Audio578947.class, fromLauncher(Audio578947.class, "A folder of tones")).setup();
        RecyclerView rows = (RecyclerView) screen.get().findViewById(R.id.recycler);
        assertEquals(3, rows.getAdapter().getItemCount()); // at once: no manager to wait for
        rows.getChildAt(1).performClick(); // played from Audio578947/playlist_3
        services.await("Tone G playing", services.audio.get()::isPlaying);
        assertEquals("Tone G", text(screen.get().findViewById(R.id.track_title)));

        // No feed: nothing to refresh, and the manager is asked neither to load nor to save.
        assertNull(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh));
        // A full pause-to-resume round trip would trigger any save or load the screen tied to its
        // lifecycle.
        screen.pause().stop().restart().start().resume();
        services.run();
        // UNKNOWN after the round trip shows the manager's stored status was never written.
        assertEquals(PlaylistStatus.UNKNOWN, Audio578947_PlaylistManager.readStatus(screen.get()));
    }

    /** Closes dialog 2 if it shows, then looks up item (null: none pending) as the row menu does. */
    private void trackInfo(AudioItem item) throws Exception {
        // Closing first makes the next wait see a fresh dialog, not one left from the previous
        // lookup.
        closeTrackInfo();
        screen.get().pendingItem = item;
        // Showing the progress dialog is what starts the lookup of pendingItem, so the item must
        // be set beforehand.
        screen.get().showDialog(PlaylistScreenActivity.DIALOG_PROGRESS);
        // Either outcome ends the wait: a shown info dialog on success or a toast when there is
        // nothing to look up.
        services.await("the track info", () -> screen.get().showingTrackInfo || ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void trackInfoOfItsTonesAndOfStreamsThroughItsHelpers() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        screen = Robolectric.buildActivity(Audio578947.class).setup();
        // Adapter item 2 is Tone A, whose description comes from the playlist and whose artist and
        // year come from the "asset" metadata.
        trackInfo(((PlaylistAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter()).getItem(2)); // $17
        assertEquals("Tone A, Mivorio, 2024, One second of A at 440 Hz.", shown(R.id.title_text) + ", "
                + shown(R.id.artist_text) + ", " + shown(R.id.year_text) + ", " + shown(R.id.description_text));

        AtomicInteger asked = new AtomicInteger();
        HttpServer server = statusServer("<body>3,1,12,100,2,128,Artist - Song</body>", asked);
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;";
        // Built directly rather than from the playlist, so the stream needs no saved entry; the
        // null fields are left unset.
        trackInfo(new AudioItem(stream, "On the air", "A stream", null, null, null, AudioItem.TrackType.fromWord("stream")));
        // For a stream, the title line is the item's title joined to the song from the status body
        // by a blank line.
        assertEquals("On the air\n\nArtist - Song", shown(R.id.title_text)); // $16 and showTrackInfo
        assertTrue(shown(R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
        for (int i = 0; i < 2; i++) { // $16 keeps the failed stream, then $18 shows the item alone
            trackInfo(new AudioItem(stream + "?b", "Silent", "No status page", null, null, null, AudioItem.TrackType.fromWord("stream")));
            assertEquals("Silent, No status page", shown(R.id.title_text) + ", " + shown(R.id.description_text));
        }
        // Only two requests: one for each distinct URL, since the repeated failing stream is
        // answered without the server.
        assertEquals(2, asked.get());
        server.stop(0);

        trackInfo(null); // $19
        // A null pending item skips the lookup entirely and ends in this toast.
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
