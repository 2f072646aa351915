/*
 * Shows a playlist in a list and plays it through AudioService. A fixed playlist is built from the
 * screen's resource arrays in onCreate; an expandable one comes from the screen's manager service,
 * whose broadcasts reach PlaylistManagerReceiver and then adoptPlaylist. onStart binds
 * AudioService and registers both receivers. Once the connection and a playlist both exist, they
 * are reconciled so the service and the rows share one instance, and a pending auto-play track
 * starts. Buttons and menus send intents to the service, and shuffle and repeat choices live in
 * shared preferences. Track info runs through dialog 3, which starts a lookup task, and dialog 2,
 * which the subclass fills through fillTrackInfo.
 */
package com.mivorio.dev844351.app1016293;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * A playlist screen on the model of Audio578921, for the screens whose activity is written anew:
 * the screen's playlist in a list, played through AudioService with the music controls, shuffle
 * and repeat, an expandable playlist loaded, expanded and saved by the screen's PlaylistManager,
 * and the row menu with track info (dialog 3 while the lookup runs, then dialog 2) and share.
 * <p>
 * A screen passes its resources to the constructor and implements the hooks: four reach its
 * manager's statics, four create its track-info helpers ($16 to $19), and three reach the
 * track-info fields that those helpers fill. The screen saves and restores those fields itself
 * (onSaveInstanceState, onCreate).
 */
