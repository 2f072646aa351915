/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one at a time, and
 * reports each outcome through local broadcasts and a status kept in SharedPreferences. Load reads
 * a stored playlist through PlaylistStorage, checks its age and publishes it as the static current
 * playlist. Expand rebuilds that current playlist through PlaylistBuilder, adding tracks from
 * resource string arrays, and can save the result; save writes the current playlist to a file.
 * Cancel intents are handled on the main thread in onStartCommand, which sets a volatile flag and
 * marks the live storage and builder cancelled; the worker checks these after each step. Callers
 * follow progress through getStatus and the is* helpers, which read the same preference the worker
 * writes.
 */
package com.mivorio.dev844351.app1016293;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio578975_PlaylistManager extends IntentService {
    private static final String AUDIO_TAG = "Audio578975";
    /**
     * Name of the preference file that holds the status, and the base of PREFIX, so the action and
     * broadcast names below share its namespace.
     */
    private static final String PREFS_NAME = "com.mivorio.dev844351.app1016293." + AUDIO_TAG + ".PlaylistManager";
    private static final String PREFIX = PREFS_NAME + ".";
    private static final String PACKAGE_DOT = "com.mivorio.dev844351.app1016293.";
    private static final String STATUS_TAG = "STATUS";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Load, expand and save are handled in onHandleIntent. Cancel is acted on in onStartCommand;
     * when it later reaches onHandleIntent, no branch matches it.
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * The filename, status and playlist id extras are package-visible because the broadcasts carry
     * them back to receivers. The resource id extras name the string arrays read by expand.
     */
    static final String EXTRA_FILENAME = PACKAGE_DOT + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_DOT + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_DOT + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_DOT + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_DOT + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_DOT + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_DOT + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = PACKAGE_DOT + "PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = PACKAGE_DOT + "PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them. Each carries
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Static, so it outlives any one service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist. Load and expand replace it on success; expand and save read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read or change these on the main thread while
     * onHandleIntent assigns them on the worker. Each holds only the latest job's object.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistStorage storage;
    private volatile boolean cancelled;
    /**
     * Error and not-loaded broadcasts send the name of this field, so setStatus must run before
     * they are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio578975_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio578975_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this manager, and it is set before any intent reaches the
        // worker.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // an unfinished save is left to complete; any other storage work is cancelled
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isLoading() || storage.isSaving()) {
                    storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
            }
        }

        if (builder != null) {
            // Only a pending or running builder is cancelled; a finished builder is left
            // unchanged.
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel requests are handled immediately instead of being queued behind the running work
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The next load or expand clears this flag as it starts, so only the running
                // job reports as cancelled.
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }

                // stopSelf() stops the service whatever intents are still queued, and onDestroy
                // then cancels any storage or builder work left.
                stopSelf();
            }
        }

        // The cancel intent is still passed on to the IntentService queue, where it matches no
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time on the worker thread, so load, expand and save never
        // overlap each other. Only cancel and onDestroy run alongside them.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // A cancel reaches only the job it was sent for: an earlier job's flag and builder go.
                cancelled = false;
                // Clearing builder keeps the check after loading from seeing a cancelled builder
                // left over from an earlier expand.
                builder = null;

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent passes 0, so its
                // loads accept a playlist of any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                // A null or empty filename ends as ERROR_LOADING without creating any storage.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // This check runs after loadPlaylist returns. A cancel that arrives after a FRESH
                // load still changes the status to CANCELLED_LOADING and leaves currentPlaylist
                // unchanged, although AudioService has already been told about the playlist.
                if (cancelled || (storage != null && storage.isCancelled()) || (builder!= null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // The status explains the miss: NOT_FOUND, STALE or ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                cancelled = false; // a cancel reaches only the job it was sent for

                // Read once into a local, so a setCurrentPlaylist call during the build does not
                // change the playlist this job works on.
                Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each id names a string array; the four arrays are passed to addTracks in
                    // this order.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename. A null filename passes this
                    // test, but savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (builder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descrResId);
                                String[] trackTypes = res.getStringArray(typesResId);
                                builder.author = playlist.author;
                                builder.artwork = playlist.artwork;
                                builder.description = playlist.description;
                                builder.copyright = playlist.copyright;
                                newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build, so a cancel during the build discards the result. The
                    // id captured before the build lets the error broadcast name the playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; currentPlaylist is then replaced and the
                        // broadcast sent.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Saving runs in the same job, so the status moves from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING. Any SAVED broadcast follows the
                        // EXPANDED one.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, expand fails at once, and the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment. A null playlist or an empty
                // filename ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Each load gets a new storage in the shared field, so a cancel from onStartCommand
        // reaches this load rather than an earlier one.
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                // now is taken before load, so the time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.isFailed()) {
                    // a non-positive max age accepts a stored playlist of any age
                    long playlistAge = now - storage.timestamp;
                    // With maxAge 86400000 and a timestamp 3600000 ms before now, the age is
                    // 3600000 and the playlist is FRESH. An age of 90000000 gives STALE. A
                    // timestamp in the future makes the age negative, which is STALE unless maxAge
                    // is 0 or less.
                    if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // While the status is SAVING, onDestroy leaves this storage to finish.
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage == null) {
                return;
            }

            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // The return skips the error path below. Every other route through this method
                // ends in ERROR_SAVING with an error broadcast.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, so a broadcast sent right after reads the new value. The
     * preference lets other components read it through getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_TAG, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit is synchronous and blocks the worker thread until the write finishes.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Because the value lives in preferences, a
     * finished job's status can still be read after the service stops.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS_TAG)) {
            status = PlaylistStatus.valueOf(
                    sharedPrefs.getString(STATUS_TAG, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers report only in-progress states; a finished, cancelled or failed job counts as
     * not busy.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 makes loads started from this intent accept a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio578975_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The status extra is always present; the filename and id are added only when non-null, so
     * receivers must allow them to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the prefix shared by the action and broadcast names above.
     */
    public static String getPrefix() {
        return PREFIX;
    }
}
