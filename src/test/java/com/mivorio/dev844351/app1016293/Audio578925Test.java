/*
 * Drives the Audio578925 screen end to end under Robolectric, with ServicePump standing in for the
 * app's background services and ScreenHelpers for setup, lookup and teardown. Each test opens the
 * activity through open(), which fills the screen and rows fields; tearDown hands both to close()
 * together with the pump. The tests cover feed expansion and saving, playing and pausing, repeat
 * and shuffle, sharing, loading a saved playlist, and track info for streams and for tagged
 * assets. Because the playlist manager works in the background, every check of the rows waits
 * through services.await instead of reading the list at once.
 */
package com.mivorio.dev844351.app1016293;

import static com.mivorio.dev844351.app1016293.ScreenHelpers.assetsAsOne;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.close;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.count;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** The Audio578925 screen, and through it the jobs of PlaylistScreenActivity. */
@RunWith(RobolectricTestRunner.class)
public class Audio578925Test {
    private ServicePump services;
    /**
     * Null until a test calls open(), so tearDown passes close() whatever controller exists at
     * that point.
     */
    private ActivityController<Audio578925> screen;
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
        // setup() takes the activity through create, start and resume, so the recycler view exists
        // when the next line looks it up.
        screen = Robolectric.buildActivity(Audio578925.class, intent).setup();
        rows = (RecyclerView) screen.get().findViewById(R.id.recycler);
    }

    @Test
    public void opensFromTheLauncherExpandsItsFeedAndPlays() throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("A feed of tones", list.getAdapter().getItem(1));
        // The click position is the index of the screen's class name in the screen_classes array,
        // so the launcher list is taken to follow that array's order.
        shadowOf(list).performItemClick(java.util.Arrays.asList(launcher.getResources().getStringArray(R.array.screen_classes)).indexOf(Audio578925.class.getName()));
        // The launcher starts no activity here; its recorded intent is replayed through open() so
        // the screen sees exactly what the launcher sent.
        open(shadowOf(launcher).getNextStartedActivity());
        // Nothing saved yet: the manager expands the feed and saves the result.
        services.await("the expanded feed", () -> count(rows) == 4);
        assertEquals("Tone C Tone A Tone E Tone G", titles(rows));
        assertEquals(PlaylistStatus.SAVED, Audio578925_PlaylistManager.getStatus(screen.get()));

        // Row 2 is the third title in the expanded order, Tone E, which the next assertions expect
        // in the player controls.
        rows.getChildAt(2).performClick();
        AudioService player = services.audio.get();
        services.await("Tone E playing", player::isPlaying);
        assertEquals("Tone E", text(screen.get().findViewById(R.id.track_title)));
        assertEquals("0:01", text(screen.get().findViewById(R.id.time_total)));

        screen.get().findViewById(R.id.pause).performClick();
        // Runs the pending service work so the pause request reaches the AudioService before
        // isPaused is checked.
        services.run();
        assertTrue(player.isPaused());
        // Advancing the main looper by 500 ms lets the paused screen's blink hide the elapsed time
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.get().findViewById(R.id.time_current).getVisibility()); // blinking

        screen.get().findViewById(R.id.indicator_repeat).performClick();
        shadowOf(screen.get()).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        // The shuffle choice is persisted under the AudioActivity preferences file, not under this
        // screen's own name.
        assertEquals("SHUFFLE", services.app.getSharedPreferences("com.mivorio.dev844351.app1016293.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        shadowOf(screen.get()).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone E", shadowOf(screen.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aSavedPlaylistIsLoadedAndRefreshExpandsTheFeedAgain() throws Exception {
        // The "file" type word pairs with the single path, so the saved playlist has one row,
        // titled by its path.
        saved(Audio578925.class, "file", "audio/tone_g.wav");
        open(new Intent(services.app, Audio578925.class));
        services.await("the saved playlist", () -> count(rows) == 1);
        assertEquals("audio/tone_g.wav", titles(rows));

        // Refresh ignores the saved list and expands the feed again, giving the four tones seen on
        // first launch.
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        services.await("the expanded feed", () -> count(rows) == 4);
        shadowOf(screen.get()).clickMenuItem(R.id.goto_current_track);
        // Nothing was clicked after the reload, so jumping to the current track only raises the
        // toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsAStreamsStatusOrTheTagsThroughItsHelpers() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // The server counts its hits in asked, so the test can show how often each stream's status
        // is fetched.
        HttpServer server = statusServer("<body>3,1,12,100,2,128,Artist - Song</body>", asked);
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;";
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // The type words line up one to one with the entries: two streams, then a tone asset.
        saved(Audio578925.class, "stream stream file", stream, stream + "?b", "audio/tone_a.wav");
        open(new Intent(services.app, Audio578925.class));
        services.await("the saved playlist", () -> count(rows) == 3);

        trackInfo(screen.get(), 0);
        services.await("the stream's status", () -> screen.get().showingTrackInfo);
        assertEquals(stream + "\n\nArtist - Song", shown(R.id.title_text));
        // The listener line takes its counts from the first and fifth fields of the status body.
        assertTrue(shown(R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
        for (int i = 0; i < 2; i++) { // no status page: the title alone, and the server is not asked again
            trackInfo(screen.get(), 1);
            services.await("the second stream", () -> screen.get().showingTrackInfo);
            assertEquals(stream + "?b", shown(R.id.title_text));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        }
        // Two requests in total: one for the first stream and one for the first try of the second;
        // the repeat of the second asks nothing.
        assertEquals(2, asked.get());
        server.stop(0);

        trackInfo(screen.get(), 2);
        services.await("the tags", () -> screen.get().showingTrackInfo);
        // The title falls back to the asset path, while artist and year come from the metadata
        // registered under "asset".
        assertEquals("audio/tone_a.wav, Mivorio, 2024", shown(R.id.title_text) + ", " + shown(R.id.artist_text) + ", " + shown(R.id.year_text));
        // No album was registered, so its view is hidden rather than left blank.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
    }
}
