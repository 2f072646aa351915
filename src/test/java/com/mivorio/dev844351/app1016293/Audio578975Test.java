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
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The Audio578975 screen: what it does apart from the base that Audio578925Test covers. */
@RunWith(RobolectricTestRunner.class)
public class Audio578975Test {
    private ServicePump services;
    private ActivityController<Audio578975> screen;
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

    private void open(Intent intent) {
        screen = Robolectric.buildActivity(Audio578975.class, intent).setup();
        rows = (RecyclerView) screen.get().findViewById(R.id.recycler);
    }

    private void saved(String types, String... files) throws Exception {
        new Playlist.PlaylistStorage(new Playlist.PlaylistBuilder(Audio578975.class.getName(), "Saved")
                .addTracks(files, files, files, types.split(" ")).build()).save(services.app, "Audio578975_playlist.json");
    }

    private int count() {
        return rows.getAdapter() == null ? 0 : rows.getAdapter().getItemCount();
    }

    private AudioItem item(int index) {
        return ((PlaylistAdapter) rows.getAdapter()).getItem(index);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void opensFromTheLauncherPlaysAndSavesAndLoadsItsListThroughItsManager() throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int entry = Arrays.asList(launcher.getResources().getStringArray(R.array.screen_classes)).indexOf(Audio578975.class.getName());
        assertEquals("A stream among tones", list.getAdapter().getItem(entry));
        shadowOf(list).performItemClick(entry);
        open(shadowOf(launcher).getNextStartedActivity());
        services.await("the expanded feed", () -> count() == 4);
        assertEquals("Local stream, Tone C, Tone E, Tone G", item(0).title + ", " + item(1).title + ", " + item(2).title + ", " + item(3).title);
        assertTrue(item(0).type.isLiveStream());

        rows.getChildAt(2).performClick();
        services.await("Tone E playing", services.audio.get()::isPlaying);
        assertEquals("Tone E", text(screen.get().findViewById(R.id.track_title)));

        // Its manager saves the list on stop (the expansion's SAVED cleared, to see the new one)
        // and loads it on restart.
        services.app.getSharedPreferences("com.mivorio.dev844351.app1016293.Audio578975.PlaylistManager", 0).edit().clear().commit();
        services.actions.clear();
        screen.pause().stop();
        services.await("saved on stop", () -> Audio578975_PlaylistManager.getStatus(screen.get()) == PlaylistStatus.SAVED);
        screen.restart().resume();
        services.await("loaded on restart", () -> Audio578975_PlaylistManager.getStatus(screen.get()) == PlaylistStatus.FRESH);
        String manager = Audio578975_PlaylistManager.getPrefix() + "action.";
        assertEquals(Arrays.asList(manager + "SAVE", manager + "LOAD"), services.actions);
        assertEquals(4, count());
    }

    private String shown(int id) {
        return text(ShadowDialog.getLatestDialog().findViewById(id));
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
    public void trackInfoOfItsStreamAndAssetsGoesThroughItsHelpers() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> { // the status once, then a page that is none
            byte[] page = (asked.getAndIncrement() == 0 ? "<body>5,1,9,50,4,64,Band - Tune</body>" : "Welcome").getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;";
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        saved("stream file", stream, "audio/tone_e.wav");
        open(new Intent(services.app, Audio578975.class));
        services.await("the saved playlist", () -> count() == 2);

        trackInfo(0); // $16, then showTrackInfo
        services.await("the stream's status", () -> screen.get().showingTrackInfo);
        assertEquals(stream + "\n\nBand - Tune", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).contains("Listeners: 5 (4 unique)"));
        trackInfo(0); // no status page: $16 keeps the stream as lastBadHtml
        services.await("the stream alone", () -> screen.get().showingTrackInfo);
        assertEquals(stream, screen.get().lastBadHtml);
        assertEquals(stream, shown(R.id.title_text));
        server.stop(0);

        trackInfo(1); // $17
        services.await("the tags", () -> screen.get().showingTrackInfo);
        assertEquals("audio/tone_e.wav, Tones", shown(R.id.title_text) + ", " + shown(R.id.album_text));
    }
}
