/*
 * Loads, expands and saves playlists on the IntentService worker thread, reports each outcome as a
 * local broadcast, and writes the current status to shared preferences so other components can
 * read it through the static helpers. onStartCommand runs on the main thread and handles CANCEL at
 * once, because the worker takes intents one at a time and would reach a queued cancel only after
 * the running job ended. LOAD replaces the static current playlist from a file, EXPAND builds a
 * new playlist from four string-array resources plus the current playlist's metadata, and SAVE
 * writes the current playlist. The loader, expander and cancelled fields are shared between the
 * two threads.
 */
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

public class Audio578925_PlaylistManager extends IntentService
{

	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND set it on success, while
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
	 * copy its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so this and the
	 * next two fields are volatile.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistStorage loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	private LocalBroadcastManager broadcastManager = null;

	public Audio578925_PlaylistManager()
	{
		// The IntentService constructor uses this name for its worker thread.
		super(Audio578925_PlaylistManager.class.getSimpleName());
	}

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
		// onCreate runs before any intent is handled, so the broadcast sends can rely on this
		// field being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy()
	{
		// While SAVING, the storage object is not marked cancelled on destroy, so a running save
		// is not interrupted; loads and builds are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// The cancel marks the flag and any live storage or builder, so the job running on the
			// worker can see it while it is still in progress.
			if (getActionPrefix().concat("action.CANCEL").equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues every intent to the worker, CANCEL included, where it reaches the
		// no-op branch.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (getActionPrefix().concat("action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				// A cancel reaches only the job it was sent for: an earlier job's flag and builder go.
				cancelled = false;
				expander = null;
				final String filename = intent.getStringExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILENAME");
				// The default is one day. A value of 0 or less turns the age check off.
				final long maxAgeMs = intent.getLongExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename skips loading and ends in ERROR_LOADING with an
				// error broadcast.
				if (filename != null && !"".equals(filename))
				{
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMs);
					// The cancel is checked after loading returns, so a cancel that arrives
					// mid-load gives CANCELLED_LOADING even when a playlist came back.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction(getActionPrefix().concat("broadcast.PLAYLIST_LOADED"));
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only after a non-cancelled load that
							// returned a playlist.
							currentPlaylist = loadedPlaylist;
							resultIntent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILENAME", filename);
							resultIntent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
					}
					else
					{
						Intent resultIntent = new Intent();
						resultIntent.setAction(getActionPrefix().concat("broadcast.PLAYLIST_NOT_LOADED"));
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is the one loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						resultIntent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.STATUS", status.name());
						resultIntent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(resultIntent);
					}
					return;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else if (getActionPrefix().concat("action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				cancelled = false; // a cancel reaches only the job it was sent for
				// A local copy keeps the job on one playlist even if the static field changes
				// during the build.
				final Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String id = unexpandedPlaylist.id;
				// Each of the four ids is looked up with getStringArray, so all four must name
				// string-array resources.
				final int filesResId = intent.getIntExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILENAME");
				// Saving needs the flag and a filename other than the empty string; a null
				// filename passes here, but savePlaylist rejects it and reports ERROR_SAVING.
				final boolean saveExpanded = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist = null;
				// Catches a cancel that onStartCommand set after the flag was reset above.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				}
				else if (unexpandedPlaylist != null)
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						// The builder goes into the shared field before tracks are added, so a
						// CANCEL or onDestroy can call cancel on it mid-build.
						expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
						if (expander != null)
						{
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = unexpandedPlaylist.author;
							expander.artwork = unexpandedPlaylist.artwork;
							expander.description = unexpandedPlaylist.description;
							expander.copyright = unexpandedPlaylist.copyright;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during addTracks or build is reported with the id read before the build
				// started.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before it replaces currentPlaylist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						Intent resultIntent = new Intent();
						resultIntent.setAction(getActionPrefix().concat("broadcast.PLAYLIST_EXPANDED"));
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist becomes the expanded one in the same step that
						// builds the EXPANDED broadcast.
						currentPlaylist = expandedPlaylist;
						resultIntent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
					if (saveExpanded)
					{
						// The save runs after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
				}
			}
			else if (getActionPrefix().concat("action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILENAME");
				// A null current playlist or an empty filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
				return;
			}
			else if (getActionPrefix().concat("action.CANCEL").equals(action))
			{
				//NOOP
				//already handled in onStartCommand
				return;
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads without cancel or failure and is fresh;
	 * otherwise it returns null with the status set. Example: with the one-day default of
	 * 86,400,000 ms, a file stamped 25 hours ago has an age of 90,000,000 ms and becomes STALE,
	 * and a timestamp in the future gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist loadedPlaylist = null;
		// Kept in the shared field so a cancel can mark it while load runs.
		loader = new Playlist.PlaylistStorage();
		if (loader != null)
		{
			try
			{
				// The clock is read before loading, so the load time is not counted in the
				// playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					final long ageOfPlaylist = now - loader.timestamp;
					if (maxAgeMillis > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loadedPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told of the playlist here, before onHandleIntent checks
						// for a cancel, so it is notified even when the load is later reported as
						// cancelled.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Java requires this catch to come before IOException, because
				// FileNotFoundException is its subclass; a missing file becomes NOT_FOUND instead
				// of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Success sets SAVED and sends PLAYLIST_SAVED; a null playlist, a null or empty filename, or
	 * an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared storage object, so a CANCEL can mark this save while onDestroy
			// leaves it alone during SAVING.
			loader = new Playlist.PlaylistStorage(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here keeps a successful save off the error path below.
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

	/**
	 * The field serves broadcasts from this instance, and the preference serves the static queries
	 * from other components.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus("STATUS", newStatus);
	}

	private void putStatus(String key, PlaylistStatus newStatus)
	{
		final String prefsName = "com.mivorio.dev844351.app1016293.Audio578925.PlaylistManager";
		final SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the status is stored before the worker moves on
				// to the next step.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String prefsName = "com.mivorio.dev844351.app1016293.Audio578925.PlaylistManager";
		final SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			status = prefs.contains("STATUS") ?
				PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(getActionPrefix().concat("action.LOAD"), null, context, Audio578925_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns the age check off, so a load started from this intent never
		// ends as STALE.
		intent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastSaved(final String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix().concat("broadcast.PLAYLIST_SAVED"));
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * STATUS is always attached; the filename and playlist id are attached only when they are
	 * non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix().concat("broadcast.ERROR"));
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev844351.app1016293.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Every action and broadcast name is built by appending a suffix to this prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev844351.app1016293.Audio578925.PlaylistManager.";
	}

}
