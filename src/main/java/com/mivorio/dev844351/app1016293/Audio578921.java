/*
 * Shows one playlist of audio tracks in a RecyclerView with a transport bar, and drives playback
 * through a bound AudioService while AudioCacheService supplies artwork and download state.
 * onStart binds both services and registers four local broadcast receivers, and onStop saves state
 * and undoes them. The playlist is either built at once from resource arrays or, when expandable,
 * loaded or expanded by Audio578921_PlaylistManager and delivered through PlaylistManagerReceiver,
 * then handed to the adapter and the service. Row context menus lead to track-info dialogs,
 * sharing, cache actions and a permission chain for setting sounds, while CacheSyncTask reconciles
 * cache records in the background.
 */
package com.mivorio.dev844351.app1016293;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio578921 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one ParentHelper; isParentReachable asks
     * it about the "material" key.
     */
    private static MivorioActivity.ParentHelper sharedState = new MivorioActivity.ParentHelper();

    /**
     * -1 means not yet resolved; onCreate fills it from ResourceHelper, and the share fallbacks
     * pass it to ResourceHelper.getAppName.
     */
    int accentColor = -1;
    /**
     * Set by onToolbarSwatchReady when it gets a real swatch, and used as the background of the
     * music controls layout.
     */
    private int toolbarSwatch;
    /**
     * Starting value only; applyColors replaces it in onCreate and again whenever the toolbar
     * swatch arrives. It tints the play, pause, previous and next buttons, the title and time
     * labels, and an active shuffle or repeat indicator.
     */
    private int primaryColor = -536870913;
    /**
     * Derived from primaryColor by applyColors through the toolbar theme's subtitle colour; it
     * tints the shuffle and repeat indicators while they are off.
     */
    private int secondaryColor = -536870913;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested is set as soon as
     * bindService is issued, so a second onStart before the connection arrives does not bind
     * again, and onStop still unbinds a bind whose connection never came.
     */
    private boolean serviceBound = false;
    /**
     * Holds bindService's return value from onStart, so a failed bind stays false and the next
     * onStart tries again; onServiceDisconnected clears it.
     */
    private boolean cacheBound = false;
    private boolean bindRequested = false;
    /**
     * Obtained in onCreate before any receiver is registered; every receiver here goes through it,
     * so they hear only broadcasts sent inside this app process through LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Taken from the binder in onServiceConnected; it stays set after onStop and is cleared in
     * onDestroy, so the code guards it with a null check or isPlayingPlaylist before use.
     */
    private AudioService audioService;
    /**
     * Taken from the binder in onServiceConnected; while it is null, the download and delete
     * actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * The list the screen shows. It stays null while an expandable playlist waits for the manager,
     * so callers check it; onServiceConnected swaps in the service's instance when the two match,
     * so both then share one current index and player state.
     */
    private Playlist playlist;
    /**
     * At most one sync runs: startCacheSync cancels the previous task before starting a new one,
     * and onStop cancels and drops it.
     */
    private CacheSyncTask syncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The bound AudioCacheService itself; onServiceConnected hands it to an existing adapter and
     * refreshPlaylist to a newly created one, and a disconnect sets it to null.
     */
    private ArtworkLoader artworkLoader;
    /**
     * Whether the track list comes through the playlist manager instead of straight from the
     * resource arrays. Computed on a fresh start and restored from the saved Bundle after
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * When set, track 0 is started once both the playlist and the service are available;
     * onServiceConnected and refreshPlaylist clear it after acting on it, and onCreate resets it
     * to false.
     */
    private boolean autoPlayPending;
    /**
     * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes it when
     * false. It mirrors playlistExpandable on a fresh start and is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * The refresh item from the last onCreateOptionsMenu, or null when the menu is not built yet
     * or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefresh call made before the refresh item existed; onCreateOptionsMenu replays
     * it, and it is saved across recreation so a running load keeps its indicator.
     */
    private boolean progressPending;
    private SeekBar seekBar;
    private TextView elapsedView;
    private TextView totalView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing, and saved
     * across recreation under "StatusText".
     */
    private String statusText;
    /**
     * One Toast reused by showToast, so a new message replaces the text of one still showing
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * These flags gate the ringtone, notification, alarm and share rows of the track context menu
     * and the share toolbar action; onContextItemSelected checks them again before acting.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenu = true;
    /**
     * new Handler() binds to the Looper of the thread that builds the activity, which is the main
     * thread, so work posted here from lookup callbacks runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on each blink tick; the tick shows elapsedView when it is true and hides it when
     * false.
     */
    private boolean blinkVisible = false;
    /**
     * The inflated content of dialog 2, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * The state of the track-info popup, written to the saved Bundle and read back in onCreate so
     * a recreated activity can show the same text at the same scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched for dialog 3. It is saved across recreation, and a
     * restored value can make onCreate ask the manager for a load with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by hasNewStatus against a stream URI and saved under the key "LastBad7Html";
     * volatile so a write from one thread is seen by reads on another.
     */
    volatile String lastFailedUrl;
    /**
     * The row index and sound type (1 ringtone, 2 notification, 3 alarm) of a context-menu choice,
     * held across the asynchronous permission dialogs and the system settings screen; -1 means
     * nothing is pending.
     */
    private int pendingTrackIndex = -1;
    private int pendingSoundType = -1;
    /**
     * Binding callbacks for AudioService. On connect it reconciles the two playlists and then runs
     * any pending autoplay, which needs both the service and the playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps a reference to the service; the null checks below cover a reference
            // that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed first so the seek bar, times and title reflect what the
            // service is already doing.
            updateControls();
            // If the service is paused on this playlist, the elapsed time starts blinking just as
            // a Paused broadcast would make it.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // An empty service playlist is replaced with this one; a matching one is adopted
            // instead, so the adapter draws the service's current index and state. A service
            // playlist that is neither empty nor matching is left alone.
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(playerPlaylist)) {
                    playlist = playerPlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A track index from the launching intent wins over autoPlayPending. For example,
                // AutoPlayTrack 3 calls playTrack(3) and resets autoPlayTrack to -1, so it plays
                // once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators follow the stored preferences through getPlaybackOrder and
            // getRepeatMode.
            updateShuffleIcon(getPlaybackOrder());
            updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * The display rotation read in onCreate, -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent on a fresh start, or -1 for none;
     * onServiceConnected or refreshPlaylist consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding callbacks for AudioCacheService; on connect the cache is set up, given to the
     * adapter as artwork loader, and a first sync starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The current cache file is chosen and merged before the adapter or a sync task reads
            // from the service.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio578921_cache.dat");
            artworkLoader = audioCacheService;
            // An adapter created before the connection got a null loader from refreshPlaylist, so
            // it receives the loader now.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setArtworkLoader(artworkLoader);
            }
            // The sync does nothing while audioCacheService is null, so the first useful one
            // starts here.
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            artworkLoader = null;
        }
    };
    /**
     * Drives the paused blink of the elapsed time: each tick flips elapsedView between visible and
     * invisible. showTimeLabel stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (elapsedView != null) {
                if (blinkVisible) {
                    elapsedView.setVisibility(View.VISIBLE);
                } else {
                    elapsedView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reposts itself every 1000 ms while the service is playing, and stops once the service is not
     * playing or when audioService or seekBar is null, which onStop causes by clearing seekBar. A
     * position of -1 sets progress -1 and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setElapsedTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setElapsedTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Repost runnable every second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper, so every instance gets the answer from the same shared
        // state.
        return sharedState.isReachable(this, "material");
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

    /**
     * Overriding without a super call means any onUserLeaveHint handling in MivorioActivity does
     * not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio578921_activity_title);
    }

    /**
     * Builds the screen: inflates the controls, wires buttons, sets up the recycler, restores
     * saved state, reads the autoplay extra, and then either asks the playlist manager for the
     * playlist or builds it from resources. Services and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so that onStart can register the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio578921_activity_title);
        // The stub is swapped for the music controls layout; NO_ID leaves the inflated root with
        // the id from its own layout instead of one set here, and a failed inflation hides the
        // stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields so setPlayButtonVisible can toggle them;
        // the other buttons only need this activity as click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Fixed size lets RecyclerView skip relayout of itself when the adapter's contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value other than -1 is kept.
        if (accentColor == -1) {
            accentColor = ResourceHelper.getAccentColor(this);
        }

        // Restore saved state
        boolean delayLoad = false;
        // The keys read here are those written by onSaveInstanceState. delayLoad becomes true when
        // a track-info lookup was pending at save time.
        if (savedInstanceState != null) {
            // Popup dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                delayLoad = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored text goes straight to the title view, before any service connection can
            // refresh it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Set autoplay value, on a fresh start only: a recreated screen does not play it again
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // The manager already holds a playlist: on a fresh start only the expandable flag is
        // computed, and the refresh indicator shows while the manager is still loading or
        // expanding. This branch leaves playlist unset.
        if (Audio578921_PlaylistManager.hasPlaylist(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio578921_track_types,
                        R.array.Audio578921_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio578921_PlaylistManager.isLoadingOrExpanding(this)) {
                showRefresh();
            }
        } else {
            // Check if playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio578921_track_types,
                    R.array.Audio578921_track_files);
            // An expandable playlist arrives asynchronously through PlaylistManagerReceiver, and
            // playlist stays null until then. The maximum age is one day, or 0 while a track-info
            // popup is showing or pending.
            if (playlistExpandable) {
                refreshNeeded = true;
                requestPlaylistLoad(!showingTrackInfo && !delayLoad ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {

                // Create the playlist and assign it to the recycler
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageName = "Audio578921/playlist_0";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio578921_track_files,
                        R.array.Audio578921_track_titles,
                        R.array.Audio578921_track_descriptions,
                        R.array.Audio578921_track_types);
                // Shuffle and repeat come from the stored preferences, so a rebuilt playlist keeps
                // the user's choice.
                trackBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
                trackBuilder.playbackOrder = getPlaybackOrder();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = this.getClass().getName();
                playlist = trackBuilder.build();
                // Creates the adapter, restores the list position, and runs autoplay if the
                // service is already bound.
                refreshPlaylist();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once here.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColors to take the colours from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Picks primaryColor and secondaryColor, then tints the controls. A color of -1 takes the
     * toolbar theme's title colour, or keeps the current primary when the theme attribute is
     * missing. secondaryColor starts as primary and becomes the theme's subtitle colour when the
     * theme resolves. For example, onToolbarSwatchReady passing a title colour C gives primary C
     * and a subtitle colour derived from C.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTitleColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSubtitleColor(ThemeUtils.resolveTheme(this, themeId), primaryColor);
        }

        // Buttons and labels use the primary colour; the shuffle and repeat indicators start with
        // the secondary one, and updateShuffleIcon and updateRepeatIcon switch an active indicator
        // to primary.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls background untouched, but the title colour is applied in
     * either case, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyColors(titleColor);
    }

    //
    // Builds the analytics event key for this activity type.
    //
    private static String getEventKey() {
        // For example, it returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Connects to both services and registers the four receivers, each guarded so repeated starts
     * do not double up, then refreshes the controls from the current audioService.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !bindRequested) {
            // The flag is set before bindService so a later onStart before the connection does not
            // bind a second time; PLAYER_TYPE 0 is sent with the START action.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev844351.app1016293.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev844351.app1016293.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service while the screen is started
        if (!cacheBound) {
            // A bind that fails returns false and leaves cacheBound false, so the next onStart
            // tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Add a receiver for audio broadcasts
        if (audioReceiver == null) {
            // The audio receiver hears state, now-playing text, position, track and error
            // broadcasts from the player.
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app1016293.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev844351.app1016293.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev844351.app1016293.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev844351.app1016293.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev844351.app1016293.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Add a receiver for the ringtone service
        if (ringtoneReceiver == null) {
            // The ringtone service reports either a set ringtone or an error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app1016293.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev844351.app1016293.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Add a receiver for the playlist manager service
        if (playlistReceiver == null) {
            // The manager reports loaded, not loaded, saved, expanded and error outcomes;
            // PlaylistManagerReceiver turns them into UI updates.
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app1016293.Audio578921.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev844351.app1016293.Audio578921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev844351.app1016293.Audio578921.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev844351.app1016293.Audio578921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev844351.app1016293.Audio578921.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Add a receiver for the cache service
        if (cacheReceiver == null) {
            // Any of these cache broadcasts redraws the list and restarts the cache sync.
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app1016293.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev844351.app1016293.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev844351.app1016293.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev844351.app1016293.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev844351.app1016293.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Runs after the receivers are in place; while audioService is still null it shows the
        // stopped state.
        updateControls();
    }

    /**
     * For an expandable playlist only: a manager status of EXPANDED runs the expansion again and
     * SAVED asks for a load with a one-day maximum age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Check if the playlist needs to be loaded/expanded
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio578921_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position is stored on each pause, so the next refreshPlaylist scrolls back to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the position of the list
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist, then undoes onStart: cancels the sync, unbinds both services,
     * unregisters the receivers and clears view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable) {
            // Saving is skipped while the manager is already saving or expanding.
            if (!Audio578921_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) lets the running loop see isCancelled and stop between rows.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from the audio service, or from a bind still waiting for its connection
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unbind from the cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Remove the receiver for audio broadcasts
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Remove the receiver for the ringtone service
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Remove the receiver for the playlist manager service
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Remove the receiver for the cache service
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing titleView and seekBar makes setTrackTitle and updateControls look them up
        // again; a null seekBar also stops progressUpdater from reposting.
        titleView = null;
        seekBar = null;
        // The refresh indicator is collapsed and any pending request to show it is dropped.
        hideRefresh();
    }

    /**
     * The lookup is cancelled before super.onDestroy, and the item and service reference are
     * dropped with it.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back. The popup scroll offset is read from the live dialog
     * only while it shows; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only when a lookup is pending, so a missing key reads back as null and does not
        // delay the playlist load.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Popup dialog
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A playlist built without
     * tracks, carrying storage name, modes and id, goes through the static setCurrentPlaylist, and
     * the intent carries the resource ids, the JSON file name and SAVE_AFTER_EXPANDING.
     * PlaylistManagerReceiver handles the expanded and error broadcasts.
     */
    private void expandPlaylist() {
        // Create an intent to launch the PlaylistManager service if the playlist is expandable
        Intent intent = new Intent(
                "com.mivorio.dev844351.app1016293.Audio578921.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio578921_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageName = "Audio578921/playlist_0";
        builder.autoMode = Playlist.AutoMode.AUTOMATIC;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio578921_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILES_RES_ID", R.array.Audio578921_track_files);
        intent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio578921_track_titles);
        intent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio578921_track_descriptions);
        intent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio578921_track_types);
        intent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILENAME", "Audio578921_playlist.json");
        intent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The indicator stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop hides
        // it.
        showRefresh();
    }

    /**
     * Puts playlist into the recycler and then runs any pending autoplay. The adapter is created
     * once and afterwards only given the new playlist. Nothing happens before onCreate has set up
     * recyclerView.
     */
    private void refreshPlaylist() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Create an adapter for the playlist and assign it to the recycler
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio578921);
            adapter.setArtworkLoader(artworkLoader);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        restoreListPosition();

        // Autoplay starts only when the service is stopped, or paused on a different playlist. For
        // example, with the service paused on this same playlist, autoPlayTrack 2 is dropped
        // without playing. Without a playlist or service the values are kept for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method leaves here and autoPlayPending stays as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onTrackClick(int index) {
        // A negative index is ignored before it reaches playTrack.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist's current index, then starts the service with its play action and
     * TRACK_INDEX for that row. The item comes from the adapter; without it or without
     * audioService only the index changes. The service receives this playlist with resume position
     * 0 and auto-resume off.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            // Start the service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev844351.app1016293.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is looked up again on the next setTrackTitle.
            titleView = null;

            // Bind to the audio service if necessary
            if (!serviceBound) {
                // Without a live connection, the same play intent is used to bind again; otherwise
                // the controls are refreshed at once.
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update UI
                updateControls();
            }
        }
    }

    /**
     * A named preferences file for shuffle and repeat, separate from the activity-private file
     * that getPreferences uses for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev844351.app1016293.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the playlist, updates the icon and stores the name
     * under REPEAT_MODE with a synchronous commit. A null or empty status shows no toast; the menu
     * path passes null and the button path passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Applies an order to both the UI playlist and the service's playlist, updates the icon and
     * stores the name under PLAYLIST_MODE. Choosing SHUFFLE reshuffles; SEQUENTIAL only sets the
     * field here.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String status) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                boolean samePlaylist = false;
                // If the service playlist doesn't match the UI playlist then the service playlist is shuffled too.
                if (playlist != null) {
                    samePlaylist = servicePlaylist.hasSameOrder(playlist);
                }
                if (!samePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playbackOrder);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Stored preference first. loadRepeatMode returns OFF when the key is missing, so the
     * fallbacks below run only when getPrefs yields null. A stored string that names no constant
     * makes Enum.valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The same lookup for the playback order, with SEQUENTIAL as the default for a missing key.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder playbackOrder = loadPlaybackOrder();
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Returns null only when getPrefs does; a missing key gives OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.PlaybackOrder loadPlaybackOrder() {
        Playlist.PlaybackOrder playbackOrder = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playbackOrder = Playlist.PlaybackOrder.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        return playbackOrder;
    }

    /**
     * Scrolls to the index saveListPosition stored in the activity-private preferences, or to row
     * 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, when no row is fully visible, is stored as 0. The
     * playlist's player state and current track go into the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = index == -1 ? 0 : index;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Save the state of the player
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //
    // Handle activity menu
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu using the generic options menu xml resource
        MenuInflater inflater = getMenuInflater();
        // Builds the toolbar menu: the share action is forced into the toolbar or removed, and the
        // refresh item is kept only while refreshNeeded holds. A showRefresh that arrived before
        // the menu existed is replayed here.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Handle the Share menu item (if present and enabled) to display an icon in the toolbar
        if (showShareMenu) {
            MenuItem action = menu.findItem(R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Handle the Refresh menu item (if present) to display an icon in the toolbar
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater and false go to the superclass overload, whose result becomes the return
        // value.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the checked shuffle and repeat items follow the
     * stored preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Change menu items to reflect shuffle and repeat modes
        MenuItem parent = menu.findItem(R.id.shuffle_mode);
        if (parent != null) {
            SubMenu submenu = parent.getSubMenu();
            if (submenu != null) {
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                // Any order other than SEQUENTIAL checks the "on" item.
                int itemId = playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        parent = menu.findItem(R.id.repeat_mode);
        if (parent != null) {
            SubMenu submenu = parent.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                // An unmatched mode checks the off item, just as OFF does.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items handled here; the shuffle items, and the repeat items while there is
     * no playlist, report false, so the superclass's result is returned for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text: while the service is active, its now-playing title wrapped in
                // listening_to, followed by the current item's web URL; for example, title "Song"
                // and a web item give the listening_to text for "Song", a space and the URI.
                // Otherwise describeItem of the playlist's current track; with nothing found,
                // listening_to with the app name.
                String status = "";
                // If the audio service is playing (or paused) then get current track
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUrl()) {
                        if (status.length() > 0) {
                            status = status + " ";
                        }
                        status = status + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    status = describeItem(audioItem);
                }
                // If we have no playlist (or no active track) then default message
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, ResourceHelper.getAppName(this, accentColor));
                }
                // Create the intent to launch the sharing activity
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(intent);
                break;

            // Scrolls to the current track while the service plays (or pauses) this playlist.
            case R.id.goto_current_track:
                // isPlayingPlaylist is checked first, which guarantees audioService and playlist
                // are non-null before they are used.
                if (isPlayingPlaylist() && audioService.isActive() && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.refresh:
                // The position is saved first so refreshPlaylist scrolls back to it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Sends the stop action to the service; nothing happens while audioService is
                    // null.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when both exist and the service's playlist matches the one this screen shows; callers
     * use it as a guard before dereferencing audioService or playlist.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Builds the long-press menu for a row. The group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and the item id carries the row index, which
     * onContextItemSelected reads back. An invalid index leaves the menu empty, and the ringtone
     * row also needs a phone radio.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneAction && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationAction) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmAction) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareAction) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the playlist index. A handled group returns
     * true even when its checks stop it from acting; unknown groups and item id -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            AudioItem audioItem;
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 pass their number on as the sound type. When system settings
                    // are writable the storage permission comes next; otherwise the write-settings
                    // dialog runs first and onActivityResult continues the chain.
                    if (showRingtoneAction) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationAction) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmAction) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                case 4:
                    if (showShareAction) {
                        // A missing item or playlist gives a toast instead of a share intent.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(itemId);
                            if (ai != null) {
                                String status = describeItem(ai);
                                if (status.length() == 0) {
                                    status = getString(R.string.listening_to, ResourceHelper.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, status);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Showing dialog 3 starts the lookup: onPrepareDialog reads
                            // pendingItem and launches the task that fits the item type.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Group 11 downloads a remote, non-live track with autoplay. A PLAY intent for
                    // AudioService, carrying the index, playlist id, manager prefix, title and a
                    // PendingIntent for reloading the playlist file, is wrapped in a PendingIntent
                    // and handed over with the download request.
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from IdGenerator,
                                // so the system treats them as separate PendingIntents instead of
                                // reusing one with the same code and intent.
                                int requestCode = IdGenerator.next();
                                Playlist playerPlaylist = playlist;
                                String title = audioItem.title;
                                // Create an intent to start the audio service
                                Intent serviceIntent = new Intent("com.mivorio.dev844351.app1016293.audio.action.PLAY", null, this, AudioService.class);
                                serviceIntent.putExtra("com.mivorio.dev844351.app1016293.extra.TRACK_INDEX", itemId);
                                serviceIntent.putExtra("com.mivorio.dev844351.app1016293.extra.PLAYER_TYPE", 0);
                                if (playerPlaylist != null) {
                                    serviceIntent.putExtra("com.mivorio.dev844351.app1016293.extra.PLAYLIST_ID", playerPlaylist.id);
                                }
                                serviceIntent.putExtra("com.mivorio.dev844351.app1016293.extra.PLAYLIST_MANAGER_PREFIX", Audio578921_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    serviceIntent.putExtra("com.mivorio.dev844351.app1016293.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio578921_PlaylistManager.createLoadIntent(this, "Audio578921_playlist.json");
                                serviceIntent.putExtra("com.mivorio.dev844351.app1016293.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent playbackIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                                if (playbackIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                } else {
                                    // A bound cache service is called directly; otherwise the
                                    // download goes to AudioCacheService as a started-service
                                    // intent with AUTOPLAY true.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, playbackIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev844351.app1016293.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev844351.app1016293.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev844351.app1016293.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev844351.app1016293.extra.AUTOPLAY_INTENT", playbackIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    // Group 12 downloads without autoplay, under the same remote and non-live
                    // checks.
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev844351.app1016293.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev844351.app1016293.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev844351.app1016293.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; there is no intent path for it.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                    // Groups 14 and 15 both play the row.
                    playTrack(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop act only when the row is the service's current track on this
                    // playlist; auto-resume is turned off before the action is sent.
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    // Restart: the current track seeks to 0 and its stored progress resets; any
                    // other row has only its stored progress reset, which needs the bound cache
                    // service. The rows are redrawn when anything changed.
                    if (audioService != null && playlist != null) {
                        boolean cacheChanged = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getEntry(itemId), 0);
                            }
                            cacheChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getEntry(itemId), 0);
                            cacheChanged = true;
                        }
                        if (cacheChanged) {
                            // Update the list cache indicators
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // The cache file is deleted through the bound service, or through a DELETE
                    // intent when audioCacheService is null.
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev844351.app1016293.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev844351.app1016293.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Remembers the request, then checks WRITE_EXTERNAL_STORAGE. With the grant present the sound
     * is set at once, mapping 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
     * Otherwise the request code is the sound type, so onRequestPermissionsResult can map it back;
     * declining the rationale dialog clears the pending values.
     */
    private void requestStoragePermission(int soundType, int index) {
        pendingSoundType = soundType;
        pendingTrackIndex = index;
        // Check to see if we have the expected permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Check if we need to show a rationale dialog
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display an explanation to the user asynchronously. After the dialog is dismissed,
                // request the permission again, but this time we don't need an explanation.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingSoundType serves as the request code here.
                                        ActivityCompat.requestPermissions(Audio578921.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    }
                                    default: {
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Permission has already been granted
            switch (soundType) {
                // Menu sound types 1, 2 and 3: ringtone, notification sound, alarm.
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; cancelling
     * the dialog, such as with back, goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the sound types set by requestStoragePermission; an empty result
     * array, as on a cancelled request, or a denial sets nothing. The pending values are cleared
     * afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The request is finished either way
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need and, on OK, opens the system screen for writing settings for this package
     * with request code 50; onActivityResult then resumes the chain. Cancel or back clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int soundType, int index) {
        pendingSoundType = soundType;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev844351.app1016293"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Before Android 6.0 (API 23) writing settings needs no runtime grant, so it reports true;
     * from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Called when a lookup finishes; it clears the pending task and item at once and posts the
     * dialog work to handler so it runs on the UI thread. The post removes the progress dialog,
     * fills the track-info fields and shows dialog 2 scrolled to the top.
     */
    void showTrackInfo(final AudioItem item,
                       final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // ShoutcastInfo.none() is compared by reference as the no-data marker. With
                    // data, the current song follows the title after a blank line: title "Radio"
                    // and song "Tune" give "Radio", two line separators, then "Tune". The stream
                    // block lists status, listeners, peak, maximum and bitrate, one per line.
                    if (info != null && info != ShoutcastInfo.none()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getCurrentSong().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator
                                    + lineSeparator + info.getCurrentSong();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared here, so onPrepareDialog hides their
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * The lookup has answered ($17, $18): its task and item are dropped, as showTrackInfo does.
     */
    static void resetTrackInfo(Audio578921 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    /**
     * The new fields are shown from the top of the popup.
     */
    static void resetTrackInfoScroll(Audio578921 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * A popup built for an earlier track is dropped, so dialog 2 is built again for this one.
     */
    static void updateTrackInfoState(Audio578921 activity) {
        activity.removeDialog(2);
    }

    /**
     * True when the URI is non-null and differs from lastFailedUrl. For live streams, stream
     * info is fetched only in that case.
     */
    private boolean hasNewStatus(String streamUri) {
        // Example: with lastFailedUrl "u1", "u2" gives true and "u1" gives false, and false makes
        // onPrepareDialog post Audio578921$18 instead of starting a StreamInfoTask.
        return streamUri != null && !streamUri.equals(lastFailedUrl);
    }

    //
    // Dialog interface implementation
    //
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the framework calls this once per id and keeps the result until
        // removeDialog, calling onPrepareDialog before each showing. Id 2 is the track-info popup
        // and id 3 the progress dialog shown while a lookup runs.
        Dialog dialog;
        switch (id) {
            case 2: {
                // Get the layout inflater
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so the saved state
                                // records the popup as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog(3) builds a new one; a cancel with no task left does nothing
                        // here.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Fills the dialog before it shows. For id 2, each section's heading, divider and text are
     * shown when its text is non-empty and hidden otherwise. For id 3, the lookup for pendingItem
     * starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        // An empty or null title falls back to the track_has_no_title string.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling before layout could not reach the saved offset.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The field is read once into a local; the labelled block lets each case break out
            // after choosing its task.
            AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                sHandlePendingItem:
                {
                    // Live streams with a new status get a StreamInfoTask; a stream equal to
                    // lastFailedUrl skips the lookup and posts Audio578921$18. Assets get an
                    // AssetInfoTask and other items a LocalInfoTask, both reporting to the same
                    // callback.
                    if (pendingItem.type.isLiveStream()) {
                        if (hasNewStatus(pendingItem.uri)) {
                            this.pendingItem = pendingItem;
                            StreamInfoTask task = new StreamInfoTask(new Audio578921$16(this, pendingItem));
                            pendingTask = task;
                            task.execute(pendingItem.uri);
                            break sHandlePendingItem;
                        }
                        handler.post(new Audio578921$18(this, pendingItem));
                        break sHandlePendingItem;
                    }
                    this.pendingItem = pendingItem;
                    TrackInfoCallback cb = new Audio578921$17(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(cb);
                        pendingTask = task;
                        try {
                            String fileName = pendingItem.uri;
                            // Asset paths get the playlist's asset folder as prefix: folder
                            // "audio" with uri "a.mp3" opens "audio/a.mp3", while a null or empty
                            // folder opens "a.mp3".
                            String assetFolder = playlist != null ? playlist.assetFolder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                fileName = assetFolder + "/" + fileName;
                            }
                            task.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and
                            // Audio578921$19 is posted instead of starting a task.
                            e.printStackTrace();
                            pendingTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio578921$19(this));
                            }
                        }
                    } else {
                        LocalInfoTask task = new LocalInfoTask(cb);
                        pendingTask = task;
                        task.execute(pendingItem.uri);
                    }
                }
            } else if (handler != null) {
                // Showing dialog 3 with no pending item also posts Audio578921$19.
                handler.post(new Audio578921$19(this));
            }
        }
    }

    /**
     * Request code 50 comes back from the write-settings screen. With the permission now granted
     * and a request pending, the chain moves on to the storage permission; without it, the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If we requested permission to write system settings, then we need to check on the result
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on a
        // device without a phone radio, reports false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The checks run in order: storage mounted, playlist present, index valid, not a live stream,
     * and a phone radio for ringtones. Only then does SetRingtoneService receive the item, the
     * asset folder and the type.
     */
    private void setAsSound(int index, int type) {
        // Don't attempt to set the ringtone if the media isn't mounted
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem ai = null;
                if (playlist.isValidIndex(index)) {
                    ai = playlist.getItem(index);
                }
                if (ai == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else {
                    // soundTypeName turns the type into the name used in the message.
                    if (ai.type.isLiveStream()) {
                        String message = getString(
                                R.string.unable_to_set_live_stream, soundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev844351.app1016293.SetRingtoneService.AUDIO_ITEM", ai);
                        intent.putExtra("com.mivorio.dev844351.app1016293.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.mivorio.dev844351.app1016293.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are valid; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED passes; storage mounted read-only reports MEDIA_MOUNTED_READ_ONLY and
        // fails.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * An empty title falls back to the URI. Otherwise artist, group and year follow in
     * parentheses, separated by commas, and a web URL comes last. For example, title "Song" with
     * artist "A" and year "2003" gives "Song (A, 2003)". The result is always wrapped in
     * listening_to.
     */
    private String describeItem(AudioItem ai) {
        // Further examples: artist "A", group "G" and no year give "Song (A, G)", and only a year
        // "2003" gives "Song (2003)". A null item gives listening_to with an empty string.
        String status = "";
        if (ai != null) {
            status = ai.title;
            String artist = ai.artist;
            String group = ai.group;
            String year = ai.year;
            if (status == null || status.length() == 0) {
                status = "";
                String url = ai.uri;
                if (url != null && url.length() > 0) {
                    status = ai.uri;
                }
            } else {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGroup = group != null && group.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasGroup || hasYear) {
                    status = status + " (";
                    if (hasArtist) {
                        status = status + artist;
                        if (hasGroup) {
                            status = status + ", " + group;
                        }
                        if (hasYear) {
                            status = status + ", " + year;
                        }
                    } else if (hasGroup) {
                        status = status + group;
                        if (hasYear) {
                            status = status + ", " + year;
                        }
                    } else if (hasYear) {
                        status = status + year;
                    }
                    status = status + ")";
                }
                if (ai.hasWebUrl()) {
                    if (status.length() > 0) {
                        status = status + " ";
                    }
                    status = status + ai.uri;
                }
            }
        }

        return getString(R.string.listening_to, status);
    }

    /**
     * Handles the transport buttons. Play, pause and stop need audioService; previous and next go
     * through the service only while it plays this playlist, and otherwise just move the
     * playlist's current index and redraw without playing.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int itemId = view.getId();

        if (itemId == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist, and TRACK_INDEX is its current index, or 0 with
                // no playlist. Unlike playTrack, auto-resume is left as it is.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev844351.app1016293.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev844351.app1016293.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (itemId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (itemId == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (itemId == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (itemId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each step showing a toast.
            if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (itemId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists, or records the request in
     * progressPending so onCreateOptionsMenu can replay it.
     */
    private void showRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // Waiting for menu item
            progressPending = true;
        }
    }

    private void hideRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Redraws the transport bar from the service. The seek bar is looked up again on each call
     * because onStop clears it. While the service plays this playlist, the bar is enabled and
     * filled from its duration and position; otherwise the bar, times and title are reset,
     * blinking stops and the rows are redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no text is stored, or it still says no_track, so an error text set
                    // by a broadcast is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setElapsedTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Only a playing service starts the one-second progress updates; a paused one
                    // leaves the bar still.
                    if (audioService.isPlaying()) {
                        // Repost runnable every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only while it still plays this playlist, but the
                // elapsed label follows the thumb either way; progress changes made by code are
                // ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setElapsedTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayButtonVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonVisible(false);
                setElapsedTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeLabel();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the JSON playlist file, passing maxAge as the maximum age in
     * milliseconds. PlaylistManagerReceiver gets the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * answer, and the latter leads to expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAge) {
        // Create an intent to launch the PlaylistManager service
        Intent intent = new Intent("com.mivorio.dev844351.app1016293.Audio578921.PlaylistManager.action.LOAD",
                null, this, Audio578921_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILENAME", "Audio578921_playlist.json");
        intent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the playlist itself goes through setCurrentPlaylist,
     * which is why it is set before the service starts.
     */
    private void savePlaylist() {
        // Create an intent to launch the PlaylistManager service
        Intent intent = new Intent("com.mivorio.dev844351.app1016293.Audio578921.PlaylistManager.action.SAVE",
                null, this, Audio578921_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILENAME", "Audio578921_playlist.json");
        Audio578921_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Normalises the flag: the pause button shows only when the service is playing and its
     * playlist matches this one; otherwise the play button shows. The buttons are looked up
     * lazily.
     */
    private void setPlayButtonVisible(boolean playing) {
        if (playing && isPlayingPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and uses the secondary colour; SHUFFLE keeps the
     * drawable and switches to primary. The default label shares the SEQUENTIAL branch.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder playbackOrder) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (playbackOrder) {
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS share the repeat drawable and differ in colour, secondary for OFF and
     * primary for ALL_TRACKS; ONE_TRACK uses the repeat-one drawable in primary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; the one Toast is created on first use and reused after
     * that.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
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
        // statusText is stored before the view lookup, so the text survives in saved state even
        // when the view is missing.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stops any blink and forces the label visible, since a stopped blink can leave it hidden.
     */
    private void showTimeLabel() {
        if (blinker != null && elapsedView != null) {
            blinker.stop();
            elapsedView.setVisibility(View.VISIBLE);
        }
    }

    //
    // Support class to handle audio service broadcasts
    //
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Handle actions from the audio player
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is playing this screen's playlist.
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev844351.app1016293.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlayerState constant; Enum.valueOf throws on null or
                // an unknown name.
                String stateName = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.STATE");
                intent.getIntExtra("com.mivorio.dev844351.app1016293.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                switch (playerState) {
                    // Preparing shows the pause button and resets progress and time for the new
                    // track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonVisible(true);
                        showTimeLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTime("0:00");
                        break;
                    }
                    // The seek bar is looked up again since onStop may have cleared it. The title
                    // is cleared unless it already reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTime("0:00");
                        setPlayButtonVisible(false);
                        showTimeLabel();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes the controls, which restarts the one-second progress
                    // updates, and stops any blink.
                    case Playing: {
                        updateControls();
                        setPlayButtonVisible(true);
                        showTimeLabel();
                        break;
                    }
                    case Paused: {
                        setPlayButtonVisible(false);
                        // Blink the elapsed time while paused
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                }
                // Rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev844351.app1016293.broadcast.POSITION_CHANGED".equals(action)) {
                // A position broadcast only moves the bar and label while the seek bar is known.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev844351.app1016293.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev844351.app1016293.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Once playback has stopped, the title stays cleared
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev844351.app1016293.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev844351.app1016293.broadcast.ERROR".equals(action)) {
                // An error message takes the place of the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //
    // Support class to handle Set Ringtone Service broadcasts
    //
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev844351.app1016293.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev844351.app1016293.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //
    // Support class to handle Playlist Manager Service broadcasts
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's playlist
         * with the stored shuffle and repeat settings, hand it to the service, and refresh the
         * list and icons; LOADED also saves it and refreshes the controls. NOT_LOADED starts an
         * expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // sameService is computed before playlist is replaced, so it compares the service with
            // the old list; it is also true when the service has no playlist.
            if ("com.mivorio.dev844351.app1016293.Audio578921.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If the player is active and reading from this playlist then we want to remember the state
                boolean sameService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // Remember the playback settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                // The modes were read before the switch and are copied onto the new playlist, so
                // the loaded file's own settings give way to the stored preferences.
                Playlist loadedPlaylist = Audio578921_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // Hand the new playlist to the audio service, keeping its current track
                    syncService:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.createEmpty();
                            // An equal service playlist keeps its index as is. One that matches
                            // but differs has its current index carried over: the service index is
                            // kept if it still points at the service's current item; otherwise the
                            // item is searched in the new list by item, then by URI. For example,
                            // index -1 with a current item whose URI sits at row 2 sets row 2. A
                            // non-matching playlist skips the hand-over.
                            if (!servicePlaylist.isEqualTo(playlist)) {
                                if (!servicePlaylist.matches(playlist)) {
                                    break syncService;
                                }
                                int index = servicePlaylist.getCurrentIndex();
                                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                                    AudioItem currentItem = audioService.getCurrentItem();
                                    if (currentItem != null) {
                                        index = playlist.indexOf(currentItem);
                                        if (index == -1) {
                                            index = playlist.indexOfUri(currentItem.uri);
                                        }
                                    } else {
                                        index = -1;
                                    }
                                }
                                // If the audio service URI matches one in the playlist then set the index
                                if (playlist.isValidIndex(index)) {
                                    playlist.setCurrentIndex(index);
                                }
                            }
                            // The new list takes over the service's player state so the rows draw
                            // it.
                            playlist.playerState = audioService.getState();
                        }
                        // Assign the newly loaded playlist to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // Autoplay can fire here, since both the playlist and the service may be ready
                    // now.
                    refreshPlaylist();
                    // Keep the icons up to date
                    updateShuffleIcon(getPlaybackOrder());
                    updateRepeatIcon(getRepeatMode());
                    // Save this updated playlist back to the file system
                    savePlaylist();
                    // Update the audio service with the new playlist info
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // Refreshing the controls after the hand-over lets the seek bar and buttons
                    // follow the service, and a paused service resumes blinking.
                    updateControls();

                    // Set the state of the UI
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        // Blink the elapsed time while paused
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev844351.app1016293.Audio578921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist was loaded, so it is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev844351.app1016293.Audio578921.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If the player is active and reading from this playlist then we want to remember the state
                boolean sameService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // Remember the playback settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                // Handled like PLAYLIST_LOADED except that no save is sent, since the expansion
                // request carried SAVE_AFTER_EXPANDING, and the controls are not refreshed.
                Playlist expandedPlaylist = Audio578921_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // Hand the new playlist to the audio service, keeping its current track
                    syncService:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.createEmpty();
                            if (!servicePlaylist.isEqualTo(playlist)) {
                                if (!servicePlaylist.matches(playlist)) {
                                    break syncService;
                                }
                                int index = servicePlaylist.getCurrentIndex();
                                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                                    AudioItem currentItem = audioService.getCurrentItem();
                                    if (currentItem != null) {
                                        index = playlist.indexOf(currentItem);
                                        if (index == -1) {
                                            index = playlist.indexOfUri(currentItem.uri);
                                        }
                                    } else {
                                        index = -1;
                                    }
                                }
                                // If the audio service URI matches one in the playlist then set the index
                                if (playlist.isValidIndex(index)) {
                                    playlist.setCurrentIndex(index);
                                }
                            }
                            playlist.playerState = audioService.getState();
                        }
                        // Assign the newly loaded playlist to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaylist();
                    // Keep the icons up to date
                    updateShuffleIcon(getPlaybackOrder());
                    updateRepeatIcon(getRepeatMode());
                    // Update the audio service with the new playlist info
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The indicator is hidden even when the manager returned no playlist.
                hideRefresh();
            } else if ("com.mivorio.dev844351.app1016293.Audio578921.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev844351.app1016293.Audio578921.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the UI, by hiding the refresh indicator; a status
                // name that is not a PlaylistStatus constant makes valueOf throw.
                String statusName = intent.getStringExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                    }
                }
            }
        }
    }

    //
    // Support class to handle Cache Service broadcasts
    //
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show the news at once; the sync then brings the records in line.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            startCacheSync();
        }
    }

    /**
     * A sync still running is cancelled; the new one sees the latest records.
     */
    private void startCacheSync() {
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        // The activity is set before execute because doInBackground reads the playlist and both
        // services through it.
        syncTask.activity = this;
        syncTask.execute();
    }

    //
    // Brings the cache state of the playlist items in line with the cache files and the player.
    // This runs asynchronously since it can take a while for long playlists.
    //
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; the background loop reads the activity's fields
         * through it, and onPostExecute redraws its list on the UI thread.
         */
        Audio578921 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean from doInBackground says whether any record changed; only then is the
            // list redrawn.
            boolean needUpdate = (Boolean) result;
            if (!isCancelled()) {
                if (needUpdate && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            // Without a playlist or a bound cache service the task reports no change. With a
            // service bound, each row goes through three steps; without one, only the first step
            // runs.
            boolean needUpdate = false;
            Playlist playlist = activity.playlist;
            if (playlist == null || activity.audioCacheService == null) {
            } else {
                // With auto-caching off, cachePresent is false below, so cached items are marked
                // unavailable and DOWNLOADED ones fall back to NONE.
                boolean autoCache = CachePrefs.isAutoCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // isCurrentlyPlaying only counts together with isActivePlaylist, so
                    // AudioItem.none() just gives the comparison a value when this is not the
                    // active playlist.
                    AudioItem currentlyPlaying = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int n = activity.playlist.size();
                    // The loop checks isCancelled on each row, so a cancel from startCacheSync or
                    // onStop stops it between rows.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String itemUri = ai.uri;
                            boolean isCurrentlyPlaying = ai.isSameTrack(currentlyPlaying);
                            // *** 1st step ***
                            // If the cache file exists and the flags havent been set then set
                            // them first so the file can show up on the playlist properly.
                            if (activity.audioCacheService.isTracked(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.cached) {
                                    // For example, cached is true but the file under
                                    // getFilePath(uri) is gone: setFileAvailable(uri, false) runs
                                    // and the list is redrawn.
                                    boolean cachePresent = autoCache &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(itemUri))).exists();
                                    if (!cachePresent) {
                                        activity.audioCacheService.setFileAvailable(itemUri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachePresent = autoCache &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(itemUri))).exists();
                                    if (cachePresent) {
                                        activity.audioCacheService.setFileAvailable(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // *** 2nd step ***
                                // Queue the download of queued items, and mark items that
                                // are no longer playing as stopped.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Only remote, non-live items are downloaded; other QUEUED
                                    // items stay queued.
                                    if (ai.isRemote() && !ai.type.isLiveStream()) {
                                        activity.audioCacheService.download(ai.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track on this playlist is reset to
                                    // STOPPED.
                                    if (!isActivePlaylist || !isCurrentlyPlaying) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }
                            // *** 3rd step ***
                            // Reflect the player state on the current track.
                            if (isActivePlaylist && isCurrentlyPlaying) {
                                // For example, the current track becomes STREAMING while the
                                // service plays and isStreaming is true, PLAYING while it plays
                                // otherwise, and PAUSED while paused; any other player state
                                // leaves the record alone.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the first step runs. Rows skipped by continue, a
                    // cached file still present or a record neither cached nor DOWNLOADED, do not
                    // count as a change; every other tracked row does.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String itemUri = ai.uri;
                            // If the cache file exists and the flags havent been set then set
                            // them first so the file can show up on the playlist properly.
                            if (activity.audioCacheService.isTracked(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.cached) {
                                    boolean cachePresent = autoCache &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(itemUri))).exists();
                                    if (!cachePresent) {
                                        activity.audioCacheService.setFileAvailable(itemUri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachePresent = autoCache &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(itemUri))).exists();
                                    if (cachePresent) {
                                        activity.audioCacheService.setFileAvailable(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            }
            return needUpdate;
        }
    }

}
