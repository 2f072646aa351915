/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a stored
 * playlist and checks its age, EXPAND rebuilds the loaded playlist from four resource string
 * arrays and can then save it, and SAVE writes the loaded playlist to a file. Each step records
 * its progress through setStatus, and each job ends with a local broadcast. The static
 * loadedPlaylist links the jobs: LOAD and EXPAND set it, and EXPAND and SAVE read it. CANCEL is
 * handled on the main thread and reaches a running job through the shared storage, builder and
 * cancelled fields, which the job checks once its long step returns.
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

/**
 * IntentService to handle the loading, expanding, and saving of playlists.
 * Results are sent as local broadcasts. The latest status is also stored in the
 * shared preferences, so it can be read at any time through getStatus().
 * An action.CANCEL request marks the current loading or expanding job as cancelled;
 * the job notices this and stops on its own.
 */
public class Audio578931_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance; it is set before the loaded or expanded
	 * broadcast goes out.
	 */
	private static Playlist loadedPlaylist;	
	
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistBuilder builder;

	/**
	 * Set by a CANCEL; each LOAD and EXPAND clears it as it starts, so it applies to the job it was
	 * sent for only.
	 */
	private volatile boolean cancelled;
	/**
	 * Broadcasts send this in-memory copy's name; setStatus also stores it in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager localBroadcastManager;


	/**
	 * Every action and broadcast name is this prefix plus a suffix, such as "action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev844351.app1016293.Audio578931.PlaylistManager.";
	}
	
	public Audio578931_PlaylistManager() {
		super("Audio578931_PlaylistManager");
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent, so the broadcast helpers can use this.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loading or expanding still in progress
		if (status != PlaylistStatus.SAVING) {
			// While the status is SAVING, the storage is left as it is, so the write in progress
			// is not marked cancelled.
			if (storage != null && (storage.isLoading() || storage.isSaving())) {
				storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * onHandleIntent takes intents in order, so a CANCEL queued there would only run after the
	 * current job. Handling it here lets it reach the job while it runs. The intent is still
	 * passed to super and queued, where it matches no action and does nothing.
	 */
	@Override public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			} 
		}
			
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action  = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// A cancel reaches only the job it was sent for: an earlier job's flag and builder go.
				cancelled = false;
				builder = null;
				// The default is 60*60*24*1000 = 86,400,000 ms, one day, used when the extra is
				// absent.
				final String filename = intent.getStringExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.MAX_AGE_MILLISECS", 60*60*24*1000);
				Playlist playlist;
				// A missing or empty name ends with ERROR_LOADING; with a null name the error
				// broadcast has no FILENAME extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Any of the three cancel signals outweighs the result, even when a playlist
					// was read. The builder was cleared above, so only one set since then counts.
					if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// A null result means loadPlaylist already set NOT_FOUND, STALE or
						// ERROR_LOADING, and that name goes out with the broadcast.
						broadcastPlaylistNotLoaded(filename);
					}				
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				cancelled = false; // a cancel reaches only the job it was sent for
				// Read once into a local, so the whole job works on one playlist.
				final Playlist origPlaylist = loadedPlaylist;
				if (origPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				// A missing resource id defaults to 0.
				final int filesResId = intent.getIntExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				// The flag was cleared just above, so it is true only if a CANCEL arrived in
				// between.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					return;
				} else {
					if (origPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder keeps the original id, name and metadata, and takes its
							// tracks from the four parallel arrays.
							builder  = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.name);
							if (builder != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								builder.copyright = origPlaylist.copyright;
								builder.author = origPlaylist.author;
								builder.description = origPlaylist.description;
								builder.artwork = origPlaylist.artwork;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// See if we were cancelled while building and return a status and broadcast appropriately
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist before the broadcast is sent.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylist.id);
				}
				
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes the static playlist; if there is none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
		}
	}
	
	/**
	 * Returns null when the read is cancelled, fails, finds no file or finds stale data, and sets
	 * the matching status. The one exception is a cancel, where the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist ret = null;
		// The storage is published before load so that a CANCEL can mark it during the read.
		storage = new Playlist.PlaylistStorage();
		
		if (storage != null) {
			try {
				// The time is taken before the read, so the read's own duration does not add to
				// the data's age.
				long curTime = System.currentTimeMillis();
				storage.load(this, filename);
				
				if (storage.isCancelled() || storage.isFailed()) {
					// Cancelled or failed while reading: give up
					ret = null;
					if (storage.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long fileTime = storage.timestamp;
					long dataAgeMilliSecs = curTime - fileTime;
					// With maxAge 3,600,000 and a timestamp 5,400,000 ms before curTime, the age
					// 5,400,000 exceeds the limit, so the data is STALE. A future timestamp gives
					// a negative age and is also STALE. A maxAge of 0 or less skips the check.
					if (maxAgeMilliSecs > 0 && (dataAgeMilliSecs < 0 || dataAgeMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						ret = null;
					} else {
						// The status becomes FRESH and AudioService is notified; the broadcast is
						// left to onHandleIntent.
						ret = storage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
				}
				
			} catch (FileNotFoundException e) {
				ret = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				ret = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return ret;
	}
	
	/**
	 * Only a completed save returns early. A null playlist, a null or empty name, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the shared storage, so a later CANCEL or onDestroy sees the storage
			// being written.
			storage = new Playlist.PlaylistStorage(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Other components read the status from preferences through getStatus, so the field and the
	 * preference are updated together.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev844351.app1016293.Audio578931." + "PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the stored status is current before the
				// broadcast that follows.
				editor.commit();
			} 
		} 
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev844351.app1016293.Audio578931." + "PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			} 
		} 
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio578931_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the age check, so a stored playlist loads however old it
		// is.
		intent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
	        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        // The playlist is stored before sending, so receivers calling getLoadedPlaylist see
	        // it.
	        loadedPlaylist = playlist;
	        intent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILENAME", filename);
	        intent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	        localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
	        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        loadedPlaylist = playlist;
	        intent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	        localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included; the filename and id are added only when they are
        // non-null.
        intent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	intent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	intent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
	}
	
}
