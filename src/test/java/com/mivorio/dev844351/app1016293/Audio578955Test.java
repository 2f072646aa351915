/*
 * Exercises the Audio578955 screen on a display tall enough to lay out every row, with a fake
 * player and metadata set up for the tone_g asset. open() launches the screen from the launcher
 * and waits for a given row count; play() then starts row 0 and waits until the service plays. The
 * remaining helpers step the main looper to read the blinking elapsed time, choose context-menu
 * items by group, and tell whether an info dialog is up. The tests cover expansion after an
 * interrupted earlier expansion, blinking while paused, a screen recreated mid-lookup, and every
 * track-info path in an order that keeps dialog 2 alive for the first.
 */
package com.mivorio.dev844351.app1016293;

import static com.mivorio.dev844351.app1016293.ScreenHelpers.fromLauncher;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.shown;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// Tall enough for every row of the screen's playlist.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio578955Test {
    /**
     * Created with the test instance, so setUp can already use its application for assets.
     */
    private final ServicePump services = new ServicePump();
    private ActivityController<Audio578955> controller;
    /**
     * Cached from the controller after open() so helpers need not call get() each time.
     */
    private Audio578955 screen;

    @Before
    public void setUp() throws Exception {
        // An asset's descriptor is known by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Opening the real asset gives the offset that the transform above turns into this
        // source's key.
        AssetFileDescriptor toneG = services.app.getAssets().openFd("audio/tone_g.wav");
        DataSource source = DataSource.toDataSource(toneG.getFileDescriptor(), toneG.getStartOffset(), toneG.getLength());
        // A duration of 61,000 ms is 61 s, which the screen shows as the total time "1:01".
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(61000, 0));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        // Closed once its descriptor has been used to build the source key, which the shadows
        // keep.
        toneG.close();
    }

    // The support LocalBroadcastManager and the cache registry outlive the test: all leave.
    @After
    public void tearDown() {
        // Null when a test fails before opening the screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        services.stop();
        // Clears the registered cache map so the next test starts without this test's entries.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** Opens the screen from the launcher, and waits for its rows. */
    private void open(int rowCount) throws Exception {
        // A null label leaves the launcher title unchecked here; the title is asserted separately.
        controller = Robolectric.buildActivity(Audio578955.class, fromLauncher(Audio578955.class, null)).setup();
        screen = controller.get();
        // Counts laid-out children, so the row count only holds when the tall qualifier fits all
        // rows.
        services.await("rows", () -> rows().getChildCount() == rowCount);
    }

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private void play() throws Exception {
        open(4);
        rows().getChildAt(0).performClick();
        // Waits on the service rather than the view, since playback starts through the background
        // pump.
        services.await("playing", () -> services.audio.get().isPlaying());
    }

    /**
     * Advances the main looper by ms and returns the elapsed-time view's visibility at that
     * moment, e.g. 500 ms flips it once while paused.
     */
    private int elapsedAfter(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return screen.findViewById(R.id.time_current).getVisibility();
    }

    /**
     * Builds the row's context menu the way a long press would and selects every item in the given
     * group.
     */
    private void pick(int index, int group) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        rows().getChildAt(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    /**
     * Counts only a showing support AlertDialog, so other dialog types do not make it true.
     */
    private boolean infoShown() {
        return ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void opensFromTheLauncherAndPlaysATrackOfItsExpandedList() throws Exception {
        // An expansion that a killed process left as EXPANDING holds no playlist: the screen expands.
        Audio578955_PlaylistManager.setCurrentPlaylist(null);
        services.app.getSharedPreferences("com.mivorio.dev844351.app1016293.Audio578955.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        // With STATUS at EXPANDING and no current playlist, the screen must expand again to show
        // any rows.
        play();
        assertEquals(screen.getString(R.string.Audio578955_activity_title), screen.getTitle());
        String titles = "";
        for (int i = 0; i < 4; i++) {
            titles += text(rows().getChildAt(i), R.id.row_title) + ",";
        }
        // Row titles read in order, with Tone G both first and last.
        assertEquals("Tone G,Tone C,Tone E,Tone G,", titles);
        View controls = screen.findViewById(R.id.music_controls);
        assertEquals("Tone G 1:01", text(controls, R.id.track_title) + " " + text(controls, R.id.time_total));
        // While playing, pause is visible and play is gone; the pause test relies on this to click
        // pause.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Go to current track finds the playing row: no "nothing plays" toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void theElapsedTimeBlinksWhilePausedOnly() throws Exception {
        play();
        screen.findViewById(R.id.pause).performClick();
        services.await("paused", () -> services.audio.get().isPaused());
        // Each further 500 ms of pause flips the elapsed time between hidden and shown.
        assertEquals(View.INVISIBLE, elapsedAfter(500));
        assertEquals(View.VISIBLE, elapsedAfter(500));
        assertEquals(View.INVISIBLE, elapsedAfter(500));

        screen.findViewById(R.id.play).performClick();
        services.await("playing again", () -> services.audio.get().isPlaying());
        // After playing resumes, the elapsed time stays shown across both steps.
        assertEquals(View.VISIBLE, elapsedAfter(500));
        assertEquals(View.VISIBLE, elapsedAfter(500));
    }

    @Test
    public void aRecreatedScreenLeavesTheStoppedPlayerAndGoesOnWithItsLookup() throws Exception {
        // The playlist loads again after the restored lookup starts.
        controller = ScreenHelpers.recreatedWhileLookingUp(Audio578955.class, 0, services);
        screen = controller.get();
        // One wait covers three things, since the rows and the info dialog arrive in either order.
        services.await("rows and the tags", () -> rows().getChildCount() == 4 && infoShown() && "Tone G".equals(shown(R.id.title_text)));
        services.run();
        // The recreated screen does not start playback by itself, so the player stays stopped.
        assertTrue(services.audio.get().isStopped());
    }

    @Test
    public void trackInfoRunsThroughTheScreensHelpers() throws Exception {
        // A saved list of a day's age at most is loaded: an asset with tags, one that is missing, and
        // a stream whose server can't be reached.
        String[] files = {"audio/tone_g.wav", "audio/missing.wav", "http://127.0.0.1:1/;"};
        String[] titles = {"Tone G", "Missing", "Stream"};
        // Saved as fresh, so the screen loads it instead of expanding: three tracks with four
        // parallel arrays of file, title, description and type.
        new Playlist.PlaylistStorage(new Playlist.PlaylistBuilder(Audio578955.class.getName(), "saved")
                .addTracks(files, titles, new String[] {"G", "Gone", "Off"}, new String[] {"file", "file", "stream"})
                .build()).save(services.app, "Audio578955_playlist.json");
        // Three rows, matching the saved tracks rather than the four-track feed.
        open(3);

        // (Robolectric prepares a dialog only when it builds it, so the one path that keeps dialog 2
        // goes first.)
        pick(2, 6); // TrackInfoDownloadListener: the failed stream is remembered, and not asked again
        services.await("stream", this::infoShown);
        // The unreachable stream is remembered by URL on the screen.
        assertEquals(files[2], screen.lastFailedUrl);
        assertEquals("Stream", shown(R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        // The same stream again starts no background task, since its URL is known to fail.
        pick(2, 6);
        assertNull(screen.pendingTask);
        services.run();

        pick(0, 6); // TrackInfoLoadedCallback: the asset's tags
        services.await("tags", () -> infoShown() && "Tone G".equals(shown(R.id.title_text)));
        assertEquals("Mivorio G", shown(R.id.artist_text) + " " + shown(R.id.description_text));
        // The pending item is cleared once the tags are shown.
        assertNull(screen.pendingItem);
        ShadowDialog.getLatestDialog().dismiss();

        pick(1, 6); // ShowTrackInfoRunnable: the title and description only
        services.await("missing", this::infoShown);
        assertEquals("Missing Gone", shown(R.id.title_text) + " " + shown(R.id.description_text));
        // The missing asset has no tags, so only title and description are filled and the artist
        // view is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());

        // TrackInfoFailedRunnable: the progress dialog with nothing to look up ends in the toast.
        screen.pendingItem = null;
        // With pendingItem cleared just above, showing the dialog finds nothing to look up.
        screen.showDialog(3);
        services.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
