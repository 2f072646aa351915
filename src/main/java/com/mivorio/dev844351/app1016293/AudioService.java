/*
 * Plays a playlist's tracks and keeps the audio screens informed. Commands come in through
 * onStartCommand. play, moveTo, waitForPlaylist and onCompletion all go through startTrack, which
 * resets the MediaPlayer, sets a data source and prepares asynchronously, and onPrepared then
 * starts playback. Every state change goes through setState, which mirrors the state into the
 * playlist, broadcasts it and stops the service once playback has stopped. Playlists that arrive
 * from other threads are handed to the main thread by offer and merged in takePlaylist.
 */
package com.mivorio.dev844351.app1016293;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The app's player, started and bound by the audio screens. It plays the current track of a
 * Playlist with MediaPlayer (an asset under the playlist's asset folder, a local file or a URL),
 * takes its commands as start intents (the get*Action names; PLAY with TRACK_INDEX), moves on at
 * the end of a track by the playlist's order and repeat mode, and tells the screens what it does
 * through local broadcasts: STATE_CHANGED (STATE, a PlayerState name; PLAYER_TYPE),
 * NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT), POSITION_CHANGED (SEEK_POSITION, after a seek),
 * TRACK_CHANGED and ERROR (ERROR_MESSAGE). Everything runs on the main thread, except the static
 * calls of the playlist managers, which post to it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * The names of these values are sent in the STATE extra, so renaming one changes what the
	 * screens receive.
	 */
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.mivorio.dev844351.app1016293.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	/** The STATUS extra of a playlist manager's broadcasts (a PlaylistStatus name). */
	private static final String EXTRA_MANAGER_STATUS = PREFIX + "PlaylistManager.extra.STATUS";

	/**
	 * The running service: the playlist managers reach it through onPlaylistLoaded and
	 * onPlaylistExpanded, from their worker threads.
	 */
	private static volatile AudioService instance;

	/** Where the next track that is prepared starts, in ms; used once, then 0 again. */
	public int resumePosition;

	/**
	 * On the main looper, so that offer moves playlist updates from worker threads onto the thread
	 * that owns the player.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private Playlist playlist;
	/** The track the player holds; the playlist's current index may have moved on from it. */
	private AudioItem currentItem;
	/** The audio cache's download of the current track that the player plays; null when none. */
	private String cachedPath;
	private String nowPlayingText = "";
	/** PLAY of the paused current track resumes it (set by pause) rather than starting it over. */
	private boolean autoResume;
	/**
	 * Comes from the bind or PLAY intent and is sent back with every STATE_CHANGED; the value is
	 * only passed along, never read here.
	 */
	private int playerType;
	/** A PLAY for a playlist the service does not hold waits for its manager to load it. */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	/**
	 * Registered only while a playlist load is awaited; endWait unregisters it.
	 */
	private BroadcastReceiver managerReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		player = new MediaPlayer();
		// The partial wake lock keeps the CPU running during playback with the screen off; it
		// needs the WAKE_LOCK permission.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		// Set only once the player is fully set up, since offer may use it from another thread
		// straight away.
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// If the extra is missing, the type already held is kept.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
			// A PLAY with no playlist id, or with the id of the playlist held, plays at once; any
			// other id first has to be loaded.
			if (playlistId == null || (playlist != null && playlistId.equals(playlist.id))) {
				play(index);
			} else {
				waitForPlaylist(intent, playlistId, index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			// next and previous move the playlist's index themselves and return -1 when there is
			// nowhere to go, and moveTo then does nothing.
			moveTo(playlist.next(Playlist.AdvanceReason.MANUAL));
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			moveTo(playlist.previous());
		}
		// stopSelf(startId) ends the service only if no later start has arrived, so a command that
		// leaves nothing playing does not keep it alive.
		if (state == PlayerState.Stopped) {
			stopSelf(startId);
		}
		// After the process is killed the service is not restarted, so a stale command is never
		// replayed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cleared only if it still points here, so a newer instance set in between is left in
		// place.
		if (instance == this) {
			instance = null;
		}
		endWait();
		// Drops any takePlaylist runnables still queued, so none runs against a released player.
		handler.removeCallbacksAndMessages(null);
		player.release();
		super.onDestroy();
	}

	/** Called by the playlist managers (worker thread) with a playlist they have loaded. */
	public static void onPlaylistLoaded(Playlist playlist) {
		offer(playlist);
	}

	/**
	 * Called by the playlist managers (worker thread) with a playlist they have expanded.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		offer(playlist);
	}

	private static void offer(final Playlist fresh) {
		// instance is read once; the posted runnable checks it again, so a playlist meant for a
		// service destroyed in the meantime is dropped.
		final AudioService service = instance;
		if (service != null && fresh != null) {
			service.handler.post(new Runnable() {
				public void run() {
					if (instance == service) {
						service.takePlaylist(fresh);
					}
				}
			});
		}
	}

	/**
	 * A fresh playlist of the id the service waits for is played from the waiting track. One of
	 * the id the service holds replaces it: the track playing stays current, the repeat mode and
	 * play order stay the user's.
	 */
	private void takePlaylist(Playlist fresh) {
		// An empty playlist is ignored; so is one that is neither awaited nor a newer copy of the
		// playlist held.
		if (fresh.size() == 0) {
			return;
		}
		if (fresh.id != null && fresh.id.equals(pendingPlaylistId)) {
			// The awaited index is used only if it is valid in the fresh list; otherwise play
			// starts from the first track.
			fresh.setCurrentIndex(fresh.isValidIndex(pendingTrackIndex) ? pendingTrackIndex : 0);
			playlist = fresh;
			startTrack();
		} else if (playlist != null && playlist != fresh && playlist.matches(fresh)) {
			// The track playing is looked up as an item first and then by uri alone. For example,
			// if a feed refresh changed the title, indexOf gives -1 but indexOfUri still finds the
			// track.
			int index = currentItem == null ? -1 : fresh.indexOf(currentItem);
			if (index == -1 && currentItem != null) {
				index = fresh.indexOfUri(currentItem.uri);
			}
			if (index != -1) {
				fresh.setCurrentIndex(index);
			}
			fresh.repeatMode = playlist.repeatMode;
			// Shuffle runs only when the user's order differs from that of the fresh list, so an
			// already shuffled fresh list is not shuffled again.
			if (fresh.playbackOrder != playlist.playbackOrder) {
				fresh.playbackOrder = playlist.playbackOrder;
				if (fresh.playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
					fresh.shuffle();
				}
			}
			fresh.playerState = state;
			playlist = fresh;
		}
	}

	/**
	 * Sends the PLAY's load intent to the playlist's manager and waits, Preparing, for
	 * onPlaylistLoaded; the manager's NOT_LOADED or a load error ends the wait with an ERROR.
	 */
	private void waitForPlaylist(Intent intent, String playlistId, int index) {
		endWait();
		// The reset stops whatever was playing before, since the new playlist is not here yet.
		player.reset();
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		final String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		String title = intent.getStringExtra(EXTRA_TITLE);
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		currentItem = null;
		nowPlayingText = title != null ? title : "";
		if (prefix != null) {
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			managerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String status = intent.getStringExtra(EXTRA_MANAGER_STATUS);
					// Any NOT_LOADED broadcast, or an ERROR broadcast whose status is a failed or
					// cancelled load, ends the wait; other ERROR statuses are ignored.
					if (intent.getAction().equals(prefix + "broadcast.PLAYLIST_NOT_LOADED")
							|| PlaylistStatus.ERROR_LOADING.name().equals(status)
							|| PlaylistStatus.CANCELLED_LOADING.name().equals(status)) {
						fail();
					}
				}
			};
			broadcaster.registerReceiver(managerReceiver, filter);
		}
		// Preparing and the title go out before the load is sent, so the screens show the pending
		// track even if fail follows at once.
		setState(PlayerState.Preparing);
		sendNowPlayingText();
		try {
			if (loadIntent == null) {
				fail();
			} else {
				loadIntent.send();
			}
		} catch (PendingIntent.CanceledException e) {
			fail();
		}
	}

	private void endWait() {
		// Clearing the pending id means that a playlist loaded later is not started by
		// takePlaylist.
		pendingPlaylistId = null;
		if (managerReceiver != null) {
			broadcaster.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	/** The screens send the playlist's current index, -1 when it has none: that is the first. */
	private void play(int index) {
		if (index == -1) {
			index = 0;
		}
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		// A paused track resumes only when pause set autoResume and the requested index is still
		// the current item; any other case starts the track again from the beginning.
		if (state == PlayerState.Paused && autoResume && playlist.isCurrentIndex(index)
				&& AudioItem.areSame(currentItem, playlist.getItem(index))) {
			player.start();
			setState(PlayerState.Playing);
		} else {
			playlist.setCurrentIndex(index);
			startTrack();
		}
	}

	private void moveTo(int index) {
		if (index != -1) {
			// startTrack plays the playlist's current item, which next or previous has already
			// moved.
			startTrack();
		}
	}

	/** Prepares the playlist's current track; it plays once prepared (onPrepared). */
	private void startTrack() {
		// Starting a track ends any wait for a playlist load.
		endWait();
		currentItem = playlist.getCurrentItem();
		cachedPath = null;
		// With no title, the uri is shown instead.
		nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
		// The reset puts the MediaPlayer back in its idle state, the only state that accepts a new
		// data source.
		player.reset();
		setState(PlayerState.Preparing);
		send(new Intent(BROADCAST_TRACK_CHANGED));
		sendNowPlayingText();
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.assetFolder;
				AssetFileDescriptor descriptor = getAssets().openFd(
						folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
				try {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				} finally {
					// MediaPlayer allows the caller to close the descriptor once setDataSource has
					// returned.
					descriptor.close();
				}
			} else {
				// A local path, a file: uri or a URL; a URL that the audio cache holds plays from
				// its download.
				cachedPath = getCachedPath(currentItem.uri);
				player.setDataSource(cachedPath != null ? cachedPath : currentItem.uri);
			}
			// The result comes later through onPrepared or onError.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			fail();
		}
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			// Allows the next PLAY of this same track to resume it rather than restart it.
			autoResume = true;
			setState(PlayerState.Paused);
		} else if (state == PlayerState.Preparing) {
			// Nothing plays yet, so there is nothing to hold.
			stop();
		}
	}

	private void stop() {
		endWait();
		// Stopping while already stopped sends no broadcast.
		if (state != PlayerState.Stopped) {
			player.reset();
			setState(PlayerState.Stopped);
		}
	}

	/** Stops, and tells the screens that the track could not be played. */
	private void fail() {
		endWait();
		// Unlike stop, fail always resets the player and broadcasts Stopped and ERROR, even when
		// nothing was playing.
		player.reset();
		setState(PlayerState.Stopped);
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, nowPlayingText));
		send(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// The seek happens before start, and the position is cleared so that later tracks start
		// from 0.
		if (resumePosition > 0) {
			mediaPlayer.seekTo(resumePosition);
			resumePosition = 0;
		}
		mediaPlayer.start();
		setState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// next with COMPLETED returns -1 when the repeat mode gives no further track, and playback
		// then stops.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED) != -1) {
			startTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition()));
	}

	private void setState(PlayerState state) {
		this.state = state;
		if (playlist != null) {
			// The playlist carries the state as well, so the screens that share it can read the
			// player's state from it.
			playlist.playerState = state;
		}
		send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
		if (state == PlayerState.Stopped) {
			// stopSelf does not end a service that is still bound; it ends once the last client
			// unbinds.
			stopSelf();
		}
	}

	private void sendNowPlayingText() {
		send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
	}

	private void send(Intent intent) {
		// A receiver's filter must include CATEGORY_DEFAULT to match these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** Preparing, playing or paused: the service has a track. */
	public boolean isActive() {
		return state != PlayerState.Stopped;
	}

	/** The track comes over the network rather than from an asset, a file or the audio cache. */
	public boolean isStreaming() {
		// A remote track that plays from its cached download does not count as streaming.
		return currentItem != null && currentItem.isRemote() && cachedPath == null;
	}

	/**
	 * The downloaded file of uri in the audio cache that the screens make current, while it is
	 * there; else null.
	 */
	private static String getCachedPath(String uri) {
		// Only the cache file named here is consulted, whatever other cache files exist.
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		String path = cache != null && cache.isDownloaded(uri) ? cache.getFilePath(uri) : null;
		// A path recorded in the cache is used only while the file is still on disk; otherwise the
		// uri is played.
		return path != null && new File(path).exists() ? path : null;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The playlist that PLAY, next, previous and the end of a track work on; the track playing goes on. */
	public void setPlaylist(Playlist playlist) {
		// The track already playing is not restarted or stopped.
		this.playlist = playlist;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** In ms; -1 while no track is prepared. */
	public int getCurrentPosition() {
		// The MediaPlayer is asked only once it has been prepared, which is true only in Playing
		// or Paused.
		return state == PlayerState.Playing || state == PlayerState.Paused ? player.getCurrentPosition() : -1;
	}

	/** In ms; -1 while no track is prepared, or when the track has no length (a live stream). */
	public int getDuration() {
		return state == PlayerState.Playing || state == PlayerState.Paused ? player.getDuration() : -1;
	}

	/** In ms; POSITION_CHANGED follows once the player has got there. */
	public void seekTo(int position) {
		if (state == PlayerState.Playing || state == PlayerState.Paused) {
			// In any other state the seek is ignored and no POSITION_CHANGED is sent.
			player.seekTo(position);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// With no playlist, OFF is reported and setRepeatMode does nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.PlaybackOrder getPlaybackOrder() {
		return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/** The running service, or null (for the app's background handling). */
	static AudioService getInstance() {
		return instance;
	}

	/**
	 * The intent that reopens the screen of the playlist held (a playlist's id is its screen's
	 * class name); the screen plays the current track ("AutoPlayTrack") if the player has stopped
	 * by then. Null without a playlist.
	 */
	public Intent getScreenIntent() {
		if (playlist == null || playlist.id == null) {
			return null;
		}
		// The extras carry the playlist's current index and a flag telling the screen it was
		// opened from the notification.
		return new Intent().setClassName(this, playlist.id)
				.putExtra("AutoPlayTrack", playlist.getCurrentIndex())
				.putExtra("fromNotification", true);
	}
}
