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

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The Audio578931 screen: what it adds to PlaylistScreenActivity (tested in Audio578925Test). */
@RunWith(RobolectricTestRunner.class)
public class Audio578931Test {
    private ServicePump services;
    private ActivityController<Audio578931> screen;
    private RecyclerView rows;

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

    private void open(Intent intent) throws Exception {
        screen = Robolectric.buildActivity(Audio578931.class, intent).setup();
        rows = (RecyclerView) screen.get().findViewById(R.id.recycler);
    }

    /** Saves a playlist with the tracks as their titles too, for the screen to load. */
    private void saved(String types, String... files) throws Exception {
        new Playlist.PlaylistStorage(new Playlist.PlaylistBuilder(Audio578931.class.getName(), "Saved")
                .addTracks(files, files, files, types.split(" ")).build()).save(services.app, "Audio578931_playlist.json");
    }

    private String titles() {
        String titles = "";
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getItemCount(); i++) {
            titles += " " + ((PlaylistAdapter) rows.getAdapter()).getItem(i).title;
        }
        return titles.trim();
    }

    private static String shown(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromTheLauncherAndItsManagerExpandsAPlaylistSavedMoreThanADayAgo() throws Exception {
        saved("file", "audio/tone_g.wav");
        File file = services.app.getFileStreamPath("Audio578931_playlist.json");
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8").replaceFirst("\"timestamp\":\\d+",
                "\"timestamp\":" + (System.currentTimeMillis() - 86460000L)).getBytes("UTF-8"));
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int index = Arrays.asList(launcher.getResources().getStringArray(R.array.screen_classes)).indexOf(Audio578931.class.getName());
        assertEquals("Tones around a feed", list.getAdapter().getItem(index));
        shadowOf(list).performItemClick(index);
        open(shadowOf(launcher).getNextStartedActivity());
        services.await("the feed expanded in place", () -> titles().equals("Tone A Tone E Tone G Tone C"));
        services.await("the new playlist saved", () -> Audio578931_PlaylistManager.getStatus(screen.get()) == PlaylistStatus.SAVED);

        rows.getChildAt(1).performClick();
        services.await("Tone E playing", services.audio.get()::isPlaying);
        assertEquals("Tone E", ((TextView) screen.get().findViewById(R.id.track_title)).getText().toString());
    }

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
    public void trackInfoGoesThroughItsOwnHelpers() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger asked = new AtomicInteger();
        server.createContext("/7.html", exchange -> { // a status page once, then a welcome page
            byte[] page = (asked.getAndIncrement() == 0 ? "<body>5,1,9,50,4,64,Band - Tune</body>" : "Welcome").getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;";
        String gone = stream + "?b";
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        saved("stream stream file file", stream, gone, "audio/tone_e.wav", "audio/missing.wav");
        open(new Intent(services.app, Audio578931.class));
        services.await("the saved playlist", () -> titles().endsWith("missing.wav"));

        trackInfo(0); // $16, then showTrackInfo
        services.await("the stream's status", () -> screen.get().trackInfoAvailable);
        assertEquals(stream + "\n\nBand - Tune", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).contains("Listeners: 5 (4 unique)"));

        trackInfo(1); // $16 keeps the failed URL; the next time $18 shows the item alone
        services.await("the failed stream", () -> screen.get().trackInfoAvailable);
        assertEquals(gone, screen.get().lastFailedUrl);
        trackInfo(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().trackInfoAvailable);
        assertEquals(gone, shown(R.id.title_text));
        assertEquals(2, asked.get());
        server.stop(0);

        trackInfo(2); // $17: the tags
        services.await("the tags", () -> screen.get().trackInfoAvailable);
        assertEquals("audio/tone_e.wav: Tones", shown(R.id.title_text) + ": " + shown(R.id.album_text));

        trackInfo(3); // $19: no such asset
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
