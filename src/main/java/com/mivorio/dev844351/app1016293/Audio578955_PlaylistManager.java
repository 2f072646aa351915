package com.mivorio.dev844351.app1016293;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service handles loading playlists from disk, expanding them with the tracks, titles,
 * descriptions and track types read from resource arrays, and saving playlists back to disk.
 * <p>
 * Each result is reported through a local broadcast; the current status is also kept in the
 * shared preferences so that other components can query it.
 * </p>
 */
public class Audio578955_PlaylistManager extends IntentService
{
	/**
	 * Extras use this fixed prefix, not PREFIX, so their keys differ from the action and broadcast
	 * names.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev844351.app1016293.PlaylistManager.extra.";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * PREFIX comes from a method call, so it is not a compile-time constant. It must stay declared
	 * above the ACTION_ and BROADCAST_ fields; otherwise they would be built while PREFIX is still
	 * null, giving names like "nullaction.LOAD".
	 */
	private static final String PREFIX = getActionPrefix();

	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String PREFERENCES_NAME = "com.mivorio.dev844351.app1016293.Audio578955.PlaylistManager";

	public static String getActionPrefix() {
		return "com.mivorio.dev844351.app1016293.Audio578955.PlaylistManager.";
	}
	
	/**
	 * These fields are written on the main thread (onStartCommand, onDestroy) and read on the
	 * worker thread that runs onHandleIntent, so they stay volatile.
	 */
	private volatile Playlist.PlaylistStorage playlistStorage;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance and is what ACTION_EXPAND and ACTION_SAVE work
	 * on.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio578955_PlaylistManager()
	{
		super("Audio578955_PlaylistManager");
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// The storage is marked cancelled here only while the status is not SAVING, so a save in
		// progress is allowed to run on.
		if ((status != PlaylistStatus.SAVING) && (playlistStorage != null) && (playlistStorage.isLoading() || playlistStorage.isSaving())) playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) playlistExpander.cancel();
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is handled here because onHandleIntent runs queued intents one at a time, so a
		// CANCEL waiting there would only arrive after the job it should stop. The next LOAD or
		// EXPAND clears the cancelled flag as it starts.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStorage != null) playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// A cancel reaches only the job it was sent for: an earlier job's flag and builder go.
				cancelled = false;
				playlistExpander = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null filename is left out of the error broadcast, because broadcastError skips
				// null extras.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading returns, and it wins even when a
					// playlist was read.
					if (cancelled || ((playlistStorage != null) && playlistStorage.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
			    		if (playlist != null) {
				    		Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Set before the broadcast so receivers calling getCurrentPlaylist see
				    		// the new playlist.
				    		currentPlaylist = playlist;
				    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    		broadcastManager.sendBroadcast(broadcastIntent);
			    		}
					} else {
			    		Intent messageIntent = new Intent();
			    		messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		// Carries the status that loadPlaylist left behind, such as STALE or
			    		// NOT_FOUND.
			    		messageIntent.putExtra(EXTRA_STATUS, status.name());
			    		messageIntent.putExtra(EXTRA_FILENAME, filename);
			    		broadcastManager.sendBroadcast(messageIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				cancelled = false; // a cancel reaches only the job it was sent for
				// Read once into a local so a concurrent setCurrentPlaylist cannot swap the
				// playlist mid-expand.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// A missing extra gives 0, and Resources.getStringArray(0) throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Kept in the field so a CANCEL on the main thread can reach the
								// running builder.
								playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.description = playlist.description;
									playlistExpander.artwork = playlist.artwork;
									playlistExpander.author = playlist.author;
									playlistExpander.copyright = playlist.copyright;
									expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancelled builder is reported as cancelled even if build() returned a
					// playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
				    		Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Replaced before broadcasting, as in the load branch.
				    		currentPlaylist = expandedPlaylist;
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				    		broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	// Stored before load() so that CANCEL and onDestroy can mark it as cancelled while it
    	// reads.
    	playlistStorage = new Playlist.PlaylistStorage();
    	if (playlistStorage != null) {
    		try {
	    		long now = System.currentTimeMillis();
    			playlistStorage.load(this, filename);
    			if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
    				long age = now - playlistStorage.timestamp;
		    		// A maxAge of zero or less accepts any age. A negative age (timestamp in
		    		// the future) counts as stale. For example, with maxAge 86400000 a file
		    		// modified two hours ago has age 7200000 and is FRESH.
		    		if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
			    		playlist = playlistStorage.createPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
			    		AudioService.onPlaylistLoaded(playlist);
		    		} else {
		    			setStatus(PlaylistStatus.STALE);
		    		}
    			} else if (playlistStorage.isFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException fnfe) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException ioe) {
    			ioe.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;		
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the storage used to load, so a later cancel targets the save instead.
			playlistStorage = new Playlist.PlaylistStorage(playlist);
			if (playlistStorage == null) return;
			try {
				playlistStorage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
				saved = false;
			}
		}
		// Every failure path, including a null playlist or filename, ends as ERROR_SAVING plus an
		// error broadcast.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	// commit() writes synchronously, so readStatus in other components sees the new status as
    	// soon as this returns.
    	persistStatus("STATUS", status);
	}

    private void persistStatus(String key, PlaylistStatus status) {
    	SharedPreferences persistedState = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if (persistedState != null) {
    		SharedPreferences.Editor editor = persistedState.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			editor.commit();
    		}
    	}
    }

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences persistedState = ctx.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	// valueOf throws IllegalArgumentException if the stored name no longer matches a
    	// PlaylistStatus constant.
    	if ((persistedState != null) && persistedState.contains("STATUS")) status = PlaylistStatus.valueOf(persistedState.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	return status;
    }

	static boolean isExpanding(ContextWrapper ctx) {
		// This reads the persisted value, so a status such as LOADING remains after the process
		// dies mid-job.
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while the manager holds a playlist that a load or an expansion is still working on, so
	 * its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast is still to come. A LOADING or EXPANDING
	 * status left stored by a process that has gone holds no playlist.
	 */
	static boolean hasPlaylist(ContextWrapper ctx) {
		return (currentPlaylist != null) && isLoadingOrExpanding(ctx);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns an intent to be sent to the PlaylistManager with action ACTION_LOAD,
	 * the given filename and no maximum age placed in extras
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio578955_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passes 0 explicitly, because omitting the extra would apply the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
    }
	
    private void broadcastError(String filename, String playlistId) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the current status field, so setStatus must run before this call.
		messageIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) messageIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(messageIntent);
    }
}
