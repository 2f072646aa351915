/*
 * Tests AudioService through start commands, with ShadowMediaPlayer media registered for each
 * path. a.mp3 lasts 1000 ms and b.mp3 2000 ms, both with 50 ms of preparation, and bad.mp3 fails
 * when it is set as the data source. Every broadcast is stored in heard as a short string, so a
 * test can check the full order of states, texts, positions and errors. Time moves only when a
 * test idles the main looper for a given span, and that is how tracks end and the repeat mode
 * picks what plays next.
 */
package com.mivorio.dev844351.app1016293;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev844351.app1016293.";
    /**
     * The prefix of Audio578921's manager. It names the load intent and the not-loaded broadcast.
     */
    private static final String PM = P + "Audio578921.PlaylistManager.";
    // States by name, then "error", "position N" and "text T" as the broadcasts come.
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any other matched action is the now-playing text broadcast.
            if (action.endsWith("STATE_CHANGED")) heard.add(intent.getStringExtra(P + "extra.STATE"));
            else if (action.endsWith("ERROR")) heard.add("error " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            else if (action.endsWith("POSITION_CHANGED")) heard.add("position " + intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
            else heard.add("text " + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        }
    };
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo takes a duration and a preparation delay, so a track stays Preparing until the
        // looper passes 50 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/a.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 50));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/b.mp3"), new ShadowMediaPlayer.MediaInfo(2000, 50));
        ShadowMediaPlayer.addException(DataSource.toDataSource("/music/bad.mp3"), new IOException("bad"));
        IntentFilter filter = new IntentFilter();
        for (String action : "STATE_CHANGED ERROR POSITION_CHANGED NOW_PLAYING_TEXT_CHANGED".split(" "))
            filter.addAction(P + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // Titles come from the paths, so this list plays "A" then "B".
        playlist = playlist("Screen", "/music/a.mp3", "/music/b.mp3");
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static Playlist playlist(String id, String... files) {
        String[] titles = new String[files.length];
        // Index 7 skips "/music/" and the end cuts ".mp3", so "/music/a.mp3" becomes "A".
        for (int i = 0; i < files.length; i++) titles[i] = files[i].substring(7, files[i].length() - 4).toUpperCase();
        // The titles array is passed twice, and the last array is left all null.
        return new Playlist.PlaylistBuilder(id, "Tracks").addTracks(files, titles, titles, new String[files.length]).build();
    }

    private void command(Intent intent) {
        // idle(0) runs what is already due on the main looper without moving the clock.
        controller.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    private void play(int index) {
        command(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", index));
    }

    private void idle(long millis) {
        // Advances the main looper's clock, running the player callbacks that fall due within the
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        // Binding returns a ServiceBinder whose reference leads back to this very service.
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent(P + "audio.action.START"))).serviceReference.get());
        play(-1); // the play button with no current track: the first
        // 300 ms minus 50 ms of preparation leaves A about 250 ms in, which is why the position
        // below is at least 200.
        idle(300);
        assertEquals("A", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        command(new Intent(service.getPauseAction()));
        int position = service.getCurrentPosition();
        assertTrue(position >= 200);
        idle(500);
        play(0); // resumes where it paused
        // The clock moved 500 ms while paused, yet the position did not change.
        assertEquals(position, service.getCurrentPosition());
        service.seekTo(100);
        idle(0);
        command(new Intent(service.getStopAction()));
        // The full sequence of one track's life, including the text sent once preparation starts
        // and the seek's position.
        assertEquals(Arrays.asList("Preparing", "text A", "Playing", "Paused", "Playing", "position 100", "Stopped"), heard);
        // Stop leaves the position at -1 and writes Stopped into the playlist as well as the
        // service.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);

        // With auto resume off, playing the paused track again restarts it, so the state drops
        // back to Preparing.
        service.setAutoResume(false);
        play(1);
        command(new Intent(service.getPauseAction()));
        play(1); // not resumed: starts over
        assertEquals(AudioService.PlayerState.Preparing, service.getState());
    }

    @Test
    public void movesOnAtTheEndOfATrackByTheRepeatMode() {
        play(0);
        // 1200 ms is past A's 50 ms of preparation plus its 1000 ms, so B is preparing or playing.
        idle(1200); // A (1 s) ends, B plays
        assertEquals("B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        // B started near 1050 ms and needs about 2050 ms, so it has ended by 3200. B is the last
        // track, so the default repeat mode stops.
        idle(2000); // B was the last: OFF stops
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        // 2200 ms is past B's preparation plus its length, so under ONE_TRACK B starts again.
        idle(2200);
        assertEquals("B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Switching to ALL_TRACKS while B plays means its end wraps round to A.
        idle(2200);
        assertEquals("A", service.getCurrentItem().title);
        command(new Intent(service.getPreviousAction())); // before the first: the last under ALL_TRACKS
        assertEquals("B", service.getCurrentItem().title);
        command(new Intent(service.getNextAction()));
        // 100 ms covers A's 50 ms of preparation, so it is playing.
        idle(100);
        assertEquals("A", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playOfAnotherPlaylistWaitsForItsManagerAndFailuresEndInError() {
        // No playlist is held, so the play request below has to wait for the manager.
        service.setPlaylist(null);
        Intent load = new Intent(PM + "action.LOAD", null, app, Audio578921_PlaylistManager.class);
        // The request names the playlist id, the title to show, the manager prefix and a
        // PendingIntent that starts the manager's LOAD.
        Intent autoplay = new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "Screen").putExtra(P + "extra.TITLE", "B")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", PM)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        command(autoplay);
        // The service fires the pending intent, which shows up as the started LOAD.
        assertEquals(PM + "action.LOAD", shadowOf(app).getNextStartedService().getAction());
        // Until the playlist arrives, the title from the extras is shown while the service is
        // Preparing.
        assertEquals(Arrays.asList("Preparing", "text B"), heard);
        AudioService.onPlaylistExpanded(new Playlist.PlaylistBuilder("Screen", "Tracks").build()); // the empty template
        idle(0);
        // An expansion with no tracks leaves the service without a playlist.
        assertEquals(null, service.getPlaylist());
        AudioService.onPlaylistLoaded(playlist); // as the manager calls it, once loaded
        idle(100);
        assertSame(playlist, service.getPlaylist());
        // Index 1 from the request picks B once the playlist arrives.
        assertEquals("B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // A fresh copy of the playing playlist is taken; the track playing stays current.
        Playlist fresh = playlist("Screen", "/music/b.mp3", "/music/a.mp3");
        AudioService.onPlaylistLoaded(fresh);
        idle(0);
        assertSame(fresh, service.getPlaylist());
        // B moved from index 1 to 0 in the fresh copy, and the current index followed it.
        assertEquals(0, fresh.getCurrentIndex());

        heard.clear();
        // The same intent is sent again, now naming Other, so it waits on a load the broadcast
        // below answers with NOT_FOUND.
        command(autoplay.putExtra(P + "extra.PLAYLIST_ID", "Other"));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PM + "broadcast.PLAYLIST_NOT_LOADED")
                .putExtra(P + "PlaylistManager.extra.STATUS", "NOT_FOUND"));
        idle(0);
        // A failed load stops and reports an error built from the title in the request.
        assertEquals(Arrays.asList("Preparing", "text B", "Stopped", "error Unable to play B"), heard);

        heard.clear();
        service.setPlaylist(playlist("Bad", "/music/bad.mp3"));
        play(0);
        // The data source throws, so the service goes straight from Preparing to Stopped and
        // reports the error with the track's title.
        assertEquals(Arrays.asList("Preparing", "text BAD", "Stopped", "error Unable to play BAD"), heard);
    }
}