public abstract class PlaylistScreenActivity extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the activity-managed showDialog mechanism, so these dialogs are recreated after a
     * configuration change and onPrepareDialog runs again on each show.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    /**
     * Prefix of AudioService's actions and broadcasts; "audio.action.START" or
     * "broadcast.STATE_CHANGED" are appended to it, so it must end with a dot.
     */
    private static final String ACTION = "com.mivorio.dev844351.app1016293.";
    /**
     * Prefix of the extras exchanged with AudioService, such as PLAYER_TYPE, TRACK_INDEX, STATE
     * and SEEK_POSITION.
     */
    private static final String EXTRA = "com.mivorio.dev844351.app1016293.extra.";
    /**
     * Prefix of the extras the manager reads (FILENAME, MAX_AGE_MILLISECS, the four resource ids)
     * and of the STATUS extra in its ERROR broadcast.
     */
    private static final String MANAGER_EXTRA = "com.mivorio.dev844351.app1016293.PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 milliseconds; requestPlaylistLoad passes it as the oldest saved playlist
     * the manager may load.
     */
    private static final long MAX_PLAYLIST_AGE = 86400000L;
    /**
     * Shared by all instances; isParentReachable asks it about the parent screen.
     */
    private static final MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();

    /**
     * Set once by the subclass constructor; every playlist build, manager request and title reads
     * them.
     */
    private final int titleRes;
    private final int filesRes;
    private final int titlesRes;
    private final int descriptionsRes;
    private final int typesRes;
    private final String storageName;
    private final String playlistFile;
    /**
     * The service class that the LOAD, EXPAND and SAVE intents are addressed to.
     */
    private final Class<? extends Service> managerClass;

    /**
     * Filled from ResourceHelper in onCreate; in this class only share reads it, to name the app.
     */
    private int accentColor = -1;
    /**
     * Tints for the controls and indicators; applyColors replaces both before anything is drawn
     * from them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested marks a bind in flight,
     * so onStart never binds twice and onStop unbinds even before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Null until onServiceConnected and again after onDestroy; each use checks it directly or
     * through isPlayingPlaylist.
     */
    private AudioService audioService;
    /**
     * The rows' playlist. It stays null until it is built in onCreate or adopted from the manager,
     * and it is swapped for the service's instance when the two match.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Both are set together in onCreate. playlistExpandable means the manager supplies the
     * playlist; refreshNeeded keeps the refresh menu item.
     */
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    /**
     * Null before the menu exists or when it has no refresh item; showRefresh then only sets
     * progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner asked for while refreshMenuItem was null. onCreateOptionsMenu starts it later, and
     * it survives recreation through the saved state.
     */
    private boolean progressPending;
    /**
     * The track the launching intent asks for ("AutoPlayTrack", as AudioService's screen intent
     * puts it), or -1; played once both the playlist and the service are there.
     */
    private int autoPlayTrack = -1;
    /**
     * The views are looked up lazily; onStop clears seekBar and titleView, so updateControls and
     * setTrackTitle find them again on the next start.
     */
    private SeekBar seekBar;
    private TextView elapsedView;
    private TextView totalView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last title shown; it is saved in the instance state and put back into the title view on
     * recreation.
     */
    private String statusText;
    private Toast toast;
    /**
     * Flipped on each blinker tick, so the elapsed time flashes while this playlist is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Posts the track-info helpers so they run after dialog 3 has been shown.
     */
    private final Handler handler = new Handler();
    /**
     * Dialog 2's content. onPrepareDialog hands it to the subclass, and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of dialog 2's text, which fillTrackInfo restores after layout; this and the
     * next two fields are package-visible.
     */
    int trackInfoScrollY;
    /**
     * The item being looked up. The context menu sets it before dialog 3 shows, and cancel, an
     * unopenable asset or onDestroy clear it.
     */
    AudioItem pendingItem;
    /**
     * The running lookup; it is cancelled with interruption when dialog 3 is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the null check below allows for get()
            // giving nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (audioService != null && playlist != null) {
                // The service keeps the instance it plays, so that the rows and the player share
                // one current track; a service with nothing to play gets this screen's playlist.
                Playlist playerPlaylist = audioService.getPlaylist();
                // A service with no playlist takes ours. A service playing a matching one makes us
                // adopt its instance, so the rows follow the player's index. A service on a
                // different playlist is left alone, and the controls then show that nothing plays.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                } else if (playlist.matches(playerPlaylist)) {
                    playlist = playerPlaylist;
                    refreshPlaylist();
                }
                // Service and playlist now both exist, so the launching intent's track can start.
                autoPlay();
            }
            // Runs even without a playlist, so the controls at least show the idle state.
            updateControls();
            // A service already paused on this playlist sends no Paused broadcast, so the blink
            // starts here.
            if (isPlayingPlaylist() && audioService.isPaused()) {
                blinker.start();
            }
            // The icons reread the stored modes, which other screens sharing the preferences may
            // have changed.
            updateShuffleIcon(getPlaybackOrder());
            updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each tick toggles the elapsed-time label; a pause starts it, and showTimeLabel and onStop
     * stop it.
     */
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (elapsedView != null) {
                elapsedView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every second while the service plays and stops once isPlaying is false.
     * updateControls removes a pending run before posting, so only one chain runs.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                showPosition(audioService.getCurrentPosition());
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only drags by the user seek, and only on this playlist. Progress set by showPosition
            // has fromUser false, so it never loops back into seekTo.
            if (fromUser && isPlayingPlaylist()) {
                // The bar's max is getDuration, so progress is already in the service's unit; the
                // label updates at once instead of waiting for POSITION_CHANGED.
                audioService.seekTo(progress);
                setElapsedTime(TimeFormat.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
    };

    /**
     * @param titleRes        the screen's title (R.string.AudioNNNNNN_activity_title)
     * @param filesRes        R.array.AudioNNNNNN_track_files, and the titles, descriptions and
     *                        types arrays after it
     * @param storageName     the asset folder of a playlist built from the arrays
     *                        ("AudioNNNNNN/playlist_N")
     * @param playlistFile    the manager's file for the expanded playlist
     *                        ("AudioNNNNNN_playlist.json")
     * @param managerClass    the screen's AudioNNNNNN_PlaylistManager
     */
    protected PlaylistScreenActivity(int titleRes, int filesRes, int titlesRes, int descriptionsRes, int typesRes,
                                     String storageName, String playlistFile, Class<? extends Service> managerClass) {
        // Only stored here, because the activity has no context yet; resources are read from
        // onCreate on.
        this.titleRes = titleRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.typesRes = typesRes;
        this.storageName = storageName;
        this.playlistFile = playlistFile;
        this.managerClass = managerClass;
    }

    // The screen's manager (its statics, under the names it has).

    /** The manager's getActionPrefix(): its actions and broadcasts start with it. */
    protected abstract String getManagerPrefix();

    /** The status the manager stored last. */
    protected abstract PlaylistStatus getManagerStatus();

    /** The manager's current playlist: what it expands or saves next. */
    protected abstract void setManagerPlaylist(Playlist playlist);

    /** The playlist the manager loaded or expanded last. */
    protected abstract Playlist getManagerPlaylist();

    // The screen's track-info helpers and fields.

    /** $16: shows a live stream's status once StreamInfoTask has it. */
    protected abstract StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item);

    /** $17: shows the tags that AssetInfoTask or LocalInfoTask read. */
    protected abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

    /** $18: shows the item's own title and description, without a lookup. */
    protected abstract Runnable createBasicInfoRunnable(AudioItem item);

    /** $19: ends the lookup with the failure toast. */
    protected abstract Runnable createFailureRunnable();

    /**
     * The stream whose status page could not be read ($16 keeps it); its status is not asked for
     * again, and dialog 2 shows the item alone.
     */
    protected abstract String getFailedStreamUrl();

    /**
     * Dialog 2 is about to show: the screen fills it with its track-info fields through
     * fillTrackInfo.
     */
    protected abstract void onPrepareTrackInfo(View view);

    /** Dialog 2 was closed (OK or back). */
    protected abstract void onTrackInfoClosed();

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleRes);
    }

    /**
     * The row layout; every screen's rows have the ids PlaylistAdapter binds.
     */
    protected int getRowLayout() {
        return R.layout.audio_list_row_audio578921;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(titleRes);
        // The controls are inflated into the stub, and NO_ID lets the inflated root keep its own
        // layout's id. A stub that is missing from the layout is skipped.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            stub.inflate();
        }
        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        // Buttons the layout lacks are skipped; all of them report to onClick.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            View button = findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // With a fixed size, notifyRows redraws rows without a relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        accentColor = ResourceHelper.getAccentColor(this);

        // Brings back what onSaveInstanceState stored: the item under lookup, dialog 2's scroll
        // offset, the title and a pending spinner.
        if (savedInstanceState != null) {
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The intent is the same after recreation, so the track is read again; autoPlay still
            // skips it while the service is busy on this playlist or playing another.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Playlist decides from the types and files arrays whether the manager must expand them;
        // otherwise the playlist is built here.
        playlistExpandable = Playlist.isExpandable(this, typesRes, filesRes);
        refreshNeeded = playlistExpandable;
        if (playlistExpandable) {
            // A manager still busy with this screen's playlist (the screen was recreated) will
            // broadcast it; otherwise the saved one is loaded, or expanded when it is missing or
            // more than a day old.
            PlaylistStatus status = getManagerStatus();
            // Both a manager playlist and a LOADING or EXPANDING status are needed to wait for the
            // broadcast; any other state asks for a load.
            if (getManagerPlaylist() != null && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)) {
                showRefresh();
            } else {
                requestPlaylistLoad(MAX_PLAYLIST_AGE);
            }
        } else {
            // A fixed playlist: one build from the four arrays with the stored modes, shown at
            // once.
            Playlist.PlaylistBuilder builder = newPlaylistBuilder()
                    .addTracks(this, filesRes, titlesRes, descriptionsRes, typesRes);
            playlist = builder.build();
            refreshPlaylist();
        }

        // Volume keys on this screen change the music stream even when nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 because no toolbar swatch is known yet; onToolbarSwatchReady calls again with its
        // title colour.
        applyColors(-1);
    }

    /**
     * Every playlist of this screen, built here or expanded by the manager, starts from these
     * settings; the modes come from the shared preferences.
     */
    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageName = storageName;
        builder.autoMode = Playlist.AutoMode.AUTOMATIC;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = getRepeatMode();
        // AudioService's screen intent opens the activity that its playlist's id names.
        builder.id = getClass().getName();
        return builder;
    }

    /**
     * -1 takes the title colour of the toolbar theme. The controls and labels take it; the shuffle
     * and repeat indicators take the theme's subtitle colour while off.
     */
    private void applyColors(int color) {
        // 0 when the theme has no toolbar_theme. primaryColor then keeps its last value and
        // secondaryColor equals it, so an off indicator looks like an on one.
        int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (color != -1) {
            primaryColor = color;
        } else if (theme != 0) {
            // With -1 and a toolbar theme, the theme's title colour is used; an explicit colour
            // from the swatch wins over the theme.
            primaryColor = ThemeUtils.getTitleColor(ThemeUtils.resolveTheme(this, theme));
        }
        secondaryColor = theme != 0 ? ThemeUtils.getSubtitleColor(ThemeUtils.resolveTheme(this, theme), primaryColor) : primaryColor;
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ImageView view = (ImageView) findViewById(id);
            if (view != null) {
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            TextView view = (TextView) findViewById(id);
            if (view != null) {
                view.setTextColor(primaryColor);
            }
        }
        // The indicators are redrawn because their tint depends on the two colours just set.
        updateShuffleIcon(getPlaybackOrder());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch: the controls keep their background, but the title colour is still
        // applied.
        if (swatchColor != -1) {
            View controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyColors(titleColor);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A bind is asked for once per start. BIND_AUTO_CREATE creates the service if needed, and
        // PLAYER_TYPE is 0 in every intent this screen sends.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(ACTION + "audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are local and live from start to stop, so broadcasts sent while stopped
        // are missed; updateControls and onRestart catch up afterwards.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
                filter.addAction(ACTION + "broadcast." + action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
                // The manager's broadcasts carry the subclass's prefix, so each screen hears only
                // its own manager.
                filter.addAction(getManagerPrefix() + "broadcast." + action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Brings the controls up to date after a stop; before the connection arrives, they show
        // the idle state.
        updateControls();
    }

    /**
     * Back from stopped: a playlist expanded meanwhile is expanded again, one saved is loaded.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // The receivers were off while stopped, so a finished expansion (EXPANDED) was missed and
        // is asked for again. A completed save from onStop (SAVED) is reloaded from the file under
        // the one-day limit.
        if (playlistExpandable) {
            PlaylistStatus status = getManagerStatus();
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(MAX_PLAYLIST_AGE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so the list comes back at the first fully visible row.
        saveListPosition();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            PlaylistStatus status = getManagerStatus();
            // A save during an expansion would replace the manager's current playlist through
            // setManagerPlaylist, and a save already running is not started again.
            if (status != PlaylistStatus.SAVING && status != PlaylistStatus.EXPANDING) {
                savePlaylist();
            }
        }
        // Unbinds whenever a bind was asked for, even if onServiceConnected never came, and resets
        // both flags so the next onStart binds anew.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blink stops, and the views are forgotten so updateControls and setTrackTitle look
        // them up again.
        blinker.stop();
        titleView = null;
        seekBar = null;
        // hideRefresh also clears progressPending, so the spinner does not come back after a
        // recreation.
        hideRefresh();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled with interruption and forgotten, together with its item.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // Later callbacks see null here; every use checks for it.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a lookup is pending, so a restored dialog 3 can run it again.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Once dialog 2 exists, its live scroll offset replaces the stored one.
        if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
            }
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putString("StatusText", statusText);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
    }

    private void requestPlaylistLoad(long maxAge) {
        // The manager answers PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file is older than
        // maxAge milliseconds or cannot be used; the receiver turns the latter into an expansion.
        Intent intent = new Intent(getManagerPrefix() + "action.LOAD", null, this, managerClass);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", playlistFile);
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager expands an empty playlist with this screen's id and modes, from the arrays it is
     * given, and saves the result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(getManagerPrefix() + "action.EXPAND", null, getApplicationContext(), managerClass);
        // Set before the intent, so the manager expands an empty playlist built with this screen's
        // id and modes, not whatever it held before.
        setManagerPlaylist(newPlaylistBuilder().build());
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", filesRes);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", titlesRes);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", descriptionsRes);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", typesRes);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", playlistFile);
        // The manager saves after expanding, so later starts load the file instead of expanding.
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR whose status ends in _EXPANDING.
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    private void savePlaylist() {
        // Nothing is saved before a playlist exists.
        if (playlist != null) {
            Intent intent = new Intent(getManagerPrefix() + "action.SAVE", null, this, managerClass);
            intent.putExtra(MANAGER_EXTRA + "FILENAME", playlistFile);
            // Set before the service starts, because SAVE writes the manager's current playlist to
            // playlistFile.
            setManagerPlaylist(playlist);
            startService(intent);
        }
    }

    /**
     * A playlist from the manager takes the stored modes. When the service plays this playlist
     * (or nothing), it gets the new one, on the track it is playing.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        // The stored modes override what the file or the expansion carried, so a choice made
        // during loading is kept.
        newPlaylist.repeatMode = getRepeatMode();
        newPlaylist.playbackOrder = getPlaybackOrder();
        playlist = newPlaylist;
        if (audioService != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            // The service is taken over only when it has no playlist or a matching one; another
            // screen's playlist keeps playing untouched.
            if (playerPlaylist == null || playerPlaylist.matches(playlist)) {
                AudioItem current = audioService.getCurrentItem();
                if (playerPlaylist != null && current != null) {
                    // The playing item is searched first as an item, then by its uri; -1 results
                    // when neither finds it.
                    int index = playlist.indexOf(current);
                    playlist.setCurrentIndex(index != -1 ? index : playlist.indexOfUri(current.uri));
                    // The new instance takes the player's state along with its index, so the two
                    // stay in step.
                    playlist.playerState = audioService.getState();
                }
                audioService.setPlaylist(playlist);
            }
        }
        refreshPlaylist();
        updateShuffleIcon(getPlaybackOrder());
        updateRepeatIcon(getRepeatMode());
        updateControls();
        // As in onServiceConnected, a service already paused on this playlist gets the blink here,
        // since no Paused broadcast follows.
        if (isPlayingPlaylist() && audioService.isPaused()) {
            blinker.start();
        }
    }

    private void refreshPlaylist() {
        // The adapter is made once and then handed each new playlist, keeping its listeners and
        // row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, getRowLayout()));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        // Each new playlist scrolls back to the saved row and may start the pending auto-play
        // track.
        restoreListPosition();
        autoPlay();
    }

    /**
     * The launching intent's track is played once, when there are both the playlist and the
     * service, unless the service is already busy with this playlist or playing another.
     */
    private void autoPlay() {
        if (playlist != null && audioService != null && autoPlayTrack >= 0) {
            // A stopped service plays the track, and so does one paused on another playlist. A
            // service paused on this playlist, or playing anything, is left alone.
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist())) {
                playTrack(autoPlayTrack);
            }
            // Cleared whether or not it played, so the track starts at most once per reading of
            // the intent.
            autoPlayTrack = -1;
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The rows' cursor moves even without a service; the service is told only when the
            // adapter has an item for the row.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service plays this playlist from the start of the track, without resuming a
            // stored position.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            // The action name comes from the service, and TRACK_INDEX picks the row.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
            intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
            startService(intent);
            // With titleView null, updateControls takes the service's now-playing text even over a
            // status or error shown before.
            titleView = null;
            updateControls();
        }
    }

    private void sendToService(String action) {
        // Does nothing before the service is bound; otherwise the intent reaches AudioService with
        // the given action.
        if (audioService != null) {
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when both exist and Playlist.matches accepts the service's playlist, which
        // need not be the same instance.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void notifyRows() {
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            // Play always plays this playlist from its cursor's row, from the start of the track,
            // even if the service was on another playlist.
            if (audioService != null && playlist != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
                intent.putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
                intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                sendToService(audioService.getPauseAction());
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                sendToService(audioService.getStopAction());
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // Off this screen's playlist, only the rows' cursor moves.
            if (isPlayingPlaylist()) {
                sendToService(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                notifyRows();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The indicator toggles between the two orders and toasts the new one.
            if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and anything else to OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
        }
    }

    /**
     * The screens share these choices with Audio578921 and Audio578955.
     */
    private SharedPreferences getPrefs() {
        // The keys and enum names written below are the values the sharing screens read.
        return getSharedPreferences("com.mivorio.dev844351.app1016293.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The mode goes to the service, the rows' playlist, the icon and the preferences; commit
     * writes at once, so the next getRepeatMode sees it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        getPrefs().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        showToast(message);
    }

    /**
     * The service's playlist is shuffled as well, unless it is this one (the same order).
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String message) {
        // Shuffle reorders the rows' playlist each time it is chosen; SEQUENTIAL only sets the
        // order field.
        boolean shuffle = playbackOrder == Playlist.PlaybackOrder.SHUFFLE;
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
            if (shuffle) {
                playlist.shuffle();
            }
        }
        Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playerPlaylist != null) {
            playerPlaylist.playbackOrder = playbackOrder;
            // When the service holds this very playlist, it was just shuffled above and
            // hasSameOrder is true, so it is not shuffled twice; a different playlist gets its own
            // shuffle.
            if (shuffle && (playlist == null || !playerPlaylist.hasSameOrder(playlist))) {
                playerPlaylist.shuffle();
            }
        }
        updateShuffleIcon(playbackOrder);
        getPrefs().edit().putString("PLAYLIST_MODE", playbackOrder.name()).commit();
        showToast(message);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored value is a RepeatMode name as setRepeatMode writes it; with nothing stored,
        // OFF is used.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.PlaybackOrder getPlaybackOrder() {
        // The stored value is a PlaybackOrder name as setPlaybackOrder writes it; with nothing
        // stored, SEQUENTIAL is used.
        return Playlist.PlaybackOrder.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
    }

    private void restoreListPosition() {
        // getPreferences is per activity class, so each screen keeps its own row; 0 when none was
        // saved.
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
    }

    private void saveListPosition() {
        // -1 when no row is fully visible, as in an empty list, and it is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        getPreferences(MODE_PRIVATE).edit().putInt("listIndex", Math.max(index, 0)).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // Only an expandable playlist keeps the refresh item; a spinner asked for before the menu
        // existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenus are checked from the stored modes each time the menu opens, because the
        // indicators change those modes outside the menu.
        checkSubItem(menu, R.id.shuffle_mode,
                getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        checkSubItem(menu, R.id.repeat_mode, repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
        return super.onPrepareOptionsMenu(menu);
    }

    private static void checkSubItem(Menu menu, int parentId, int itemId) {
        // A missing parent, submenu or item leaves the menu unchecked.
        MenuItem parent = menu.findItem(parentId);
        SubMenu submenu = parent != null ? parent.getSubMenu() : null;
        MenuItem item = submenu != null ? submenu.findItem(itemId) : null;
        if (item != null) {
            item.setChecked(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                share(getShareText());
                return true;
            case R.id.goto_current_track:
                // The list scrolls only while the service is active on this playlist and has a
                // current row; otherwise the toast shows.
                if (isPlayingPlaylist() && audioService.isActive() && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.refresh:
                // The row is saved first, so the refreshed list reopens there through
                // restoreListPosition.
                saveListPosition();
                expandPlaylist();
                return true;
            case R.id.shuffle_mode_off:
                // Menu choices pass no message, so showToast stays silent.
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                return true;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                return true;
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            case R.id.stop:
                if (audioService != null) {
                    sendToService(audioService.getStopAction());
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * What the player plays (its text and a web address), else the rows' current track, else the
     * app's name.
     */
    private String getShareText() {
        // With the service active, the result is the listening_to text around the now-playing
        // title, unless that title is empty or the no-track text. A space and the uri follow for a
        // web item. An empty result makes share use the app's name.
        String text = "";
        if (audioService != null && audioService.isActive()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, title);
            }
            AudioItem current = audioService.getCurrentItem();
            if (current != null && current.hasWebUrl()) {
                text = text.length() > 0 ? text + " " + current.uri : current.uri;
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = describeItem(playlist.getCurrentItem());
        }
        return text;
    }

    private void share(String text) {
        if (text.length() == 0) {
            text = getString(R.string.listening_to, ResourceHelper.getAppName(this, accentColor));
        }
        // The intent is started directly, without a chooser.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    /**
     * "Listening to Title (artist, album, year) url": the parts it has; the uri without a title.
     */
    private String describeItem(AudioItem item) {
        // Example: title T, artist R, no group and year Y give "T (R, Y)", then the uri for a web
        // item, all inside the listening_to string.
        String text = item.title;
        if (text == null || text.length() == 0) {
            // Without a title the uri stands alone, or "" when it is null as well.
            text = item.uri != null ? item.uri : "";
        } else {
            StringBuilder details = new StringBuilder();
            for (String part : new String[]{item.artist, item.group, item.year}) {
                if (part != null && part.length() > 0) {
                    details.append(details.length() > 0 ? ", " : "").append(part);
                }
            }
            if (details.length() > 0) {
                text = text + " (" + details + ")";
            }
            if (item.hasWebUrl()) {
                text = text + " " + item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Group 6 is track info, 4 share; the item id is the row. PlaylistAdapter adds the player's
     * row actions (groups 14 to 18).
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // Without an item for the row, no entries are added.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The row index travels as the item id, and onContextItemSelected reads it back.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // current is true only for the row the service is on in this playlist; the pause, stop and
        // restart entries act only then.
        boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(index);
        switch (menuItem.getGroupId()) {
            case 4:
                if (item != null) {
                    share(describeItem(item));
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                return true;
            case 6:
                if (item != null) {
                    // Kept for onPrepareDialog, which starts the lookup when dialog 3 shows.
                    pendingItem = item;
                    showDialog(DIALOG_PROGRESS);
                }
                return true;
            case 14:
                playTrack(index);
                return true;
            case 16:
                if (current) {
                    sendToService(audioService.getPauseAction());
                }
                return true;
            case 17:
                if (current) {
                    sendToService(audioService.getStopAction());
                }
                return true;
            case 18:
                if (current) {
                    // Restart seeks the bound service directly rather than sending an intent.
                    audioService.seekTo(0);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * A stream's first line: the item's title, and the song on the air under it.
     */
    String getStreamTitle(AudioItem item, ShoutcastInfo info) {
        // ShoutcastInfo.none() is compared by identity as the no-data marker. An item "Radio" with
        // song "S" gives "Radio", two line separators, then "S".
        if (info != null && info != ShoutcastInfo.none() && info.getCurrentSong().length() > 0) {
            String lineSeparator = System.getProperty("line.separator");
            return item.title + lineSeparator + lineSeparator + info.getCurrentSong();
        }
        return item.title;
    }

    /**
     * A stream's status lines (on or off the air, listeners, bitrate); "" when it has none.
     */
    String getStreamStatus(ShoutcastInfo info) {
        if (info == null || info == ShoutcastInfo.none()) {
            return "";
        }
        String lineSeparator = System.getProperty("line.separator");
        // Online when status is non-zero; then current and unique listeners, peak, max and
        // bitrate, each on its own line through its string resource.
        return getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
                + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so that onPrepareDialog can have it filled on every
                // show, while the dialog itself is created once per managed lifetime.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and back both end in onTrackInfoClosed, so the subclass
                                // clears its fields either way.
                                onTrackInfoClosed();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                onTrackInfoClosed();
                            }
                        })
                        .create();
            }
            case DIALOG_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because the lookup reports no progress.
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling drops the task and the item, and removeDialog makes the next
                        // show create a fresh dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                        }
                        pendingItem = null;
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Preparing dialog 3 starts the lookup of pendingItem (again, for a dialog restored after
     * recreation): a live stream's status unless it failed before, else the tags of the asset or
     * file. The helpers that end it are posted, so that they come after this show.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            onPrepareTrackInfo(trackInfoView);
        } else if (id == DIALOG_PROGRESS) {
            AudioItem item = pendingItem;
            // With no item, the failure helper runs right after the show.
            if (item == null) {
                handler.post(createFailureRunnable());
            } else if (item.type.isLiveStream()) {
                // A stream without a uri, or one whose status failed before, shows only its own
                // title and description.
                if (item.uri != null && !item.uri.equals(getFailedStreamUrl())) {
                    StreamInfoTask task = new StreamInfoTask(createStreamInfoListener(item));
                    pendingTask = task;
                    task.execute(item.uri);
                } else {
                    handler.post(createBasicInfoRunnable(item));
                }
            } else if (item.isAsset()) {
                String name = item.uri;
                // A uri f with assetFolder d opens "d/f"; without a folder, f is opened as it
                // stands.
                if (playlist != null && playlist.assetFolder != null && playlist.assetFolder.length() > 0) {
                    name = playlist.assetFolder + "/" + name;
                }
                try {
                    AssetInfoTask task = new AssetInfoTask(createTrackInfoCallback(item));
                    task.execute(getAssets().openFd(name));
                    pendingTask = task;
                } catch (IOException e) {
                    e.printStackTrace();
                    pendingItem = null;
                    handler.post(createFailureRunnable());
                }
            } else {
                // Any other item is read by LocalInfoTask from its uri.
                LocalInfoTask task = new LocalInfoTask(createTrackInfoCallback(item));
                pendingTask = task;
                task.execute(item.uri);
            }
        }
    }

    /**
     * Fills dialog 2: the title (or the no-title text), then each section with its heading and
     * line, hidden when its text is empty. The scroll offset is restored once it is laid out.
     */
    void fillTrackInfo(View view, String title, String artist, String album, String year,
                       String shoutcast, String description) {
        ((TextView) view.findViewById(R.id.title_text)).setText(
                title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
        fillSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
        fillSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, album);
        fillSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, year);
        fillSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, shoutcast);
        fillSection(view, R.id.description_heading, R.id.description_line, R.id.description_text, description);
        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
        // Posted so the scroll runs after layout; before that the view has no height and
        // ScrollView would clamp the offset to 0.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
            }
        });
    }

    private static void fillSection(View view, int headingId, int lineId, int textId, String text) {
        // Null and empty text both hide the heading, line and text together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) view.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * The spinner of the refresh item turns while the manager expands; requested before the menu
     * exists, it starts with the menu.
     */
    private void showRefresh() {
        if (refreshMenuItem != null) {
            // The spinner is the expanded action view, and the pending request is now done.
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * The seek bar, times, title and buttons follow the service while it plays this playlist;
     * otherwise they show that nothing plays.
     */
    private void updateControls() {
        // Looked up on every call because onStop clears it; a layout without a seek bar leaves all
        // controls as they are.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        seekBar.setOnSeekBarChangeListener(seekListener);
        if (isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            // Only an active service gives duration and position; otherwise the bar stays at 0.
            if (audioService.isActive()) {
                int duration = audioService.getDuration();
                // getDuration may be -1: the max is then 0 and the total shows the zero time.
                seekBar.setMax(Math.max(duration, 0));
                // The service's text replaces the title only with a new title view, no text yet,
                // or the no-track text up, so a broadcast's error message stays otherwise.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                showPosition(audioService.getCurrentPosition());
                setTotalTime(duration != -1 ? TimeFormat.format(duration) : getString(R.string.zero_time));
                // Removed first, so repeated calls never start two updater chains.
                seekBar.removeCallbacks(progressUpdater);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            setPlayButtonVisible(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonVisible(false);
            setElapsedTime(getString(R.string.zero_time));
            setTotalTime(getString(R.string.zero_time));
            setTrackTitle(getString(R.string.no_track));
            showTimeLabel();
            // The rows are redrawn with the service no longer on this playlist.
            notifyRows();
        }
    }

    /**
     * -1 (no position) shows 0:00.
     */
    private void showPosition(int position) {
        // -1 puts the bar at 0 with zero_time; a position of 65000 sets progress 65000 and
        // TimeFormat's text for it.
        seekBar.setProgress(Math.max(position, 0));
        setElapsedTime(position != -1 ? TimeFormat.format(position) : getString(R.string.zero_time));
    }

    /**
     * Pause shows while this playlist plays, play otherwise.
     */
    private void setPlayButtonVisible(boolean playing) {
        // A service playing another playlist still shows play here.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.PlaybackOrder playbackOrder) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // Shuffle on takes primaryColor, off takes secondaryColor.
            indicator.setColorFilter(playbackOrder == Playlist.PlaybackOrder.SHUFFLE ? primaryColor : secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK has its own icon; OFF and ALL_TRACKS share one and differ only by tint.
            indicator.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK
                    ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
            indicator.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? secondaryColor : primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One toast, reused, so that quick taps replace its text.
     */
    private void showToast(String message) {
        // Null or empty messages, as from menu choices, show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Made once with empty text and LENGTH_SHORT, then given each new message.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    private void setTotalTime(String time) {
        // Looked up once and kept, since onStop does not clear it.
        if (totalView == null) {
            totalView = (TextView) findViewById(R.id.time_total);
        }
        if (totalView != null) {
            totalView.setText(time);
        }
    }

    private void setElapsedTime(String time) {
        if (elapsedView == null) {
            elapsedView = (TextView) findViewById(R.id.time_current);
        }
        if (elapsedView != null) {
            elapsedView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept even when the view is missing, so it is saved and restored with the
        // state.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void showTimeLabel() {
        // Stops the blink and shows the time, since a tick may have hidden it.
        blinker.stop();
        if (elapsedView != null) {
            elapsedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The player's broadcasts, while it plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about any other playlist are ignored, so the controls follow only this
            // screen's playlist.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ((ACTION + "broadcast.STATE_CHANGED").equals(action)) {
                // STATE carries the name of an AudioService.PlayerState constant, which valueOf
                // maps back.
                switch (AudioService.PlayerState.valueOf(intent.getStringExtra(EXTRA + "STATE"))) {
                    // Preparing shows pause and zeroes the time before playback begins.
                    case Preparing:
                        setTrackTitle(audioService.getNowPlayingText());
                        setPlayButtonVisible(true);
                        showTimeLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTime(getString(R.string.zero_time));
                        break;
                    // Playing rereads everything from the service and restarts the once-a-second
                    // updater.
                    case Playing:
                        updateControls();
                        showTimeLabel();
                        break;
                    // Paused shows play and blinks the time.
                    case Paused:
                        setPlayButtonVisible(false);
                        blinker.start();
                        break;
                    case Stopped:
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTime(getString(R.string.zero_time));
                        setPlayButtonVisible(false);
                        showTimeLabel();
                        break;
                }
                // Every state change redraws the rows, so the current row follows the player.
                notifyRows();
            } else if ((ACTION + "broadcast.POSITION_CHANGED").equals(action)) {
                if (seekBar != null) {
                    // 0 when the extra is missing.
                    showPosition(intent.getIntExtra(EXTRA + "SEEK_POSITION", 0));
                }
            } else if ((ACTION + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string.
                setTrackTitle(text != null && text.length() > 0 ? text : getString(R.string.no_track));
            } else if ((ACTION + "broadcast.ERROR").equals(action)) {
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                if (message != null) {
                    // The message takes the title's place until a new now-playing text or a fresh
                    // title view replaces it.
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * The manager's broadcasts: a playlist loaded or expanded is shown, one that could not be
     * loaded (missing, stale or unreadable) is expanded, and a failed or cancelled expansion stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = getManagerPrefix() + "broadcast.";
            if ((prefix + "PLAYLIST_LOADED").equals(action) || (prefix + "PLAYLIST_EXPANDED").equals(action)) {
                // Both answers read the playlist from the manager's static, not from the intent.
                Playlist managerPlaylist = getManagerPlaylist();
                if (managerPlaylist != null) {
                    adoptPlaylist(managerPlaylist);
                }
                hideRefresh();
            } else if ((prefix + "PLAYLIST_NOT_LOADED").equals(action)) {
                // The expansion also starts the spinner, which PLAYLIST_EXPANDED or an expanding
                // ERROR ends.
                expandPlaylist();
            } else if ((prefix + "ERROR").equals(action)) {
                String status = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
                // Only a STATUS ending in "_EXPANDING" stops the spinner; errors while loading or
                // saving leave it as it is.
                if (status != null && status.endsWith("_EXPANDING")) {
                    hideRefresh();
                }
            }
        }
    }
}
