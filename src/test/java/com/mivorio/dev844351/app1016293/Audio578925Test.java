package com.mivorio.dev844351.app1016293;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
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

import java.time.Duration;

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
        shadowOf(list).performItemClick(1);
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
        Playlist saved = new Playlist.PlaylistBuilder(Audio578925.class.getName(), "Saved").addTracks(
                new String[] {"audio/tone_g.wav"}, new String[] {"Saved G"}, new String[] {""}, new String[] {""}).build();
        new Playlist.PlaylistStorage(saved).save(services.app, "Audio578925_playlist.json");
        open(new Intent(services.app, Audio578925.class));
        services.await("the saved playlist", () -> count() == 1);
        assertEquals("Saved G", titles());

        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        services.await("the expanded feed", () -> count() == 4);
        shadowOf(screen.get()).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsThroughItsHelpers() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open(new Intent(services.app, Audio578925.class));
        services.await("the expanded feed", () -> count() == 4);
        RoboMenuItem trackInfo = new RoboMenuItem(1);
        trackInfo.setGroupId(6);
        screen.get().onContextItemSelected(trackInfo);
        services.await("dialog 2", () -> screen.get().showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone A, Mivorio, 2024", text(dialog.findViewById(R.id.title_text)) + ", "
                + text(dialog.findViewById(R.id.artist_text)) + ", " + text(dialog.findViewById(R.id.year_text)));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }
}
