package com.mivorio.dev844351.app1016293;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The Audio578947 screen: a plain playlist in its own asset folder, and its track-info helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio578947Test {
    private ServicePump services;
    private ActivityController<Audio578947> screen;

    @Before
    public void setUp() {
        services = new ServicePump();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        services.stop();
        DataSource.reset();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void opensFromTheLauncherAndPlaysItsTonesWithoutItsManager() throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int entry = Arrays.asList(launcher.getResources().getStringArray(R.array.screen_classes)).indexOf(Audio578947.class.getName());
        assertEquals("A folder of tones", list.getAdapter().getItem(entry));
        shadowOf(list).performItemClick(entry);
        screen = Robolectric.buildActivity(Audio578947.class, shadowOf(launcher).getNextStartedActivity()).setup();
        RecyclerView rows = (RecyclerView) screen.get().findViewById(R.id.recycler);
        assertEquals(3, rows.getAdapter().getItemCount()); // at once: no manager to wait for
        rows.getChildAt(1).performClick(); // played from Audio578947/playlist_3
        services.await("Tone G playing", services.audio.get()::isPlaying);
        assertEquals("Tone G", text(screen.get().findViewById(R.id.track_title)));

        // No feed: nothing to refresh, and the manager is asked neither to load nor to save.
        assertNull(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh));
        screen.pause().stop().restart().start().resume();
        services.run();
        assertEquals(PlaylistStatus.UNKNOWN, Audio578947_PlaylistManager.readStatus(screen.get()));
    }

    private String shown(int id) {
        return text(ShadowDialog.getLatestDialog().findViewById(id));
    }

    /** Closes dialog 2 if it shows, then looks up item (null: none pending) as the row menu does. */
    private void trackInfo(AudioItem item) throws Exception {
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        screen.get().pendingItem = item;
        screen.get().showDialog(PlaylistScreenActivity.DIALOG_PROGRESS);
        services.await("the track info", () -> screen.get().showingTrackInfo || ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void trackInfoOfItsTonesAndOfStreamsThroughItsHelpers() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        screen = Robolectric.buildActivity(Audio578947.class).setup();
        trackInfo(((PlaylistAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter()).getItem(2)); // $17
        assertEquals("Tone A, Mivorio, 2024, One second of A at 440 Hz.", shown(R.id.title_text) + ", "
                + shown(R.id.artist_text) + ", " + shown(R.id.year_text) + ", " + shown(R.id.description_text));

        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> { // a status page once, then a welcome page
            byte[] page = (asked.getAndIncrement() == 0 ? "<body>3,1,12,100,2,128,Artist - Song</body>" : "Welcome").getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;";
        trackInfo(new AudioItem(stream, "On the air", "A stream", null, null, null, AudioItem.TrackType.fromWord("stream")));
        assertEquals("On the air\n\nArtist - Song", shown(R.id.title_text)); // $16 and showTrackInfo
        assertTrue(shown(R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
        for (int i = 0; i < 2; i++) { // $16 keeps the failed stream, then $18 shows the item alone
            trackInfo(new AudioItem(stream + "?b", "Silent", "No status page", null, null, null, AudioItem.TrackType.fromWord("stream")));
            assertEquals("Silent, No status page", shown(R.id.title_text) + ", " + shown(R.id.description_text));
        }
        assertEquals(2, asked.get());
        server.stop(0);

        trackInfo(null); // $19
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
