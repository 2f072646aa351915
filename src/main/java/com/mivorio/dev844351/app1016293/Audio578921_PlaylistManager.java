/*
 * An IntentService that loads a playlist file, rebuilds the current playlist from string-array
 * resources, and saves a playlist, reporting each outcome by local broadcast. Load, expand and
 * save jobs run one at a time in onHandleIntent. A cancel is acted on earlier, in onStartCommand,
 * where it raises a flag and cancels the active storage or builder object that the running job
 * later checks. Every step records a PlaylistStatus both in a field and in shared preferences, so
 * the static helpers can ask about progress from any context. The static current playlist is
 * replaced by a successful load or expansion, and expand and save work from it.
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

// Helper class for loading, expanding and saving playlists
public class Audio578921_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.mivorio.dev844351.app1016293.Audio578921.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev844351.app1016293.Audio578921.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev844351.app1016293.Audio578921.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev844351.app1016293.Audio578921.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev844351.app1016293.Audio578921.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev844351.app1016293.Audio578921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev844351.app1016293.Audio578921.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev844351.app1016293.Audio578921.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev844351.app1016293.Audio578921.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev844351.app1016293.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev844351.app1016293.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev844351.app1016293.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev844351.app1016293.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev844351.app1016293.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev844351.app1016293.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev844351.app1016293.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * 86400000 ms is 24 hours, the age limit a load uses when its intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	private static final String PREFS_NAME = "com.mivorio.dev844351.app1016293.Audio578921.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Written by the worker thread and read in onDestroy, which runs on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Also reached from onStartCommand and onDestroy, which mark it CANCELLED from the main thread
	 * while a job may still be using it.
	 */
	private volatile Playlist.PlaylistStorage playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Raised only by a cancel intent in onStartCommand; reset when each load or expand job starts.
	 */
	private volatile boolean cancelled;
	
	public Audio578921_PlaylistManager()
	{
		super("Audio578921_PlaylistManager");
	}
    
	public static String getActionPrefix()
	{
		return "com.mivorio.dev844351.app1016293.Audio578921.PlaylistManager.";
	}
		
	/**
	 * Static, so it outlives each service instance; set by setCurrentPlaylist and by a successful
	 * load or expansion, and read when expanding and saving.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
		// While the status is SAVING, destruction leaves the storage object alone, so a save in
		// progress is not marked cancelled; otherwise an active load or save is.
		if (status != PlaylistStatus.SAVING)
		{
			if ( playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()) )
				playlistLoader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}
    	
    	if ( playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()) )
			playlistExpander.cancel();
    	
    	super.onDestroy();
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    if (intent != null)
	    {
	    	final String action = intent.getAction();    	
	    	// Handled here because onHandleIntent takes queued intents one at a time, so a cancel
	    	// queued behind a running job would only be seen after that job ended. The intent is
	    	// still passed on to super below, and onHandleIntent then does nothing with it.
	    	if ( ACTION_CANCEL.equals(action) )
	    	{
	    		cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
	    	}
	    }
	
	    return super.onStartCommand(intent, flags, startId);
	}
    
	@Override
	protected void onHandleIntent(Intent intent)
	{
	    if (intent != null)
	    {
	    	final String action = intent.getAction();

	    	if ( ACTION_LOAD.equals(action) )
	    	{
    			setStatus(PlaylistStatus.LOADING);
    			// A cancel reaches only the job it was sent for: an earlier job's flag and builder go.
    			cancelled = false;
    			playlistExpander = null;
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// A max age of zero or less turns off the staleness check in loadPlaylist.
	    		long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	    		// An absent or empty filename is reported as ERROR_LOADING without touching
	    		// storage.
	    		if ( filename != null && !"".equals(filename) )
	    		{
	    			Playlist pl = loadPlaylist(filename, maxAgeMs);
	    			// Checked after the load returns; if any cancel source is set, the loaded
	    			// playlist is dropped rather than broadcast.
	    			if ( cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander !=null && playlistExpander.isCancelled()) )
    				{
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
    				}
	    			else
	    			{
	    				// A null playlist carries whichever status loadPlaylist left: STALE,
	    				// NOT_FOUND or ERROR_LOADING.
	    				if ( pl == null )
	    				{
	    		    		Intent broadcastIntent = new Intent();
	    		    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    		    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    		    		// Broadcasts the Intent to receivers in this application.
	    		    		broadcaster.sendBroadcast(broadcastIntent);
	    				}
	    				else
	    					postLoadProcess(pl, filename);
	    			}
	    		}
	    		else
	    		{
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    		}
	    	}
	    	else if ( ACTION_EXPAND.equals(action) )
	    	{
    			setStatus(PlaylistStatus.EXPANDING);
    			cancelled = false; // a cancel reaches only the job it was sent for
    			boolean didExpand = false;
    			// Local copy, so a setCurrentPlaylist call during the job does not change which
    			// playlist is expanded.
    			Playlist toExpand = currentPlaylist;
	    		Playlist expanded = null;
	    		if (toExpand != null)
	    		{
	    			String id = toExpand.id;
	    			// Each resource ID defaults to 0 when its extra is absent, so the caller has
	    			// to supply all four for getStringArray to find the arrays.
	    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// Example: a null filename passes the empty check, so keep can be true, and
	    			// savePlaylist then reports ERROR_SAVING.
	    			boolean keep = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    				// The flag was reset when this job started, so only a cancel arriving since
    				// then stops the job here, before any resources are read.
    				if ( cancelled )
    				{
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, toExpand.id);
    					return;
    				}
    				else
    				{
    					Resources res = toExpand != null ? getResources() : null;
    					if ( res != null )
    					{
	    					this.playlistExpander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.name);
	    					if ( this.playlistExpander != null )
	    					{
	    						String[] files = res.getStringArray(filesResId);
	    						String[] titles = res.getStringArray(titlesResId);
	    						String[] descriptions = res.getStringArray(descsResId);
	    						String[] trackTypes = res.getStringArray(typesResId);
		    					playlistExpander.description = toExpand.description;
		    					playlistExpander.artwork = toExpand.artwork;
		    					playlistExpander.author = toExpand.author;
		    					playlistExpander.copyright = toExpand.copyright;
		    					expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
	    					}
    					}
    				}
    				// Checked after building, because a cancel from onStartCommand can cancel the
    				// builder while addTracks or build runs; a cancelled build is reported even if
    				// it returned a playlist.
    				if ( this.playlistExpander != null && this.playlistExpander.isCancelled() )
    				{
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, id);
    				}
    				else
    				{
    					if (expanded != null)
    					{
    						// The status is set to EXPANDED before AudioService is told and before
    						// postExpandProcess replaces the current playlist and broadcasts.
    						setStatus(PlaylistStatus.EXPANDED);
    						AudioService.onPlaylistExpanded(expanded);
    						postExpandProcess(expanded);
    						didExpand = true;
    					}
    					else
    					{
    						setStatus(PlaylistStatus.ERROR_EXPANDING);
    						broadcastError(null, id);
    					}
    				}
    				// Saving follows only a successful expansion that was not cancelled; the
    				// stored status then moves on to SAVING and ends at SAVED or ERROR_SAVING.
    				if ( didExpand && keep )
    					savePlaylist(expanded, filename);
	    		}
	    		else
				{
	    			// With no current playlist the error broadcast carries neither a filename nor
	    			// an id.
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
				}
	    	}	
	    	else if ( ACTION_SAVE.equals(action) )
	    	{
    			setStatus(PlaylistStatus.SAVING);
	    		// Saves whatever playlist is current when the job runs; if none is set,
	    		// savePlaylist reports ERROR_SAVING.
	    		Playlist pl = currentPlaylist;
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		savePlaylist(pl, filename);
	    	}
	    	else if ( ACTION_CANCEL.equals(action) )
	    	{
	    		// Nothing to do here - cancelling is handled in onStartCommand.
	    	}
	    }
	}
	

	/**
	 * Returns a playlist only when the load finished without cancel or failure and the file is
	 * young enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING. On
	 * cancel it returns null and leaves the status LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs)
	{
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistStorage();
	    if ( playlistLoader != null )
		{
	    	try
	    	{
	    		// Taken before load, so the time load takes does not count toward the age.
	    		long now = System.currentTimeMillis();
	    		playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					long age = now - playlistLoader.timestamp;
					// Example: with the 24-hour limit, a timestamp 25 hours before now gives age
					// 90000000, which is over 86400000, so STALE. A timestamp later than now gives
					// a negative age and is STALE too.
					if ( maxAgeMs > 0L && (age < 0L || age > maxAgeMs) )
						setStatus(PlaylistStatus.STALE);
					else
					{
						result = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the load before the caller's PLAYLIST_LOADED
						// broadcast goes out.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (playlistLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so this catch must come first for a
				// missing file to become NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
	    return result;
	}
	
	/**
	 * Each success sets SAVED, broadcasts and returns; an IOException falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		if ( pl == null || filename == null || "".equals(filename) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The new storage object replaces any load's, so a cancel or onDestroy during the save
			// reaches this one.
			this.playlistLoader = new Playlist.PlaylistStorage(pl);
			if (this.playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Each change is committed to shared preferences, so readStatus sees it from another context.
	 * Because commit runs here and in every caller, jobs wait on the write.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
    	storeStatus(PREFS_STATUS, status);
	}
	
	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Gives UNKNOWN when no status is stored; valueOf throws if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREFS_STATUS))
				result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True while the manager holds a playlist that a load or an expansion is still working on, so
	 * its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast is still to come. A LOADING or EXPANDING
	 * status left stored by a process that has gone holds no playlist.
	 */
	static boolean hasPlaylist(ContextWrapper context)
	{
		return currentPlaylist != null && isLoadingOrExpanding(context);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sets the max age to 0, so a file loaded this way is never treated as stale.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audio578921_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * The current playlist is replaced before the broadcast, so receivers that call
	 * getCurrentPlaylist get the new one.
	 */
	private void postLoadProcess(Playlist pl, String filename)
	{
		if (pl != null)
		{
    		Intent broadcastIntent = new Intent();
    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio578921_PlaylistManager.currentPlaylist = pl;
   		    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
    		// Broadcasts the Intent to receivers in this application.
    		broadcaster.sendBroadcast(broadcastIntent);
		}
	}
	
	private void postExpandProcess(Playlist pl)
	{
		if (pl != null)
		{
    		Intent broadcastIntent = new Intent();
    		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio578921_PlaylistManager.currentPlaylist = pl;
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
    		// Broadcasts the Intent to receivers in this application.
    		broadcaster.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		// Broadcasts the Intent to receivers in this application.
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status extra is the current field value, so each caller sets the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		// Broadcasts the Intent to receivers in this application.
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
