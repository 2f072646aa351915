/*
 * Exercises the Audio578921 screen under Robolectric: its playlist rows, playback controls, saved
 * modes, track info, alarm setting, caching and sharing. Each test starts a local HttpServer that
 * serves a SHOUTcast status page at /7.html and a 5000-byte mp3 at /song.mp3. ShadowMediaPlayer is
 * made to report every source as 61 seconds long while recording it. ServicePump drives the app's
 * services and records their actions. Tests wait on it with await, then act through the rows'
 * context menus, the options menu and dialogs. tearDown undoes every static registration so that
 * the tests stay independent.
 */
package com.mivorio.dev844351.app1016293;

import static com.mivorio.dev844351.app1016293.ScreenHelpers.fromLauncher;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.saved;
import static com.mivorio.dev844351.app1016293.ScreenHelpers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// Tall enough for every row of the screen's playlist.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio578921Test {
    /**
     * Prefix of the playlist manager's action names, compared with what services.actions has
     * recorded.
     */
    private static final String PM = "com.mivorio.dev844351.app1016293.Audio578921.PlaylistManager.action.";
    private final ServicePump services = new ServicePump();
    /**
     * Actions of the ringtone broadcasts received, in order of arrival.
     */
    private final List<String> answers = new ArrayList<>();
    private final BroadcastReceiver ringtoneAnswers = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            answers.add(intent.getAction());
        }
    };
    /**
     * Counts requests for /7.html. It is bumped on the server's thread, hence atomic.
     */
    private final AtomicInteger statusAsked = new AtomicInteger();
    /**
     * Every source the player was asked about, in order; the last entry is the one played most
     * recently.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * Written by tests and read by the server thread, hence volatile. The default parses as 3
     * listeners, status 1, peak 12, max 100, 2 unique, bitrate 128 and the song "Artist - Song".
     */
    private volatile String statusPage = "<html><body>3,1,12,100,2,128,Artist - Song</body></html>";
    private HttpServer server;
    private ActivityController<Audio578921> controller;
    private Audio578921 screen;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusAsked.incrementAndGet();
            // Encoded as ISO-8859-1, the charset StreamInfoTask assumes when the Content-Type
            // names none.
            answer(exchange, "text/html", statusPage.getBytes("ISO-8859-1"));
        });
        server.createContext("/song.mp3", exchange -> answer(exchange, "audio/mpeg", new byte[5000]));
        server.start();
        // Reports 61000 ms with no preparation delay, so the controls show "1:01" as the total.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(61000, 0);
        });
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        // An intent filter must hold every category an intent carries, so the default category
        // lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(services.app).registerReceiver(ringtoneAnswers, filter);
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The exact length is sent, so clients see a Content-Length, which is 5000 for the mp3.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // The support LocalBroadcastManager and the cache registry outlive the test: all leave.
    @After
    public void tearDown() {
        if (controller != null) {
            // Only tests that opened a screen set controller. That screen is paused, stopped and
            // destroyed before the services stop.
            controller.pause().stop().destroy();
        }
        services.stop();
        server.stop(0);
        LocalBroadcastManager.getInstance(services.app).unregisterReceiver(ringtoneAnswers);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // Clears data source state, such as the descriptor transform set by the track info test.
        DataSource.reset();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Opens the screen from the launcher, and waits for its rows. */
    private void open(int rowCount) throws Exception {
        controller = Robolectric.buildActivity(Audio578921.class, fromLauncher(Audio578921.class, null)).setup();
        screen = controller.get();
        // getChildCount counts only laid-out rows, so this wait needs a screen tall enough for all
        // of them.
        services.await("rows", () -> rows().getChildCount() == rowCount);
    }

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int index) {
        // The holder is null for a row that is not laid out, so callers use visible rows only.
        return rows().findViewHolderForAdapterPosition(index).itemView;
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows().getChildCount(); i++) {
            // Children are in layout order, so the titles come from top to bottom.
            titles.add(text(rows().getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    private ContextMenu menu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Asks the row to fill the menu, so its items are the ones the screen offers for that row.
        row(index).createContextMenu(menu);
        return menu;
    }

    private void pick(int index, int group) {
        ContextMenu menu = menu(index);
        for (int i = 0; i < menu.size(); i++) {
            // Groups act as commands here: 6 opens track info, 3 sets an alarm, 4 shares, 12
            // downloads, 15 plays the download and 19 deletes it. The first item of the group is
            // selected.
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Reaching here means the row offered no such item, which fails the test.
        fail("no group " + group + " for row " + index);
    }

    private List<Integer> groups(int index) {
        List<Integer> groups = new ArrayList<>();
        ContextMenu menu = menu(index);
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** The text of a view in the dialog shown last; null without that view. */
    private static String shown(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view != null ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void theListShowsTheTracksOfTheArraysWithTheFeedExpanded() throws Exception {
        // The four entries become five rows. Entry 2 is of type feed and is replaced by its two
        // tracks, Tone E and Tone G, so entry 3 lands in row 4.
        open(5);
        String[] titles = screen.getResources().getStringArray(R.array.Audio578921_track_titles);
        assertEquals("feed", screen.getResources().getStringArray(R.array.Audio578921_track_types)[2]);
        assertEquals(Arrays.asList(titles[0], titles[1], "Tone E", "Tone G", titles[3]), rowTitles());
        assertEquals(screen.getResources().getStringArray(R.array.Audio578921_track_descriptions)[0],
                text(row(0), R.id.row_description));
        assertEquals(screen.getString(R.string.Audio578921_activity_title), screen.getTitle());
    }

    @Test
    public void theExpandedPlaylistIsSavedAndLoadedAgainAndRefreshExpandsIt() throws Exception {
        open(5);
        List<String> expanded = rowTitles();
        // Opening the screen expands the playlist and saves it.
        assertEquals(PlaylistStatus.SAVED, Audio578921_PlaylistManager.readStatus(screen));
        controller.pause().stop().destroy();
        // Runs what is pending after destroy, then clears the log so that only the second
        // opening's actions remain.
        services.run();
        services.actions.clear();

        open(5);
        services.run();
        assertEquals(expanded, rowTitles());
        // The second opening loads the saved list and saves it, without expanding the feed again.
        assertEquals(Arrays.asList(PM + "LOAD", PM + "SAVE"), services.actions);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh expands again and ends once more in the saved state, with the same rows.
        services.await("expanded again", () -> services.actions.contains(PM + "EXPAND")
                && Audio578921_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        assertEquals(expanded, rowTitles());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() throws Exception {
        open(5);
        row(1).performClick();
        View pause = screen.findViewById(R.id.pause);
        // Playback shows the pause button in place of play, names the track in the controls and
        // marks the row.
        services.await("playing", () -> pause.getVisibility() == View.VISIBLE);
        assertEquals("Tone C", text(screen.findViewById(R.id.music_controls), R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        // This idles 2500 ms of main-looper time: 2500 / 1000 = 2 seconds, shown as "0:02". The
        // total of 61000 ms gives "1:01".
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        TextView elapsed = (TextView) screen.findViewById(R.id.time_current);
        assertEquals("0:02", elapsed.getText().toString());
        assertEquals("1:01", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());

        pause.performClick();
        services.run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the elapsed time blinks: hidden after 500 ms and shown again after another
        // 500 ms.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
    }

    @Test
    public void aRecreatedScreenLeavesTheStoppedPlayerAndGoesOnWithItsLookup() throws Exception {
        // The playlist loads again after the restored lookup starts.
        controller = ScreenHelpers.recreatedWhileLookingUp(Audio578921.class, 1, services);
        screen = controller.get();
        // pendingItem is null once the restored lookup has ended; only then is the player checked
        // to be stopped.
        services.await("rows and the lookup's end", () -> ScreenHelpers.count(rows()) == 5 && screen.pendingItem == null);
        services.run();
        assertTrue(services.audio.get().isStopped());
    }

    // Short enough that the list scrolls.
    @Test
    @Config(qualifiers = "w360dp-h400dp")
    public void goToCurrentTrackScrollsToThePlayingRowOrSaysNoneIsPlaying() throws Exception {
        // Built here rather than through open, since fewer than five rows may be laid out on this
        // short screen. ScreenHelpers.count is awaited instead.
        controller = Robolectric.buildActivity(Audio578921.class, fromLauncher(Audio578921.class, null)).setup();
        screen = controller.get();
        services.await("rows", () -> ScreenHelpers.count(rows()) == 5);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With nothing playing, the menu item only shows the no_current_track toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        row(1).performClick();
        services.await("playing", () -> services.audio.get().isPlaying());
        LinearLayoutManager layout = (LinearLayoutManager) rows().getLayoutManager();
        // Scrolls to the last row so that row 1 leaves the top; the next menu click must bring it
        // back as the first visible row.
        rows().scrollToPosition(4);
        services.await("scrolled away", () -> layout.findFirstVisibleItemPosition() > 1);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        services.await("at the playing row", () -> layout.findFirstVisibleItemPosition() == 1);
    }

    @Test
    public void shuffleAndRepeatAreRemembered() throws Exception {
        open(5);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // Shuffle toggles from its indicator and shows a toast. Repeat all is stored in the
        // AudioActivity preferences under its enum name.
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.mivorio.dev844351.app1016293.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        controller.pause().stop().destroy();

        open(5);
        android.view.Menu options = shadowOf(screen).getOptionsMenu();
        // Called by hand so that the menu's checks reflect the restored modes.
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        row(0).performClick();
        services.await("playing", () -> services.audio.get().isPlaying());
        // Playing hands both remembered modes to the service.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.audio.get().getRepeatMode());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, services.audio.get().getPlaybackOrder());
    }

    // Robolectric prepares a dialog only when it builds it (Android does on every show), so the
    // stream, whose popup is not built afresh, comes first.
    @Test
    public void trackInfoShowsAStreamsStatusAndAnAssetsTags() throws Exception {
        // Saves a playlist of two rows: a stream at url("/;"), whose status comes from /7.html on
        // the same server, then a packaged asset.
        saved(Audio578921.class, "stream file", url("/;"), "audio/tone_a.wav");
        open(2);
        pick(0, 6);
        // The dialog title joins the URI and the song with a blank line. The status text uses the
        // current and unique listener counts, 3 and 2 from the default page.
        services.await("stream status", () -> (url("/;") + "\n\nArtist - Song").equals(shown(R.id.title_text)));
        assertTrue(shown(R.id.shoutcast_text), shown(R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));

        ShadowDialog.getLatestDialog().dismiss();
        // An asset's descriptor is known by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (android.content.res.AssetFileDescriptor asset = screen.getAssets().openFd("audio/tone_a.wav")) {
            DataSource tone = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            ShadowMediaMetadataRetriever.addMetadata(tone, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
            ShadowMediaMetadataRetriever.addMetadata(tone, android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }
        pick(1, 6);
        services.await("tags", () -> "Mivorio".equals(shown(R.id.artist_text)));
        assertEquals("2024", shown(R.id.year_text));
        // There is no album tag and no stream status, so both views are hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void failedLookupsEndInTheFailureToastOrWithoutStreamStatus() throws Exception {
        // A body with no commas splits into one value, so the stream lookup ends with code -3.
        statusPage = "<html><body><h1>Welcome</h1></body></html>";
        saved(Audio578921.class, "file stream", "audio/missing.wav", url("/;"));
        open(2);
        pick(0, 6);
        // Row 0's lookup of audio/missing.wav fails and shows the toast rather than a dialog.
        services.await("toast", () -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));

        // Asked twice: both times the dialog shows the URI alone, with the status view hidden.
        for (int i = 0; i < 2; i++) {
            pick(1, 6);
            services.await("title only", () -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
            assertEquals(url("/;"), shown(R.id.title_text));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
            ShadowDialog.getLatestDialog().dismiss();
        }
        // A stream whose server gave no status page is not asked again.
        assertEquals(1, statusAsked.get());
    }

    /** Android's media store, which Robolectric lacks: keeps the rows put in, answers their type. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows in insertion order; a row's id is its 1-based place in this list.
         */
        final List<ContentValues> entries = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            entries.add(values);
            // The first insert gets id 1, which the alarm test expects in the default alarm URI.
            return ContentUris.withAppendedId(uri, entries.size());
        }

        @Override
        public String getType(Uri uri) {
            // Maps the id back to its row and answers with the MIME type stored there.
            return entries.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aTrackBecomesTheAlarmAfterThePermissionSteps() throws Exception {
        // Registered under the media authority, so the app's media store inserts land in this
        // provider.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(5);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access is refused at first, so the flow must send the user to the system
        // settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Row 2 is Tone E. Group 3 asks to make it the alarm, and the dialog's positive button
        // confirms.
        pick(2, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        services.run();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Access is granted and the settings screen returns, after which the storage permission is
        // requested.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(services.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Request code 3 with result 0, which is PERMISSION_GRANTED, lets the copy go ahead.
        screen.onRequestPermissionsResult(3, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{0});
        services.await("set", () -> answers.contains(SetRingtoneService.BROADCAST_RINGTONE_SET));

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone_e.wav");
        // The copy in the alarms directory has the packaged asset's byte count. Its path is the
        // media row's data, and the default alarm points at that row's id 1.
        assertEquals(new File("src/main/assets/audio/tone_e.wav").length(), copy.length());
        assertEquals(copy.getAbsolutePath(), media.entries.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), 1),
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aDownloadLandsInTheCacheAndIsDeleted() throws Exception {
        saved(Audio578921.class, "file file", "audio/tone_a.wav", url("/song.mp3"));
        open(2);
        // Download (group 12) is offered only once the cache is bound, and not for the packaged
        // asset in row 0.
        services.await("cache bound", () -> groups(1).contains(12));
        assertFalse(groups(0).contains(12));
        pick(1, 12);
        services.await("downloaded", () -> row(1).findViewById(R.id.row_cache).getVisibility() == View.VISIBLE
                && services.cache.get().getCacheItem(url("/song.mp3")).cached);
        File file = new File(services.cache.get().getFilePath(url("/song.mp3")));
        assertEquals(5000, file.length());
        // A cached row offers play-from-download (15) and delete (19).
        assertTrue(groups(1).containsAll(Arrays.asList(15, 19)));

        // Played from the download, not streamed again.
        pick(1, 15);
        services.await("playing", () -> services.audio.get().isPlaying());
        // The rows are synced with the cache when the screen comes back.
        controller.pause().stop().start().resume();
        services.await("marked playing", () -> services.cache.get().getCacheItem(url("/song.mp3")).state == CacheItem.CacheState.PLAYING);
        // The last source handed to the player is the local file, not the URL.
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), played.get(played.size() - 1));

        pick(1, 19);
        // Deleting removes the file, hides the cache mark and offers the download again.
        services.await("deleted", () -> !file.exists() && row(1).findViewById(R.id.row_cache).getVisibility() == View.INVISIBLE);
        assertTrue(groups(1).contains(12));
    }

    @Test
    public void sharingTellsWhatIsListenedTo() throws Exception {
        open(5);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // With no track chosen, the text names only the app.
        assertEquals("Listening to Mivorio Audio", share.getStringExtra(Intent.EXTRA_TEXT));
        pick(2, 4);
        // Sharing a row adds its title and, in brackets, its artist, album and year.
        assertEquals("Listening to Tone E (Mivorio, More test tones, 2024)",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
