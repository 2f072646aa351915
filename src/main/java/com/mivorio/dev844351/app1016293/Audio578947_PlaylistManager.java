/*
 * Runs playlist jobs one at a time on a background worker thread: loading a playlist from a named
 * file, expanding the current playlist with tracks from four string-array resources, and saving it
 * to a file. onStartCommand sees a cancel as soon as it arrives and marks the running job's
 * storage and builder, which onHandleIntent checks once loading or building returns. Each status
 * change is kept in a field and written to private shared preferences, so other components can
 * poll it through readStatus and the is-helpers. Results go out as local broadcasts, and the
 * loaded or expanded playlist is held in a static field shared across the process.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio578947_PlaylistManager extends IntentService {
	/**
	 * Set after a successful load or expand; read by the expand and save jobs and by callers
	 * through the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read and change them on the main thread.
	 */
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistStatus status;
	/**
	 * Set by a cancel intent and cleared when a load or expand job starts; a save job never clears
	 * or checks it.
	 */
	private volatile boolean cancelRequested ;
	private LocalBroadcastManager broadcastManager;

	public Audio578947_PlaylistManager() {
		super("Audio578947_PlaylistManager");
		// Preferences are not written until the first setStatus, so readStatus returns UNKNOWN
		// until then.
		status = PlaylistStatus.UNKNOWN;
	}
	
	private static final String ACTION_PREFIX = "com.mivorio.dev844351.app1016293.Audio578947.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * Extras use a different prefix from actions, without the Audio578947 segment, so senders and
     * receivers must use these exact keys.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev844351.app1016293.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * 86400000 ms is 24 hours; this default applies only when a load intent lacks the max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    private static final String PREFS_NAME = "com.mivorio.dev844351.app1016293.Audio578947.PlaylistManager";
    private static final String SETTING_STATUS = "STATUS";
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish, but a load or save under any other status is
    	// marked cancelled before the service goes.
    	if ( status != PlaylistStatus.SAVING ) {
    		if ( storage != null && (storage.isLoading() || storage.isSaving())) {
    			storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
    		}
    	}
    	if ( builder != null && (builder.isPending() || builder.isRunning())) {
    		builder.cancel();
    	}
    	super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	String action;
    	if ( intent != null ) {
    		action = intent.getAction();
	    	// This runs on the main thread before the intent is queued, so a cancel takes effect
	    	// while the worker is still busy with an earlier job.
	    	if ( ACTION_CANCEL.equals(action) ) {
	    		cancelRequested = true;
	    		if ( storage != null ) {
	    			storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
	    		}
	    		if ( builder != null ) {
	    			builder.cancel();
	    		}
	    		stopSelf();
	    	}
    	}
    	
		// The super call still queues the intent, cancel included, for onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// A cancel reaches only the job it was sent for: an earlier job's flag and builder go.
				cancelRequested = false;
				builder = null;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty name fails at once with ERROR_LOADING, without creating storage.
				if  ( fileName == null || "".equals(fileName) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError( fileName, null );
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				// Check if loading was cancelled ...
				if (cancelRequested 
						    || (storage != null && storage.isCancelled()) 
						    || (builder != null && builder.isCancelled())) {
					// A cancel that arrives during loading wins even if the playlist did load: the
					// result is dropped and reported as an error.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError( fileName, null );
					return;
				}
				if ( playlist != null ) {
					if ( playlist != null ) {
				    	final Intent notifyIntent = new Intent();
				    	notifyIntent.setAction(ACTION_PLAYLIST_LOADED);
				    	notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// The static field is updated before the broadcast, so receivers can read
				    	// the new playlist through getCurrentPlaylist.
				    	currentPlaylist = playlist;
				    	notifyIntent.putExtra(EXTRA_FILENAME, fileName);
				    	notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    	broadcastManager.sendBroadcast( notifyIntent );
					}
			    } else {
			    	final Intent notifyIntent = new Intent();
			    	notifyIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
			    	notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	// The status name here is whatever loadPlaylist last set, which lets receivers
			    	// tell STALE from NOT_FOUND or ERROR_LOADING.
			    	notifyIntent.putExtra(EXTRA_STATUS, status.name());
			    	notifyIntent.putExtra(EXTRA_FILENAME, fileName);
			    	broadcastManager.sendBroadcast( notifyIntent );
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				cancelRequested = false; // a cancel reaches only the job it was sent for
				Playlist expanded = null;
				final Playlist currentPlaylist = getCurrentPlaylist();
				if ( currentPlaylist == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError( null, null );
					return;
				}
				final String currentPlaylistId = currentPlaylist.id;
				// Each id defaults to 0 when absent and must name a string-array resource, since
				// getStringArray throws Resources.NotFoundException otherwise.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The save needs both the flag and a non-empty name; a null name passes this test,
				// and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = 
						!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Check if a cancel was requested ...
				if ( cancelRequested ) {
					// Only a cancel that arrived between the reset above and this point is caught
					// here; one sent while building reaches the builder instead.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError( null, currentPlaylist.id );
		        	return;
				} else if ( currentPlaylist != null ) {
					final Resources resources = getResources();
					if ( resources != null ) {
						// The builder is stored in the field before building, so onStartCommand
						// and onDestroy can cancel it while addTracks runs.
						builder = new Playlist.PlaylistBuilder( currentPlaylist.id, currentPlaylist.name );
						if ( builder != null ) {
							String[] fileNames = resources.getStringArray( filesResId );
							String[] titles = resources.getStringArray( titlesResId );
							String[] descriptions = resources.getStringArray( descriptionsResId );
							String[] trackTypes = resources.getStringArray( trackTypesResId );
						    builder.description = currentPlaylist.description;
						    builder.artwork = currentPlaylist.artwork;
						    builder.author = currentPlaylist.author;
						    builder.copyright = currentPlaylist.copyright;
							expanded = builder.addTracks( fileNames, titles, descriptions, trackTypes ).build();
						}
					}
				}
				// Check if the builder was cancelled ...
				if ( builder != null && builder.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError( null, currentPlaylistId );
					return;
				}
				if ( expanded != null ) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before the static field is replaced
					// and the broadcast goes out.
					AudioService.onPlaylistExpanded( expanded );
					if ( expanded != null ) {
				    	final Intent notifyIntent = new Intent();
				    	notifyIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				    	notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	setCurrentPlaylist(expanded);
				    	notifyIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				    	broadcastManager.sendBroadcast( notifyIntent );
					}
					// The save runs inside this same job, so receivers get the expanded broadcast
					// first and then a saved or error broadcast.
					if ( saveAfterExpanding ) {
				    	savePlaylist(expanded, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError( null, currentPlaylistId );
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set up front so that onDestroy during this job leaves the storage
				// alone.
				setStatus(PlaylistStatus.SAVING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			} else if ( ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

    /**
     * Returns the playlist only when storage loads it without cancel or failure and within the
     * allowed age; otherwise it returns null with the reason in status, which stays LOADING after
     * a cancel.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist result = null;
    	// The field holds this storage before load starts, so a cancel can mark it while loading
    	// runs.
    	storage = new Playlist.PlaylistStorage();
    	if (storage != null) {
			// The time is taken before loading, so time spent reading the file doesn't count
			// toward the playlist's age.
			final long now = System.currentTimeMillis();
			try {
		    		storage.load(this, fileName);
		        	if (storage.isCancelled() || storage.isFailed()) {
		                result = null;
		                if (storage.isFailed()) {
		                	setStatus(PlaylistStatus.ERROR_LOADING);
		                }
		        	} else {
		        		final long ageMillisecs = now - storage.timestamp;
		        		// A max age of 0 or less skips the check. With the 24-hour default, a
		        		// timestamp 25 hours old gives 90000000 > 86400000 and is STALE; a
		        		// timestamp in the future gives a negative age and is STALE too.
		        		if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
		        			setStatus(PlaylistStatus.STALE);
		        			result = null;
		        		} else {
		                	result = storage.createPlaylist(this);
		                	setStatus(PlaylistStatus.FRESH);
		                	AudioService.onPlaylistLoaded(result);
		                }
		        	}
			} catch (FileNotFoundException e) {
				// A missing file gets NOT_FOUND, kept apart from read errors, which get
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
	   		} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
	        }
    	}
	    return result;
    }
    
    private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, as when nothing is loaded yet, or a missing name reports ERROR_SAVING
		// before any storage is made.
		if ( playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError( fileName, null );
			return;
	    }
		setStatus(PlaylistStatus.SAVING);
    	// Replacing the field lets a cancel from onStartCommand reach this save.
    	storage = new Playlist.PlaylistStorage(playlist);
		if (storage == null) {
			return;
		}
		try {
			storage.save(this, fileName);
	    	setStatus(PlaylistStatus.SAVED);
	    	broadcastSaved( fileName );
	    	return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError( fileName, null );
    }
    
    /**
     * The field feeds broadcasts from this instance, and the stored copy lets readStatus see it
     * from any context.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(SETTING_STATUS, status);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = 
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the job's broadcast is sent.
				editor.commit();
			}
   		}
    }
    
    static PlaylistStatus readStatus(ContextWrapper cw) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
		cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ( prefs != null && prefs.contains(SETTING_STATUS) ) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			result = PlaylistStatus.valueOf(prefs.getString(SETTING_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
    }
    
    /**
     * These helpers read the stored status, not the field, so they work without a reference to the
     * running service.
     */
    static boolean isExpanding(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = 
		new Intent(ACTION_LOAD, null, context, Audio578947_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
		// through this intent is never STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
    private void broadcastSaved(String fileName) {
    	final Intent notifyIntent = new Intent();
    	notifyIntent.setAction(ACTION_PLAYLIST_SAVED);
    	notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	notifyIntent.putExtra(EXTRA_FILENAME, fileName);
    	broadcastManager.sendBroadcast( notifyIntent );
    }
    
    private void broadcastError( String fileName, String playlistId ) {
    	final Intent notifyIntent = new Intent();
    	notifyIntent.setAction(ACTION_ERROR);
    	notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The current status name is always included; file name and playlist id are added only
    	// when non-null.
    	notifyIntent.putExtra(EXTRA_STATUS, status.name());
    	if ( fileName != null ) {
    		notifyIntent.putExtra(EXTRA_FILENAME, fileName);
    	}
    	if ( playlistId != null ) {
    		notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast( notifyIntent );
    }

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

}
