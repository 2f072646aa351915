package com.mivorio.dev844351.app1016293;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** The Audio578925 screen, and through it the jobs of PlaylistScreenActivity. */
@RunWith(RobolectricTestRunner.class)
public class Audio578925Test {
    private ServicePump services;
    private ActivityController<Audio578925> screen;
    private RecyclerView rows;

    @Before
    public void setUp() {
        services = new ServicePump();
        // Assets reach the player and the tag reader as descriptors: one name for them all.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy(); // its receivers go with it
        services.stop();
        DataSource.reset();
    }

    private void open(Intent intent) throws Exception {
        screen = Robolectric.buildActivity(Audio578925.class, intent).setup();
        rows = (RecyclerView) screen.get().findViewById(R.id.recycler);
    }

    /** The playlist as the screen saved it a moment ago: the tracks are their titles too. */
    private void saved(String types, String... files) throws Exception {
        new Playlist.PlaylistStorage(new Playlist.PlaylistBuilder(Audio578925.class.getName(), "Saved")
                .addTracks(files, files, files, types.split(" ")).build()).save(services.app, "Audio578925_playlist.json");
    }

    private int count() {
        return rows.getAdapter() == null ? 0 : rows.getAdapter().getItemCount();
    }

    private String titles() {
        String titles = "";
        for (int i = 0; i < count(); i++) {
            titles += " " + ((PlaylistAdapter) rows.getAdapter()).getItem(i).title;
        }
        return titles.trim();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void opensFromTheLauncherExpandsItsFeedAndPlays() throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("A feed of tones", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(java.util.Arrays.asList(launcher.getResources().getStringArray(R.array.screen_classes)).indexOf(Audio578925.class.getName()));
        open(shadowOf(launcher).getNextStartedActivity());
        // Nothing saved yet: the manager expands the feed and saves the result.
        services.await("the expanded feed", () -> count() == 4);
        assertEquals("Tone C Tone A Tone E Tone G", titles());
        assertEquals(PlaylistStatus.SAVED, Audio578925_PlaylistManager.getStatus(screen.get()));

        rows.getChildAt(2).performClick();
        AudioService player = services.audio.get();
        services.await("Tone E playing", player::isPlaying);
        assertEquals("Tone E", text(screen.get().findViewById(R.id.track_title)));
        assertEquals("0:01", text(screen.get().findViewById(R.id.time_total)));

        screen.get().findViewById(R.id.pause).performClick();
        services.run();
        assertTrue(player.isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.get().findViewById(R.id.time_current).getVisibility()); // blinking

        screen.get().findViewById(R.id.indicator_repeat).performClick();
        shadowOf(screen.get()).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals("SHUFFLE", services.app.getSharedPreferences("com.mivorio.dev844351.app1016293.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        shadowOf(screen.get()).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone E", shadowOf(screen.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aSavedPlaylistIsLoadedAndRefreshExpandsTheFeedAgain() throws Exception {
        saved("file", "audio/tone_g.wav");
        open(new Intent(services.app, Audio578925.class));
        services.await("the saved playlist", () -> count() == 1);
        assertEquals("audio/tone_g.wav", titles());

        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        services.await("the expanded feed", () -> count() == 4);
        shadowOf(screen.get()).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    private String shown(int id) {
        return text(ShadowDialog.getLatestDialog().findViewById(id));
    }

    /** Closes dialog 2 if it shows, then picks Track info in row index's menu. */
    private void trackInfo(int index) {
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        screen.get().onContextItemSelected(item);
    }

    @Test
    public void trackInfoShowsAStreamsStatusOrTheTagsThroughItsHelpers() throws Exception {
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
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        saved("stream stream file", stream, stream + "?b", "audio/tone_a.wav");
        open(new Intent(services.app, Audio578925.class));
        services.await("the saved playlist", () -> count() == 3);

        trackInfo(0);
        services.await("the stream's status", () -> screen.get().showingTrackInfo);
        assertEquals(stream + "\n\nArtist - Song", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
        for (int i = 0; i < 2; i++) { // no status page: the title alone, and the server is not asked again
            trackInfo(1);
            services.await("the second stream", () -> screen.get().showingTrackInfo);
            assertEquals(stream + "?b", shown(R.id.title_text));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        }
        assertEquals(2, asked.get());
        server.stop(0);

        trackInfo(2);
        services.await("the tags", () -> screen.get().showingTrackInfo);
        assertEquals("audio/tone_a.wav, Mivorio, 2024", shown(R.id.title_text) + ", " + shown(R.id.artist_text) + ", " + shown(R.id.year_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
    }
}
