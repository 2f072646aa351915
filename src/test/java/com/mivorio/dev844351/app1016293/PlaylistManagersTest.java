/*
 * Runs each test once for each of the six screens' manager IntentServices. The prefix is built
 * from the first 11 characters of the manager's simple name and gives every action, broadcast and
 * preferences name. run starts a fresh instance, sends one or more actions in turn, waits for the
 * expected number of broadcasts, destroys the instance and returns a summary string. The manager's
 * static playlist is set and read by reflection, since its accessors are not named the same in
 * every manager.
 */
package com.mivorio.dev844351.app1016293;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** LOAD, EXPAND and SAVE of the six screens' managers, started by intent as the screens do. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Shared by all managers, unlike prefix, which differs for each one.
     */
    private static final String EXTRA = "com.mivorio.dev844351.app1016293.PlaylistManager.extra.";
    private static final String FILE = "playlist.json";
    // Framework arrays stand in for a screen's four: every entry a plain track.
    private static final int TRACKS = android.R.array.phoneTypes;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // The "{0}" name puts the manager class into each test's name.
        return Arrays.asList(new Object[][] {
            { Audio578921_PlaylistManager.class }, { Audio578925_PlaylistManager.class }, { Audio578931_PlaylistManager.class },
            { Audio578947_PlaylistManager.class }, { Audio578955_PlaylistManager.class }, { Audio578975_PlaylistManager.class } });
    }

    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private Application app;

    public PlaylistManagersTest(Class<? extends IntentService> manager) {
        this.manager = manager;
        // For "Audio578921_PlaylistManager" the first 11 characters are "Audio578921".
        prefix = "com.mivorio.dev844351.app1016293." + manager.getSimpleName().substring(0, 11) + ".PlaylistManager.";
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" "))
            filter.addAction(prefix + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    // The manager's static playlist: setCurrentPlaylist (setLoadedPlaylist in 931) and its getter.
    private Playlist playlist(Playlist set) throws Exception {
        // With a playlist, calls every static method taking just a Playlist and returns it. With
        // null, returns the first static getter that has no parameters, or null if there is none.
        for (Method m : manager.getDeclaredMethods()) {
            if (!Modifier.isStatic(m.getModifiers())) continue;
            if (set != null && Arrays.equals(m.getParameterTypes(), new Class<?>[] { Playlist.class })) m.invoke(null, set);
            if (set == null && m.getReturnType() == Playlist.class && m.getParameterTypes().length == 0) return (Playlist) m.invoke(null);
        }
        return set;
    }

    /** Runs the actions (one instance takes them all) and returns "broadcast STATUS-extra" of the broadcasts it ends in, and the stored status. */
    private String run(String action, int broadcasts, Intent extras) throws Exception {
        heard.clear();
        // One instance per run, so nothing an instance holds carries into the next run once it is
        // destroyed.
        ServiceController<? extends IntentService> service = Robolectric.buildService(manager).create();
        int id = 0;
        // Start ids count up from 1, in the order of the actions.
        for (String each : action.split(" ")) // all to one instance, in turn
            service.withIntent(new Intent(prefix + "action." + each, null, app, manager).putExtras(extras)).startCommand(0, ++id);
        // Up to 500 rounds of 10 ms. If fewer broadcasts arrive, the run does not fail here; the
        // returned string shows what did come.
        for (int i = 0; i < 500 && heard.size() < broadcasts; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        service.destroy();
        return heard();
    }

    /** "broadcast STATUS-extra" of each broadcast heard, and the stored status. */
    private String heard() {
        StringBuilder result = new StringBuilder();
        for (Intent b : heard)
            result.append(b.getAction().substring(prefix.length() + 10)).append(' ').append(b.getStringExtra(EXTRA + "STATUS")).append(", ");
        // The preferences file is the prefix without its last dot. STATUS is null if no run has
        // stored one.
        return result + app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
    }

    /**
     * Names and values alternate. The value's type picks the putExtra overload, so the max age
     * arrives as a long; any other type is cast to String.
     */
    private static Intent extras(Object... pairs) {
        Intent intent = new Intent();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Long) intent.putExtra(EXTRA + pairs[i], (Long) pairs[i + 1]);
            else if (pairs[i + 1] instanceof Integer) intent.putExtra(EXTRA + pairs[i], (Integer) pairs[i + 1]);
            else if (pairs[i + 1] instanceof Boolean) intent.putExtra(EXTRA + pairs[i], (Boolean) pairs[i + 1]);
            else intent.putExtra(EXTRA + pairs[i], (String) pairs[i + 1]);
        }
        return intent;
    }

    private Intent load() {
        // 86400000 ms is one day.
        return extras("FILENAME", FILE, "MAX_AGE_MILLISECS", 86400000L);
    }

    @Test
    public void savesLoadsFreshRefusesStaleMissingAndBadFilesAndExpands() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Screen", "Name");
        builder.description = "D";
        builder.artwork = "art.png";
        builder.author = "Au";
        builder.copyright = "C";
        Playlist saved = builder.addTracks(new String[] { "a.mp3", "b.mp3" }, new String[2], new String[2], new String[2]).build();
        playlist(saved);
        assertEquals("PLAYLIST_SAVED null, SAVED", run("SAVE", 1, extras("FILENAME", FILE)));
        // An empty playlist replaces the saved one, so the load below can match only by reading
        // the file.
        playlist(Playlist.createEmpty());
        assertEquals("PLAYLIST_LOADED null, FRESH", run("LOAD", 1, load()));
        assertTrue(saved.isEqualTo(playlist(null)));

        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The file is two days old, past the one-day limit, so the load refuses it as STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        assertEquals("PLAYLIST_NOT_LOADED STALE, STALE", run("LOAD", 1, load()));
        // A max age of 0 loads the same two-day-old file, so 0 is not read as a limit of zero.
        assertEquals("PLAYLIST_LOADED null, FRESH", run("LOAD", 1, extras("FILENAME", FILE, "MAX_AGE_MILLISECS", 0L)));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A lone "{" cannot be parsed, which ends in ERROR_LOADING.
            out.write("{".getBytes("UTF-8"));
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING, ERROR_LOADING", run("LOAD", 1, load()));
        file.delete();
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND, NOT_FOUND", run("LOAD", 1, load()));

        // The screens hand over a template of the playlist's id and header; the tracks come from the arrays.
        playlist(saved);
        // SAVE_AFTER_EXPANDING makes the manager send two broadcasts, expanded then saved, and the
        // stored status ends as SAVED.
        assertEquals("PLAYLIST_EXPANDED null, PLAYLIST_SAVED null, SAVED", run("EXPAND", 2, extras("FILES_RES_ID", TRACKS,
                "TITLES_RES_ID", TRACKS, "DESCRIPTIONS_RES_ID", TRACKS, "TRACK_TYPES_RES_ID", TRACKS, "FILENAME", FILE, "SAVE_AFTER_EXPANDING", true)));
        Playlist expanded = playlist(null);
        assertEquals(app.getResources().getStringArray(TRACKS).length, expanded.size());
        assertEquals(Arrays.asList("Screen", "Name", "D", "art.png", "Au", "C"),
                Arrays.asList(expanded.id, expanded.name, expanded.description, expanded.artwork, expanded.author, expanded.copyright));
        assertEquals("PLAYLIST_LOADED null, FRESH", run("LOAD", 1, load()));
        assertTrue(expanded.isEqualTo(playlist(null)));

        // An empty file name fails the save with an ERROR broadcast and stores ERROR_SAVING.
        assertEquals("ERROR ERROR_SAVING, ERROR_SAVING", run("SAVE", 1, extras("FILENAME", "")));
    }

    @Test
    public void theAudioServiceTakesTheExpandedPlaylist() throws Exception {
        Playlist template = new Playlist.PlaylistBuilder("Screen", "Name").addTracks(new String[] { "a.mp3" }, new String[1], new String[1], new String[1]).build();
        playlist(template);
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // The service holds the template; after the expansion it must hold the manager's expanded
        // playlist object itself.
        audio.get().setPlaylist(template);
        // With no file to save to, the stored status stays EXPANDED.
        assertEquals("PLAYLIST_EXPANDED null, EXPANDED", run("EXPAND", 1, extras("FILES_RES_ID", TRACKS,
                "TITLES_RES_ID", TRACKS, "DESCRIPTIONS_RES_ID", TRACKS, "TRACK_TYPES_RES_ID", TRACKS, "FILENAME", "")));
        // Runs what the expansion posted to the main looper before the service's playlist is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist(null), audio.get().getPlaylist());
        audio.destroy();
    }

    @Test
    public void aCancelAsAnExpansionStartsEndsItOnce() throws Exception {
        playlist(new Playlist.PlaylistBuilder("Screen", "Name").addTracks(new String[] { "a.mp3" }, new String[1], new String[1], new String[1]).build());
        heard.clear();
        // Created but never started; onHandleIntent is called below on the test thread, so no
        // worker thread takes part.
        IntentService service = Robolectric.buildService(manager).create().get();
        Intent cancel = new Intent(prefix + "action.CANCEL", null, app, manager);
        // The cancel comes on the main thread while the worker reads the request.
        Intent expand = new Intent(prefix + "action.EXPAND", null, app, manager) {
            @Override
            public String getStringExtra(String name) {
                service.onStartCommand(cancel, 0, 2);
                return super.getStringExtra(name);
            }
        };
        // onHandleIntent is protected, so it is reached by reflection on the manager class.
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, expand);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR CANCELLED_EXPANDING, CANCELLED_EXPANDING", heard());
    }

    @Test
    public void aCancelStopsOnlyTheJobItWasSentFor() throws Exception {
        playlist(new Playlist.PlaylistBuilder("Screen", "Name").addTracks(new String[] { "a.mp3" }, new String[1], new String[1], new String[1]).build());
        assertEquals("PLAYLIST_SAVED null, SAVED", run("SAVE", 1, extras("FILENAME", FILE)));
        // A cancel sent before any job is running does not stop the load queued after it.
        assertEquals("PLAYLIST_LOADED null, FRESH", run("CANCEL LOAD", 1, load()));
    }
}
