/*
 * Shared setup and steps for the screen tests. They open a screen through the launcher activity,
 * save playlists for a screen to load, read the rows of a RecyclerView, open and close the track
 * info dialog, and serve a stream status page from a local server. Each screen test pairs a
 * ServicePump with an ActivityController and passes both to close() at the end. Tests that play
 * assets call assetsAsOne() first, so that the media shadows know a duration for the assets.
 */
package com.mivorio.dev844351.app1016293;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** What the screens' tests do alike: their wiring, the launcher, the rows, track info and its dialog. */
final class ScreenHelpers {
    private ScreenHelpers() {
    }

    /** Assets reach the player and the tag reader as descriptors: one name, "asset", for them all. */
    static void assetsAsOne() {
        // Every file descriptor is mapped to the same name, so one MediaInfo entry covers every
        // asset. The entry gives a 1000 ms duration and no preparation delay.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Ends the screen (its receivers go with it), the services and the descriptors' names. */
    static void close(ActivityController<?> screen, ServicePump services) {
        // The activity is taken through its lifecycle in Android's order, so it unregisters its
        // receivers before the services it used are destroyed.
        screen.pause().stop().destroy();
        services.stop();
        // The descriptor transform is static, so it is reset here to keep it from leaking into the
        // next test.
        DataSource.reset();
    }

    /**
     * Opens the screen from the launcher with a track to play, stops that track once it plays, asks
     * for the first row's track info, and recreates the screen from its saved state while the
     * lookup is pending, as Android does on rotation. As Android and not Robolectric does, the
     * restored progress dialog (3) is prepared again at once.
     */
    static <T extends Activity> ActivityController<T> recreatedWhileLookingUp(Class<T> screen, int track, ServicePump services) throws Exception {
        // The launcher's intent is reused, with the index of the track the screen should start
        // playing added as an extra.
        ActivityController<T> controller = Robolectric.buildActivity(screen, fromLauncher(screen, null).putExtra("AutoPlayTrack", track)).setup();
        services.await("the asked track plays", () -> services.audio.get().isPlaying());
        // Playback is stopped before the lookup so that only the lookup is left pending when the
        // screen is recreated.
        shadowOf(controller.get()).clickMenuItem(R.id.stop);
        trackInfo(controller.get(), 0);
        Bundle state = new Bundle();
        // Saving the state between stop and destroy matches the order Android uses when it
        // recreates an activity.
        controller.pause().stop().saveInstanceState(state).destroy();
        // The new screen reuses the first one's intent and is restored from the saved Bundle, so
        // it has to pick up the pending lookup by itself.
        controller = Robolectric.buildActivity(screen, controller.getIntent()).create(state).start().restoreInstanceState(state).postCreate(state).resume().visible();
        controller.get().showDialog(3);
        return controller;
    }

    /**
     * Picks the screen's entry in the launcher, its label checked first (null: not checked), and
     * gives the intent it started.
     */
    static Intent fromLauncher(Class<? extends Activity> screen, String label) {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The entry's position is the class name's index in screen_classes, so the list's rows are
        // expected to follow that array.
        int entry = Arrays.asList(launcher.getResources().getStringArray(R.array.screen_classes)).indexOf(screen.getName());
        if (label != null) {
            assertEquals(label, list.getAdapter().getItem(entry));
        }
        shadowOf(list).performItemClick(entry);
        // The click starts the screen through the launcher's own code, and the shadow records the
        // intent that was started.
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Saves a playlist for the screen to load, the tracks as their titles and descriptions too. */
    static void saved(Class<? extends Activity> screen, String types, String... files) throws Exception {
        // The playlist's id is the screen's class name, and the file is named after its simple
        // name. Each file is also its own title and description, and types gives one
        // space-separated type per file.
        new Playlist.PlaylistStorage(new Playlist.PlaylistBuilder(screen.getName(), "Saved")
                .addTracks(files, files, files, types.split(" ")).build())
                .save(RuntimeEnvironment.getApplication(), screen.getSimpleName() + "_playlist.json");
    }

    static int count(RecyclerView rows) {
        // A list that has no adapter yet counts as empty instead of throwing.
        return rows.getAdapter() == null ? 0 : rows.getAdapter().getItemCount();
    }

    static String titles(RecyclerView rows) {
        String titles = "";
        for (int i = 0; i < count(rows); i++) {
            titles += " " + ((PlaylistAdapter) rows.getAdapter()).getItem(i).title;
        }
        // Every title is added after a space, so trim removes the leading one; an empty list gives
        // "".
        return titles.trim();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String text(View view, int id) {
        return text(view.findViewById(id));
    }

    /** The text of a view in the dialog shown last. */
    static String shown(int id) {
        return text(ShadowDialog.getLatestDialog().findViewById(id));
    }

    /** Closes dialog 2 (track info) if it shows, by its OK button. */
    static void closeTrackInfo() {
        // Only the track info dialog is an AlertDialog here, so another dialog shown last is left
        // open.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The click only posts the dismissal, so the main looper is idled to complete it.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Closes dialog 2 if it shows, then picks Track info (group 6) in row index's menu. */
    static void trackInfo(Activity screen, int index) {
        closeTrackInfo();
        // The item id carries the row index and group 6 selects Track info, the same values the
        // screen's context menu would deliver.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    /** A local server whose /7.html is a status page once, then a welcome page; asked counts its answers. */
    static HttpServer statusServer(String status, AtomicInteger asked) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Only the first request gets the status text; every later one gets "Welcome". asked
            // also counts how many requests arrived.
            byte[] page = (asked.getAndIncrement() == 0 ? status : "Welcome").getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        return server;
    }
}
