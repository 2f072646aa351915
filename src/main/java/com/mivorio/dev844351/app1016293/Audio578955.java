/*
 * Drives a screen that lists a playlist of audio tracks and controls its playback through
 * AudioService, while AudioCacheService tracks downloads and cached files for each row. The
 * playlist is either built at once from string-array resources or, when those resources are
 * expandable, requested from Audio578955_PlaylistManager through LOAD, EXPAND and SAVE intents
 * whose results come back as local broadcasts. onStart binds both services and registers four
 * local broadcast receivers, and onStop undoes each of these, so the service references and
 * receivers are live only between the two calls. Broadcasts from the service, the playlist manager
 * and the cache update the seek bar, the title, the play and pause buttons and the rows. Context
 * menu actions show a track info dialog, share text, manage the cache or set a ringtone after
 * permission requests. Dialog text, refresh flags and the title are written in onSaveInstanceState
 * and read back in onCreate under the same keys.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * Serves as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so PlaylistAdapter calls back into onTrackClick and onCreateTrackMenu for
 * each row.
 */
public class Audio578955 extends MivorioActivity
implements View.OnClickListener,PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean firstRun = true;

	// playlist and maintenance
	private Playlist playlist;
	/**
	 * Set to the bound AudioCacheService in cacheConnection and passed to the adapter so rows can
	 * show cache state; it is null before the cache service connects and again after it
	 * disconnects.
	 */
	private ArtworkLoader artworkLoader;
	protected RecyclerView recyclerView;
	/**
	 * Shared by restoreListPosition, saveListPosition and the goto-current-track menu action,
	 * which all scroll or read through it.
	 */
	protected LinearLayoutManager layoutManager;

	// player and player state
	private AudioService audioService;
	/**
	 * Looked up again on every updateSeekBar call and set to null in onStop, which makes
	 * progressUpdater return at once and stop rescheduling itself.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Set to null in onStop and in playTrack; updateSeekBar treats a null view as a sign that the
	 * title must be taken from the service again.
	 */
	private TextView trackTitleView;
	/**
	 * Holds the last text passed to setTrackTitle. It is saved with the instance state and
	 * compared with the no_track string to tell whether the title currently names a real track.
	 */
	private String statusText;
	int accentColor = -1;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable queries it
	 * with the key "material".
	 */
	private static MivorioActivity.ParentHelper sharedState = new MivorioActivity.ParentHelper();
	@Override
	protected boolean isParentReachable() {
		return sharedState.isReachable( this, "material" );
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio578955_activity_title );
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	/**
	 * Builds the name from the activity type, for example "Audio".toLowerCase() gives "audio", so
	 * the result is "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

	/**
	 * Last swatch given to onToolbarSwatchReady, painted as the controls bar background.
	 */
	private int swatchColor;
	/**
	 * Tint for the play, pause, prev and next buttons, the title and both time labels;
	 * applyColorTheme replaces this starting value once a toolbar theme or title color is known.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators in their inactive state; applyColorTheme
	 * recomputes it from primaryColor each time it runs.
	 */
	private int secondaryColor = -536870913;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		// Steps run in order: inflate the controls, wire the buttons, set up the list, restore
		// saved state, then obtain the playlist, load the ad and apply colors. applyColorTheme
		// runs last so that the controls inflated from the stub exist when they are tinted.
		super.onCreate( savedInstanceState );
		broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio578955_activity_title );

		// The controls live in a ViewStub; with NO_ID as inflated id the inflated root keeps
		// whatever id its own layout gives it instead of taking the stub's id.
		ViewStub stub = (ViewStub)findViewById(
				R.id.music_controls );
		if ( stub != null ) {
			stub.setLayoutResource( R.layout.music_controls );
			stub.setInflatedId( View.NO_ID );
			View inflatedView = stub.inflate();
			// A failed inflation hides the stub, so the screen shows no empty controls area.
			if ( inflatedView == null ) {
				stub.setVisibility( View.GONE );
			}
		}
		// The button fields start null on a fresh instance, so they are looked up once here and
		// reused by updatePlayPauseButtons.
		if ( playButton == null ) {
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if ( playButton != null ) {
			playButton.setOnClickListener( this );
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener( this );
		}
		// prev, next and both indicators all route through onClick, which tells them apart by view
		// id.
		ImageButton view;
		view = (ImageButton)findViewById( R.id.prev );
		if ( view != null ) {
			view.setOnClickListener( this );
		}
		view = (ImageButton)findViewById( R.id.next );
		if ( view != null ) {
			view.setOnClickListener( this );
		}
		view = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( view != null ) {
			view.setOnClickListener( this );
		}
		view = (ImageButton)findViewById( R.id.indicator_repeat );
		if ( view != null ) {
			view.setOnClickListener( this );
		}

		recyclerView = (RecyclerView)findViewById( R.id.recycler );
		// if the size of content doesn't change, inform recycler view
		// about it, for improved performance
		recyclerView.setHasFixedSize( true );
		// use a linear layout manager
		layoutManager = new LinearLayoutManager( this );
		// layoutManager is kept in a field because the list position is saved and restored through
		// it rather than through the RecyclerView.
		recyclerView.setLayoutManager( layoutManager );

		// -1 means no accent color has been set yet.
		if ( accentColor == -1 ) {
			// The accent color is later passed to ResourceHelper.getAppName when share text falls
			// back to the app name.
			accentColor = ResourceHelper.getAccentColor( this );
		}
		// set when track info is showing or still being fetched
		boolean restoringTrackInfo = false;
		// Each value is read under the same key that onSaveInstanceState writes, so a key renamed
		// in one method must be renamed in the other too.
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo" );
			restoringTrackInfo = showingTrackInfo;
			// The last URL whose lookup failed is kept across recreation, so isNewTrack can still
			// skip a stream that is known to fail.
			lastFailedUrl = savedInstanceState.getString(
					"LastBad7Html" );
			pendingItem = savedInstanceState.getParcelable(
					"GettingTrackInfo" );
			// A saved pendingItem means a track info lookup was under way when the activity went
			// away; it counts as restoring track info, so the playlist is loaded with a max age of
			// 0 below.
			if ( pendingItem != null ) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(
					"TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString(
					"TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString(
					"StatusText" );
			// The restored title is pushed straight to the view and back into statusText, so the
			// title shows before the service connects.
			if ( statusText != null ) {
				setTrackTitle( statusText );
			}
			startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction" );
			// Overwritten below on a fresh start only; after recreation the saved value decides
			// whether onRestart and onStop talk to the playlist manager.
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable" );
		}
		Intent intent = getIntent();
		// The track asked for is played after a fresh start only, not again on recreation.
		if ( intent != null && savedInstanceState == null ) {
			// A value of -1 means nothing to autoplay; any value of 0 or more is played once a
			// playlist and the service are both ready, in refreshPlaylistAdapter or
			// onServiceConnected.
			autoPlayTrack = intent.getIntExtra(
					"AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}
		// autoPlayPending is cleared on every create; refreshPlaylistAdapter and
		// onServiceConnected start track 0 only while it is true.
		autoPlayPending = false;
		// When the playlist manager holds no playlist for this activity, one is obtained here.
		// Otherwise playlist stays null in this method and is filled later by a PLAYLIST_LOADED or
		// PLAYLIST_EXPANDED broadcast.
		if ( !Audio578955_PlaylistManager.hasPlaylist( this ) ) {
			// Expandability is decided from the track types and track files arrays; the result
			// selects between asking the manager and building the list in place.
			playlistExpandable = Playlist.isExpandable( this,
					R.array.Audio578955_track_types,
					R.array.Audio578955_track_files );
			if ( playlistExpandable ) {
				// the playlist comes from the playlist manager
				needRefreshAction = true;
				// A max age of 0 is sent when the track info dialog was showing or being fetched.
				// Otherwise the limit is one day.
				long maxAgeMs = ( !showingTrackInfo && !restoringTrackInfo ?
						DateUtils.DAY_IN_MILLIS : 0L );
				// loadPlaylist only sends the LOAD request. The playlist arrives as
				// PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist;
				// for example, restoring a dialog sends a max age of 0, otherwise DAY_IN_MILLIS,
				// which is 86,400,000 ms.
				loadPlaylist( maxAgeMs );
			}
			else {
				// if list is not expandable, we can build it
				// straightaway
				Playlist.PlaylistBuilder playlistBuilder =
						new Playlist.PlaylistBuilder( this );
				// Keep storageName, autoMode, order, repeat mode and id identical to
				// expandPlaylist, so both paths build the same kind of playlist.
				playlistBuilder.storageName = "Audio578955/playlist_4";
				// The four arrays are read in parallel, one entry per track: file, title,
				// description and type.
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder
						.addTracks( this,
								R.array.Audio578955_track_files,
								R.array.Audio578955_track_titles,
								R.array.Audio578955_track_descriptions,
								R.array.Audio578955_track_types );
				resourceBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
				resourceBuilder.playbackOrder = getPlaybackOrder();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				// Built in place, so the adapter can be created at once instead of waiting for a
				// broadcast.
				playlist = resourceBuilder.build();
				// The first call creates the adapter; autoplay inside it waits until the service
				// is also connected.
				refreshPlaylistAdapter();
			}
		}
		else {
			// On recreation the saved flags are kept as they were; only a fresh start recomputes
			// them from the resources.
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable( this,
						R.array.Audio578955_track_types,
						R.array.Audio578955_track_files );
				// needRefreshAction follows expandability, so onCreateOptionsMenu keeps the
				// refresh item only for lists the manager can expand again.
				needRefreshAction = playlistExpandable;
			}
			if ( Audio578955_PlaylistManager.isLoadingOrExpanding( this ) ) {
				// If the manager is still loading or expanding, the spinner is requested now;
				// startRefreshSpinner defers it until the menu item exists.
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front, even when nothing
		// plays.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LinearLayout adLayout = (LinearLayout)findViewById(
				R.id.contentAdLayout );
		// The same ad layout is loaded again in onDelayedAdLoad.
		AdManager.loadAd( this, adLayout );

		// remember current rotation
		WindowManager manager = (WindowManager)getSystemService(
				Context.WINDOW_SERVICE );
		Display display = manager.getDefaultDisplay();
		if ( display != null ) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyColorTheme take the title color from the toolbar theme.
		applyColorTheme( -1 );
	}
	/**
	 * Tints play, pause, prev, next, the title and both time labels with primaryColor, and the
	 * shuffle and repeat indicators with secondaryColor. Views absent from the layout are skipped.
	 * updateShuffleIndicator and updateRepeatIndicator later retint the indicators by mode.
	 */
	private void applyColorTheme( int titleColor ) {
		// -1 means no title color, so the toolbar theme's title color is used when a theme is set.
		// Otherwise the current value is kept.
		if (titleColor == -1) {
			int toolbarTheme = ThemeUtils.getResourceId( this, R.attr.toolbar_theme );
			// A resource id of 0 means the theme sets no toolbar theme; primaryColor then keeps
			// whatever value it had.
			if ( toolbarTheme != 0 ) {
				primaryColor = ThemeUtils.getTitleColor( ThemeUtils.resolveTheme( this, toolbarTheme ) );
			}
		}
		else {
			primaryColor = titleColor;
		}
		// secondary color defaults to the primary color unless the toolbar theme gives one
		secondaryColor = primaryColor;
		// The toolbar theme is resolved a second time here, so a subtitle color is taken from it
		// even when an explicit title color was given.
		int toolbarTheme = ThemeUtils.getResourceId( this, R.attr.toolbar_theme );
		if ( toolbarTheme != 0 ) {
			// primaryColor is passed along with the theme when the subtitle color is resolved.
			secondaryColor = ThemeUtils.getSubtitleColor( ThemeUtils.resolveTheme( this, toolbarTheme ), primaryColor );
		}
		ImageView view;
		view = (ImageView)findViewById( R.id.play );
		if ( view != null ) {
			view.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}
		view = (ImageView)findViewById( R.id.pause );
		if ( view != null ) {
			view.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}
		TextView textView = (TextView)findViewById( R.id.track_title );
		if ( textView != null ) {
			textView.setTextColor( primaryColor );
		}
		textView = (TextView)findViewById( R.id.time_current );
		if ( textView != null ) {
			textView.setTextColor( primaryColor );
		}
		view = (ImageView)findViewById( R.id.prev );
		if ( view != null ) {
			view.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}
		view = (ImageView)findViewById( R.id.next );
		if ( view != null ) {
			view.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}
		view = (ImageView)findViewById( R.id.indicator_shuffle );
		if ( view != null ) {
			view.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
		}
		view = (ImageView)findViewById( R.id.indicator_repeat );
		if ( view != null ) {
			view.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
		}
		textView = (TextView)findViewById( R.id.time_total );
		if ( textView != null ) {
			textView.setTextColor( primaryColor );
		}
	}
	@Override
	protected void onToolbarSwatchReady( int swatchColor, int titleColor ) {
		// A swatch of -1 leaves the controls background unchanged. Colors are still reapplied with
		// the title color given.
		if ( swatchColor != -1 ) {
			this.swatchColor = swatchColor;
			// Looks up the inflated controls root by the stub's id and expects a LinearLayout
			// there.
			LinearLayout linearLayout = (LinearLayout)findViewById(
					R.id.music_controls );
			if ( linearLayout != null ) {
				linearLayout.setBackgroundColor( this.swatchColor );
			}
		}
		applyColorTheme( titleColor );
	}


	@Override
	public void onStart() {
		super.onStart();
        sourceType = PodcastPreferences.getPlayerType( this );
		if ( !serviceBound && !bindPending ) {
			// Set before bindService, so a second onStart during the gap sees the pending bind.
			bindPending = true;
			Intent intent = new Intent( "com.mivorio.dev844351.app1016293.audio.action.START",
					null, this, AudioService.class );
			// Player type 0 is sent here, in the play button intent and in the download-and-play
			// intent alike.
			intent.putExtra( "com.mivorio.dev844351.app1016293.extra.PLAYER_TYPE",
					0 );
			bindService( intent, serviceConnection, BIND_AUTO_CREATE );
		}
		if ( !cacheBound ) {
			// cacheBound takes the return value of bindService, so a bind that could not be
			// started is tried again on the next onStart.
			cacheBound = bindService( new Intent( this, AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );
		}
		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and sets the field back to null, so starts and stops stay paired.
		if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev844351.app1016293.broadcast.STATE_CHANGED" );
			filter.addAction(
					"com.mivorio.dev844351.app1016293.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction(
					"com.mivorio.dev844351.app1016293.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.mivorio.dev844351.app1016293.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.mivorio.dev844351.app1016293.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				broadcastManager.registerReceiver( audioServiceReceiver, filter );
			}
		}
		if ( setRingtoneReceiver == null ) {
			// Results of SetRingtoneService, which setRingtone starts with the selected item.
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev844351.app1016293.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.mivorio.dev844351.app1016293.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null ) {
				broadcastManager.registerReceiver( setRingtoneReceiver, filter );
			}
		}
		if ( playlistManagerReceiver == null ) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev844351.app1016293.Audio578955.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction(
					"com.mivorio.dev844351.app1016293.Audio578955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" )
					;
			filter.addAction(
					"com.mivorio.dev844351.app1016293.Audio578955.PlaylistManager.broadcast.PLAYLIST_SAVED" )
					;
			filter.addAction(
					"com.mivorio.dev844351.app1016293.Audio578955.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.mivorio.dev844351.app1016293.Audio578955.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null ) {
				broadcastManager.registerReceiver( playlistManagerReceiver, filter );
			}
		}
		if ( audioCacheServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev844351.app1016293.AudioCache.broadcast.STATUS_CHANGE" );
			filter.addAction( "com.mivorio.dev844351.app1016293.AudioCache.broadcast.DOWNLOADED" );
			filter.addAction( "com.mivorio.dev844351.app1016293.AudioCache.broadcast.DELETED" );
			filter.addAction( "com.mivorio.dev844351.app1016293.AudioCache.broadcast.LOADED" );
			filter.addAction( "com.mivorio.dev844351.app1016293.AudioCache.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver( audioCacheServiceReceiver, filter );
		}
		// Runs before the service has connected, so on a first start it shows the disabled
		// no_track state; onServiceConnected calls it again once audioService is set.
		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if ( playlistExpandable ) {
			AdManager.refresh();
			PlaylistStatus status = Audio578955_PlaylistManager.readStatus( this );
			// EXPANDED reruns the expansion; SAVED loads the saved file if it is at most a day
			// old; any other status changes nothing here.
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist( DateUtils.DAY_IN_MILLIS );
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

	@Override
	public void onPause() {
		super.onPause();
		// save the current position
		saveListPosition();
		retainingInstance = false;
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(
				R.id.contentAdLayout );
		AdManager.loadAd( this, adLayout );
	}

	@Override
	public void onStop() {
		super.onStop();
		if ( playlistExpandable ) {
			if ( !Audio578955_PlaylistManager.isSavingOrExpanding( this ) ) {
				savePlaylist();
			}
		}
		// The running cache sync is cancelled; its loop checks isCancelled before each row.
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// A bind still waiting for its connection is dropped too.
		if ( serviceBound || bindPending ) {
			unbindService( serviceConnection );
			serviceBound = false;
			bindPending = false;
		}
		if ( cacheBound ) {
			// Unbinding the cache service clears cacheBound, so onStart binds it again.
			unbindService( cacheConnection );
			cacheBound = false;
		}
		// All four receivers are unregistered here, so no broadcast reaches this activity between
		// onStop and the next onStart.
		if ( audioCacheServiceReceiver != null ) {
			broadcastManager.unregisterReceiver( audioCacheServiceReceiver );
			audioCacheServiceReceiver = null;
		}
		if ( audioServiceReceiver != null ) {
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null ) {
			broadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null ) {
			broadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		// Clearing these views stops progressUpdater from rescheduling itself and forces
		// updateSeekBar to set the title again on the next start.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh item and clears the deferred-start flag, so the spinner does not
		// carry over to the next start.
		stopRefreshSpinner();
	}
	@Override
	public void onDestroy() {
		// A track info task still running is cancelled, so its callbacks don't reach a destroyed
		// activity.
		if ( pendingTask != null ) {
			pendingTask.cancel( true );
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		// Written only when a lookup is pending; onCreate reads the key back as null otherwise, so
		// no lookup is restarted.
		if ( pendingItem != null ) {
			outState.putParcelable(
					"GettingTrackInfo", pendingItem );
		}
		outState.putString(
				"LastBad7Html", lastFailedUrl );
		outState.putBoolean(
				"ShowingTrackInfo", showingTrackInfo );
		// The scroll offset is read from the live dialog only while it shows; otherwise no value
		// is written and onCreate falls back to 0.
		if ( showingTrackInfo && trackInfoView != null ) {
			View view = trackInfoView.findViewById( R.id.scrollview );
			if ( view != null ) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt( "TrackInfoScrollY",
						trackInfoScrollY );
			}
		}
		outState.putString(
				"TrackInfoTitle", trackInfoTitle );
		outState.putString(
				"TrackInfoAlbum", trackInfoAlbum );
		outState.putString(
				"TrackInfoArtist", trackInfoArtist );
		outState.putString(
				"TrackInfoYear", trackInfoYear );
		outState.putString(
				"TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString(
				"TrackInfoDescription",
				trackInfoDescription );
		outState.putBoolean(
				"StartProgressWhenActionReady",
				startProgressWhenReady );
		outState.putBoolean(
				"NeedRefreshAction",
				needRefreshAction );
		outState.putBoolean(
				"PlaylistIsExpandable",
				playlistExpandable );
		outState.putString(
				"StatusText", statusText );
	}
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}
	@Override
	protected void onUserLeaveHint() {
	}

	private void expandPlaylist() {
		// ask the playlist manager to expand the playlist
		Intent startIntent = new Intent(
				"com.mivorio.dev844351.app1016293.Audio578955.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio578955_PlaylistManager.class );
		Playlist.PlaylistBuilder playlistBuilder =
				new Playlist.PlaylistBuilder( this );
		// storageName, autoMode, order, repeat mode and id match the in-place builder in onCreate,
		// so both paths give a playlist with the same settings.
		playlistBuilder.storageName = "Audio578955/playlist_4";
		playlistBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
		playlistBuilder.playbackOrder = getPlaybackOrder();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();
		// The empty playlist is handed over before startService, so it is already in place when
		// the manager handles EXPAND.
		Audio578955_PlaylistManager.setCurrentPlaylist( playlistBuilder.build() );
		startIntent.putExtra( "com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio578955_track_files );
		startIntent.putExtra( "com.mivorio.dev844351.app1016293.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio578955_track_titles );
		startIntent.putExtra( "com.mivorio.dev844351.app1016293.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio578955_track_descriptions );
		startIntent.putExtra( "com.mivorio.dev844351.app1016293.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio578955_track_types );
		// The file name matches the one used by loadPlaylist, savePlaylist and the reload intent
		// in the download-and-play action.
		startIntent.putExtra( "com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILENAME",
				"Audio578955_playlist.json" );
		// With this extra set the manager saves after expanding, which is why the
		// PLAYLIST_EXPANDED branch of the receiver sends no save of its own.
		startIntent.putExtra(
				"com.mivorio.dev844351.app1016293.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true );
		startService( startIntent );
		startRefreshSpinner();
	}
	/**
	 * Creates the adapter on the first call and swaps in the current playlist on later calls,
	 * restores the list position, then starts playback if one was asked for. The artwork loader
	 * given to a new adapter may still be null; cacheConnection sets it once the cache service
	 * connects.
	 */
	private void refreshPlaylistAdapter() {
		if ( recyclerView == null ) return;
		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist,
					R.layout.audio_list_row_audio578955 ) );
			( (PlaylistAdapter)recyclerView.getAdapter() ).setArtworkLoader( artworkLoader );
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if ( playlistAdapter != null ) {
				playlistAdapter.setPlaylist( playlist );
			}
		}
		// restore scroll position
		restoreListPosition();
		// if supposed to auto play, start playing in here
		if ( playlist != null && audioService != null ) {
			// An explicit track has priority over autoPlayPending. Playback starts only if the
			// service is stopped, or paused on a different playlist, because || binds looser than
			// &&. Example: track 2 asked while the service is paused on this playlist plays
			// nothing, yet autoPlayTrack still returns to -1.
			if ( autoPlayTrack >= 0 ) {
				boolean matchFound = playlist.matches( audioService.getPlaylist() );
				if ( audioService.isStopped() ||
						audioService.isPaused() && !matchFound ) {
					// if we are paused or stopped play the stream
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
			}
			else if ( autoPlayPending ) {
				boolean matchFound = playlist.matches( audioService.getPlaylist() );
				if ( audioService.isStopped() ||
						audioService.isPaused() && !matchFound ) {
					// if we are paused or stopped play the stream
					playTrack( 0 );
				}
			}
			else {
				// With nothing to autoplay, the method returns before clearing autoPlayPending.
				return;
			}
			autoPlayPending = false;
		}
	}

	// songs list and related
	@Override
	public final void onTrackClick( int rowIndex ) {
		// Negative rows such as -1 are ignored before any playback state changes.
		if ( rowIndex < 0 ) {
			return;
		}
		playTrack( rowIndex );
		getEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * The playlist's current index moves first, even if the row then yields no item and the method
	 * returns. With an item, the service gets the playlist, a resume position of 0, autoresume off
	 * and a play intent naming the row.
	 */
	private void playTrack( int rowIndex ) {
		// start playback at this item
		if ( playlist != null ) {
			playlist.setCurrentIndex( rowIndex );
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem;
		if ( adapter != null ) {
			audioItem = adapter.getItem( rowIndex );
		}
		else {
			audioItem = null;
		}
		if ( audioItem == null ) {
			return;
		}
		// pass playlist to service and play the audio file at the specified
		// position
		if ( audioService != null ) {
            audioService.setPlaylist( playlist );
            // Resume position 0 and autoresume off make the service start the chosen row from its
            // beginning.
            audioService.resumePosition = 0;
            audioService.setAutoResume( false );
            Intent intent = new Intent( audioService.getPlayAction(),
                    null, this, audioService.getClass() );
            intent.putExtra( "com.mivorio.dev844351.app1016293.extra.TRACK_INDEX", rowIndex );
            startService( intent );
			// Clearing the view makes updateSeekBar take the title from the service again.
			trackTitleView = null;
			// If the service has gone unbound, it is bound again with the same play intent;
			// onServiceConnected then refreshes the seek bar.
			if ( !serviceBound ) {
				bindPending = true;
				bindService( intent, serviceConnection, BIND_AUTO_CREATE );
			}
			else {
				updateSeekBar();
			}
		}
	}
	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE under a fixed file name, apart from the activity
	 * preferences that keep the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev844351.app1016293.AudioActivity",
				Context.MODE_PRIVATE );
	}
	/**
	 * Applies the mode to the service, the local playlist, the indicator and preferences, then
	 * shows the message if there is one; commit writes the preference before it returns.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String message ) {
		if ( audioService != null ) {
			audioService.setRepeatMode( repeatMode );
		}
		if ( playlist != null ) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator( repeatMode );
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "REPEAT_MODE",
						repeatMode.name() );
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 ) {
			showToast( message );
		}
	}
	/**
	 * Sets the order on the local playlist and on the service's playlist, shuffling where asked,
	 * then updates the indicator and stores the order in preferences.
	 */
	private void setShuffleMode( Playlist.PlaybackOrder playbackOrder, String message ) {
		if ( playlist != null ) {
			playlist.playbackOrder = playbackOrder;
			if ( playbackOrder == Playlist.PlaybackOrder.SHUFFLE ) {
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = null;
		if ( audioService != null ) {
			currentPlaylist = audioService.getPlaylist();
		}
		// The service's playlist is shuffled again only when there is no local playlist or
		// hasSameOrder reports the two differ, so a playlist shared with the service is not
		// shuffled a second time.
		if ( currentPlaylist != null ) {
			currentPlaylist.playbackOrder = playbackOrder;
			if ( playbackOrder == Playlist.PlaybackOrder.SHUFFLE
					&& ( playlist == null || !currentPlaylist.hasSameOrder( playlist ) ) ) {
				currentPlaylist.shuffle();
			}
		}
		updateShuffleIndicator( playbackOrder );

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "PLAYLIST_MODE",
						playbackOrder.name() );
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 ) {
			showToast( message );
		}
	}
	/**
	 * Stored preference first, then the local playlist, then the service, then OFF. Since a
	 * missing key reads as OFF, the fallbacks run only when getPrefs gives null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.repeatMode;
			}
			else if ( audioService != null ) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	/**
	 * Same order of sources as getRepeatMode, with SEQUENTIAL as the stored default and last
	 * fallback.
	 */
	private Playlist.PlaybackOrder getPlaybackOrder() {
		Playlist.PlaybackOrder order = loadShuffleMode();
		if ( order == null ) {
			if ( playlist != null ) {
				order = playlist.playbackOrder;
			}
			else if ( audioService != null ) {
				order = audioService.getPlaybackOrder();
			}
			else {
				order = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return order;
	}
	/**
	 * A missing key yields "OFF" and so RepeatMode.OFF; a stored name that is not in the enum
	 * makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return ( prefs != null ) ?
				Playlist.RepeatMode.valueOf( prefs.getString(
						"REPEAT_MODE",
						Playlist.RepeatMode.OFF.name() ) ) :
				null;
	}
	/**
	 * A missing key yields SEQUENTIAL; an unknown stored name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.PlaybackOrder loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return ( prefs != null ) ?
				Playlist.PlaybackOrder.valueOf( prefs.getString(
						"PLAYLIST_MODE",
						Playlist.PlaybackOrder.SEQUENTIAL.name() ) ) :
				null;
	}
	private void restoreListPosition() {
		// Activity-private preferences; a missing listIndex scrolls to row 0.
		SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if ( prefs != null ) {
			int listIndex = prefs.getInt(
					"listIndex", 0 );
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition( listIndex );
			}
		}
	}
	private void saveListPosition() {
		if ( layoutManager != null ) {
			// NO_POSITION, which is -1, comes back when no row is fully visible, for example on an
			// empty list, and is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == RecyclerView.NO_POSITION ) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null ) {
					editor.putInt( "listIndex", listIndex );
					// Player state and current track are stored only when a playlist exists; the
					// list index is written either way.
					if ( playlist != null ) {
						editor.putString(
								"playerState",
								playlist.playerState.name() );
						editor.putInt(
								"currentTrack",
								playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	// Android menu and related
	@Override
    // creates the menu options
	public boolean onCreateOptionsMenu( Menu menu ) {
		// The share item is pinned to the toolbar when share is enabled and removed otherwise. The
		// refresh item is kept only when needRefreshAction is set, and is remembered so the
		// spinner can be expanded and collapsed later.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		// hide or show the share menu
		if ( shareOptionEnabled ) {
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null ) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( item != null ) {
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon(
							R.drawable.ic_share_black_24dp );
				}
			}
		}
		else {
			menu.removeItem( R.id.share );
		}
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady ) {
				// A spinner requested before the menu existed starts here, now that
				// refreshMenuItem is set.
				startRefreshSpinner();
			}
		}
		else {
			// With refreshMenuItem null, startRefreshSpinner only records the request.
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}
		return super.onCreateOptionsMenu( inflater, menu, false );
	}
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		// playback order
		MenuItem item = menu.findItem( R.id.shuffle_mode );
		if ( item != null ) {
			SubMenu subMenu = item.getSubMenu();
			if ( subMenu != null ) {
				Playlist.PlaybackOrder order = getPlaybackOrder();
				// Any order other than SEQUENTIAL checks shuffle_mode_on.
				item = subMenu.findItem(
						( order == Playlist.PlaybackOrder.SEQUENTIAL ) ?
								R.id.shuffle_mode_off :
								R.id.shuffle_mode_on );
				if ( item != null ) {
					item.setChecked( true );
				}
			}
		}
		// repeat mode
		item = menu.findItem( R.id.repeat_mode );
		if ( item != null ) {
			SubMenu subMenu = item.getSubMenu();
			if ( subMenu != null ) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id;
				switch ( mode ) {
					// default shares the OFF branch, so a mode not listed checks repeat_mode_off.
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				item = subMenu.findItem( id );
				if ( item != null ) {
					item.setChecked( true );
				}
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean processed;
		switch ( item.getItemId() ) {
			case R.id.stop:
				processed = true;
				if ( audioService != null ) {
					Intent intent = new Intent( audioService.getStopAction(),
							null, this, audioService.getClass() );
					startService( intent );
				}
				break;
			case R.id.refresh:
				processed = true;
				// The list position is saved before the playlist is replaced, so
				// refreshPlaylistAdapter can scroll back to it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				String message = "";
				// While the service is active the text comes from the service. Example:
				// now-playing "Song" on a web item gives the listening_to text for "Song", a
				// space, then the item's uri. Otherwise it is built from the local playlist's
				// current item.
				if ( audioService != null && audioService.isActive() ) {
					String nowPlayingText = audioService.getNowPlayingText();
					if ( nowPlayingText != null && nowPlayingText.length() > 0
							&& !nowPlayingText.equals( getString( R.string.no_track ) ) ) {
						message = getString(
								R.string.listening_to, nowPlayingText );
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ( audioItem != null && audioItem.hasWebUrl() ) {
						if ( message.length() > 0 ) {
							message += " ";
						}
						message += audioItem.uri;
					}
				}
				else {
					if ( playlist != null ) {
						int currentTrack = playlist.getCurrentIndex();
						if ( currentTrack != -1 ) {
							AudioItem current = playlist.getCurrentItem();
							message = buildNowPlayingText( current );
						}
					}
				}
				// When nothing was found the message names the app instead.
				if ( message.length() == 0 ) {
					message = getString( R.string.listening_to,
							ResourceHelper.getAppName( this, accentColor ) );
				}
				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, message );
				startActivity( intent );
				processed = true;
				break;
			case R.id.shuffle_mode_off:
				// The shuffle items report false, so super.onOptionsItemSelected also sees them.
				setShuffleMode( Playlist.PlaybackOrder.SEQUENTIAL, null );
				processed = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.PlaybackOrder.SHUFFLE, null );
				processed = false;
				break;
			case R.id.repeat_mode_off:
				// Without a playlist the repeat items report false and fall through to the base
				// class.
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					processed = true;
				}
				else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					processed = true;
				}
				else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					processed = true;
				}
				else {
					processed = false;
				}
				break;
			case R.id.goto_current_track:
				// isPlayingThisPlaylist checks audioService for null before isActive is called;
				// offset 0 puts the current row at the top of the list.
				if ( isPlayingThisPlaylist() && audioService.isActive() &&
						playlist.getCurrentIndex() != -1 ) {
					layoutManager.scrollToPositionWithOffset( playlist.getCurrentIndex(), 0 );
				}
				else {
					Toast.makeText( this,
							R.string.no_current_track,
							Toast.LENGTH_LONG ).show();
				}
				processed = true;
				break;
			default:
				processed = false;
		}
		return processed || super.onOptionsItemSelected( item );
	}
	private boolean isPlayingThisPlaylist() {
		// True only when both exist and playlist.matches accepts the service's playlist; the seek
		// bar, the buttons and the receivers all depend on this test.
		return audioService != null && playlist != null &&
				playlist.matches( audioService.getPlaylist() );
	}
	@Override
	public final void onCreateTrackMenu( ContextMenu menu, int rowIndex ) {
		if ( playlist == null || !playlist.isValidIndex( rowIndex ) ) {
			return;
		}
		AudioItem audioItem = playlist.getItem( rowIndex );
		if ( audioItem != null ) {
			menu.setHeaderTitle( audioItem.title );
			menu.add( 6,
					rowIndex, 0,
					R.string.audio_context_menu_track_info );
		}
		else {
			menu.setHeaderTitle( R.string.audio_context_menu_title );
		}
		// The ringtone choice appears only on devices that hasTelephony accepts.
		if ( ringtoneEnabled && hasTelephony() ) {
			menu.add( 1,
					rowIndex, 0,
					R.string.audio_context_menu_ringtone );
		}
		if ( notificationEnabled ) {
			menu.add( 2,
					rowIndex, 0,
					R.string.audio_context_menu_notification_sound );
		}
		if ( alarmEnabled ) {
			menu.add( 3,
					rowIndex, 0,
					R.string.audio_context_menu_alarm_sound );
		}
		if ( shareEnabled ) {
			menu.add( 4,
					rowIndex, 0,
					R.string.audio_context_menu_share );
		}
	}
	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		int rowIndex = item.getItemId();
		// Items added by onCreateTrackMenu use the row index as their id. An id of -1 means the
		// item did not come from that menu, so the base class handles it.
		if ( rowIndex == -1 ) {
			return super.onContextItemSelected( item );
		}
		AudioItem rowItem;
		// Group ids pick the action and the item id carries the row, as added in
		// onCreateTrackMenu. Groups 1, 2 and 3 also serve as permission types and request codes.
		switch ( item.getGroupId() ) {
			// Only stores the item and opens progress dialog 3; onPrepareDialog for id 3 starts
			// the lookup from pendingItem.
			case 6:
				// track info
				if ( playlist != null ) {
					AudioItem infoItem = playlist.getItem( rowIndex );
					if ( infoItem != null ) {
						pendingItem = infoItem;
						showDialog( 3 );
					}
				}
				break;
			case 4:
				if ( shareEnabled ) {
					Intent share;
					if ( playlist != null ) {
						AudioItem shareItem = playlist.getItem( rowIndex );
						if ( shareItem != null ) {
							String message = buildNowPlayingText( shareItem );
							// Falls back to the app name if the built text is empty.
							if ( message.length() == 0 ) {
								message = getString( R.string.listening_to,
										ResourceHelper.getAppName( this, accentColor ) );
							}
							share = new Intent( Intent.ACTION_SEND );
							share.setType( "text/plain" );
							share.putExtra( Intent.EXTRA_TEXT, message );
						}
						else {
							share = null;
							Toast.makeText( this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG ).show();
						}
					}
					else {
						share = null;
						Toast.makeText( this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG ).show();
					}
					if ( share != null ) {
						startActivity( share );
					}
				}
				break;
			// If system settings are writable, the flow goes straight to the storage permission;
			// otherwise it first sends the user to the settings screen, and onActivityResult
			// continues from there.
			case 1:
				if ( ringtoneEnabled ) {
					if ( canWriteSettings() ) {
						requestWritePermission(
								1,
								rowIndex );
					}
					else {
						requestSettingsPermission(
								1,
								rowIndex );
					}
				}
				break;
			case 2:
				if ( notificationEnabled ) {
					if ( canWriteSettings() ) {
						requestWritePermission(
								2,
								rowIndex );
					}
					else {
						requestSettingsPermission(
								2,
								rowIndex );
					}
				}
				break;
			case 3:
				if ( alarmEnabled ) {
					if ( canWriteSettings() ) {
						requestWritePermission(
								3,
								rowIndex );
					}
					else {
						requestSettingsPermission(
								3,
								rowIndex );
					}
				}
				break;
			// Download-and-play is offered only for remote tracks that are not live streams.
			case 11:
				// download the track and play it once it is ready
				if ( playlist != null ) {
					rowItem = playlist.getItem( rowIndex );
					if ( rowItem != null && rowItem.isRemote() && !rowItem.type.isLiveStream() ) {
						// Each PendingIntent gets a fresh request code from IdGenerator; intents
						// that differ only in extras would otherwise be treated as the same
						// PendingIntent.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = rowItem.title;
						Intent playIntent = new Intent(
								"com.mivorio.dev844351.app1016293.audio.action.PLAY",
								null, this, AudioService.class );
						playIntent.putExtra( "com.mivorio.dev844351.app1016293.extra.TRACK_INDEX", rowIndex );
						playIntent.putExtra( "com.mivorio.dev844351.app1016293.extra.PLAYER_TYPE", 0 );
						if ( currentPlaylist != null ) {
							playIntent.putExtra( "com.mivorio.dev844351.app1016293.extra.PLAYLIST_ID",
									currentPlaylist.id );
						}
						playIntent.putExtra( "com.mivorio.dev844351.app1016293.extra.PLAYLIST_MANAGER_PREFIX",
								Audio578955_PlaylistManager.getActionPrefix() );
						if ( title != null && !title.isEmpty() ) {
							playIntent.putExtra( "com.mivorio.dev844351.app1016293.extra.TITLE", title );
						}
						// The reload intent lets whoever fires the play intent load the saved
						// playlist file first.
						Intent loadIntent = Audio578955_PlaylistManager.createLoadIntent( this,
								"Audio578955_playlist.json" );
						playIntent.putExtra( "com.mivorio.dev844351.app1016293.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );
						PendingIntent autoplayIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
						if ( autoplayIntent != null ) {
							// The bound cache service is called directly; without it, a DOWNLOAD
							// intent with the AUTOPLAY extras starts the service instead.
							if ( audioCacheService != null ) {
								audioCacheService.startDownload( rowItem.uri, false, true, autoplayIntent );
							}
							else {
								Intent intent = new Intent(
										"com.mivorio.dev844351.app1016293.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class );
								intent.putExtra(
										"com.mivorio.dev844351.app1016293.extra.FROM_URI",
										rowItem.uri );
								intent.putExtra(
										"com.mivorio.dev844351.app1016293.extra.AUTOPLAY", true );
								intent.putExtra(
										"com.mivorio.dev844351.app1016293.extra.AUTOPLAY_INTENT", autoplayIntent );
								startService( intent );
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText( this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG ).show();
						}
					}
				}
				break;
			// Plain download, with no autoplay; remote tracks that are not live streams only.
			case 12:
				// download
				if ( playlist != null ) {
					rowItem = playlist.getItem(
							rowIndex );
					if ( rowItem != null ) {
						if ( rowItem.isRemote() && !rowItem.type.isLiveStream() ) {
							if ( audioCacheService != null ) {
								audioCacheService.download( rowItem.uri );
							}
							else {
								Intent intent = new Intent(
										"com.mivorio.dev844351.app1016293.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class );
								intent.putExtra(
										"com.mivorio.dev844351.app1016293.extra.FROM_URI",
										rowItem.uri );
								intent.putExtra(
										"com.mivorio.dev844351.app1016293.extra.AUTOPLAY", false );
								startService( intent );
							}
						}
					}
				}
				break;
			// Cancel works only while the cache service is bound; no intent is sent as a fallback.
			case 13:
				// cancel download
				if ( playlist != null && audioCacheService != null ) {
					rowItem = playlist.getItem( rowIndex );
					if ( rowItem != null ) {
						audioCacheService.cancelDownload( rowItem.uri );
					}
				}
				break;
			// Deletes the cached file directly through the bound service, or else through a DELETE
			// intent.
			case 19:
				// delete cached file
				if ( playlist != null ) {
					rowItem = playlist.getItem( rowIndex );
					if ( rowItem != null ) {
						if ( audioCacheService != null ) {
							audioCacheService.deleteCacheFile( rowItem.uri );
						}
						else {
							Intent intent = new Intent(
									"com.mivorio.dev844351.app1016293.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class );
							intent.putExtra(
									"com.mivorio.dev844351.app1016293.extra.FROM_URI",
									rowItem.uri );
							startService( intent );
						}
					}
				}
				break;
			// 14 and 15 both reach playTrack, so both play the row in the same way.
			case 14:
				// stream track
				playTrack( rowIndex );
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				// stream track and cache track
				playTrack( rowIndex );
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// If the row is the service's current track on this playlist, playback seeks to 0 and
			// the cached progress is cleared. Otherwise only the cached progress is cleared, when
			// the cache service is bound. matchFound then marks whether anything was reset, so the
			// rows are redrawn.
			case 18:
				// reset progress
				boolean matchFound = false;
				if ( audioService != null && playlist != null ) {
					matchFound = ( playlist.matches(
							audioService.getPlaylist() ) &&
							playlist.isCurrentIndex( rowIndex ) );
					if ( matchFound ) {
						audioService.resumePosition = 0;
						audioService.setAutoResume( false );
						audioService.seekTo( 0 );
						// reset cached progress
						if ( audioCacheService != null ) {
							audioCacheService.setProgress(
									playlist.getEntry( rowIndex ), 0 );
						}
					}
					// if we are not playing back this track, reset cached
					// progress
					else {
						if ( audioCacheService != null ) {
							audioCacheService.setProgress(
									playlist.getEntry( rowIndex ), 0 );
							matchFound = true;
						}
					}
				}
				if ( matchFound ) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case 16:
				// if we are playing back this track, set the Audio service
				// to pause it
				matchFound = false;
				if ( audioService != null && playlist != null ) {
					matchFound = ( playlist.matches(
							audioService.getPlaylist() ) &&
							playlist.isCurrentIndex( rowIndex ) );
					// Only the track the service is on for this playlist is paused; any other row
					// leaves playback alone.
					if ( matchFound ) {
						audioService.resumePosition = 0;
						audioService.setAutoResume( false );
						Intent intent = new Intent( audioService.getPauseAction(),
								null, this, audioService.getClass() );
						startService( intent );
					}
				}
				break;
			case 17:
				// if we are playing back this track, set the Audio service
				// to stop it
				matchFound = false;
				if ( audioService != null && playlist != null ) {
					matchFound = ( playlist.matches(
							audioService.getPlaylist() ) &&
							playlist.isCurrentIndex( rowIndex ) );
					// Stop likewise applies only when the row is the service's current track on
					// this playlist.
					if ( matchFound ) {
						audioService.resumePosition = 0;
						audioService.setAutoResume( false );
						Intent intent = new Intent( audioService.getStopAction(),
								null, this, audioService.getClass() );
						startService( intent );
					}
				}
				break;
			default:
				return super.onContextItemSelected( item );
		}
		return true;
	}
	/**
	 * Stores the type and row before anything asynchronous, since the dialog, the permission
	 * result and the settings screen all read them back. The type doubles as the request code, so
	 * onRequestPermissionsResult maps 1, 2 and 3 to the ringtone, notification and alarm types.
	 */
	private void requestWritePermission( int permissionType, int rowIndex ) {
		pendingPermissionType = permissionType;
		pendingPermissionValue = rowIndex;
		if ( android.support.v4.content.ContextCompat.checkSelfPermission( this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
				PackageManager.PERMISSION_GRANTED ) {
			// should we show an explanation?
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				// show explanation to user; the permission is requested
				// again from the dialog
				String message = getString(
						R.string.file_save_permission_request );
				DialogInterface.OnClickListener clickListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								switch ( which ) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the stored type, read when the
										// button is pressed.
										ActivityCompat.requestPermissions(
												Audio578955.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionType );
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining clears the pending request, so a later
										// permission result or settings return does nothing.
										pendingPermissionType = -1;
										pendingPermissionValue = -1;
								}
							}
						};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog ) {
								pendingPermissionType = -1;
								pendingPermissionValue = -1;
							}
						};
				showPermissionDialog( message, clickListener, cancelListener );
			}
			else {
				// no explanation needed; request the permission
				ActivityCompat.requestPermissions( this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						permissionType );
			}
		}
		else {
			// permission has already been granted
			switch ( permissionType ) {
				case 1:
					setRingtone( rowIndex, RingtoneManager.TYPE_RINGTONE );
					break;
				case 2:
					setRingtone( rowIndex, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case 3:
					setRingtone( rowIndex, RingtoneManager.TYPE_ALARM );
					break;
				default:
					break;
			}
			// reset permission-related values
			pendingPermissionType = -1;
			pendingPermissionValue = -1;
		}
	}
	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog( String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener ) {
		new android.support.v7.app.AlertDialog.Builder( this )
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, onClickListener )
				.setNegativeButton( android.R.string.cancel, onClickListener )
				.setOnCancelListener( onCancelListener )
				.create().show();
	}
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults ) {
		// The row comes from pendingPermissionValue; the pending values are cleared after every
		// result, including codes passed to the base class.
		switch ( requestCode ) {
			case 1: {
				// if request is cancelled, the result arrays are empty
				if ( grantResults.length > 0
						&& grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setRingtone( pendingPermissionValue,
							RingtoneManager.TYPE_RINGTONE );
				}
				break;
			}
			case 2: {
				// if request is cancelled, the result arrays are empty
				if ( grantResults.length > 0
						&& grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setRingtone( pendingPermissionValue,
							RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			}
			case 3: {
				// if request is cancelled, the result arrays are empty
				if ( grantResults.length > 0
						&& grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setRingtone( pendingPermissionValue,
							RingtoneManager.TYPE_ALARM );
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult( requestCode, permissions,
						grantResults );
				break;
			}
		}
		// reset permission-related values
		pendingPermissionType = -1;
		pendingPermissionValue = -1;
	}
	/**
	 * Sends the user to the write-settings screen; request code 50 brings the result back to
	 * onActivityResult.
	 */
	private void requestSettingsPermission( int permissionType, int rowIndex ) {
		// store these values for use after we return from the settings activity
		pendingPermissionType = permissionType;
		pendingPermissionValue = rowIndex;
		// show explanation to user and direct the user to the system settings
		// activity
		String message = getString(
				R.string.write_settings_permission_request );
		DialogInterface.OnClickListener clickListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						switch ( which ) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS );
								// The package: URI opens the settings page for this app's own
								// package.
								intent.setData( Uri.parse( "package:com.mivorio.dev844351.app1016293" ) );
								startActivityForResult( intent,
										50 );
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionValue = -1;
						}
					}
				};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						pendingPermissionType = -1;
						pendingPermissionValue = -1;
					}
				};
		showPermissionDialog( message, clickListener, cancelListener );
	}
	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) there is no runtime check for writing settings, so true is
		// returned.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			return Settings.System.canWrite( this );
		}
		else {
			return true;
		}
	}
	/**
	 * Clears the pending lookup at once, then on the main thread removes progress dialog 3, fills
	 * the track info fields and shows dialog 2. Example: title "Radio" with current song "Tune"
	 * gives "Radio", two line separators, then "Tune".
	 */
	private void showTrackInfo( final AudioItem item, final ShoutcastInfo shoutcastInfo ) {
		// clear pending track info task
		pendingTask = null;
		pendingItem = null;
		if ( mainHandler != null ) {
			mainHandler.post(
					new Runnable() {
						@Override
						public void run() {
							// callback on UI thread; show dialog
							removeDialog( 3 );
							// build shoutcast information text
							if ( shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.none() ) {
								String newLine = System.getProperty( "line.separator" );
								// title and now playing
								if ( shoutcastInfo.getCurrentSong().length() > 0 ) {
									trackInfoTitle = item.title + newLine +
											newLine + shoutcastInfo.getCurrentSong();
								}
								else {
									trackInfoTitle = item.title;
								}
								// shoutcast streaming info
								trackInfoShoutcast = getString(
										( shoutcastInfo.status != 0 ) ?
												R.string.metadata_status_online :
												R.string.metadata_status_offline ) +
										newLine + getString(
										R.string.metadata_current_listeners,
										shoutcastInfo.currentListeners,
										shoutcastInfo.uniqueListeners ) +
										newLine + getString(
										R.string.metadata_peak_listeners,
										shoutcastInfo.peakListeners ) +
										newLine + getString(
										R.string.metadata_max_listeners,
										shoutcastInfo.maxListeners ) +
										newLine + getString(
										R.string.metadata_bitrate,
										shoutcastInfo.bitrate );
							}
							else {
								trackInfoTitle = item.title;
								trackInfoShoutcast = "";
							}
							// item metadata
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog( 2 );
							isNewTrack( item.uri );
						}
					}
			);
		}
	}
	// for the track info helpers: TrackInfoDownloadListener shows the stream info it got
	static void showTrackInfo( Audio578955 activity, AudioItem item, ShoutcastInfo shoutcastInfo ) {
		activity.showTrackInfo( item, shoutcastInfo );
	}
	// the lookup has ended, so nothing is pending any more
	static void resetTrackInfo( Audio578955 activity ) {
		activity.pendingTask = null;
		activity.pendingItem = null;
	}
	// the fields just set are shown from the top
	static void resetTrackInfoScroll( Audio578955 activity ) {
		activity.trackInfoScrollY = 0;
	}
	// an info dialog built for an earlier track is dropped, so dialog 2 is built again
	static void prepareTrackInfoDialog( Audio578955 activity ) {
		activity.removeDialog( 2 );
	}
	/**
	 * False for a null uri. Example: with lastFailedUrl null and uri "a" the result is true; once
	 * lastFailedUrl equals "a" it is false.
	 */
	private boolean isNewTrack( String uri ) {
		return ( uri != null && !uri.equals( lastFailedUrl ) );
	}
	/**
	 * Set when dialog 2 is created; read by onPrepareDialog to fill the fields and by
	 * onSaveInstanceState to save the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Track info shown by dialog 2, saved and restored with the instance state; onPrepareDialog
	 * hides each section whose text is null or empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; dialog 3 reads it when it is shown and the lookup end
	 * clears it.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup, kept so it can be cancelled from the progress dialog or in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * volatile, so a value written on one thread is seen by reads on another.
	 */
	volatile String lastFailedUrl;
	/**
	 * True while dialog 2 is up; the OK button and cancel clear it, and it is saved with the
	 * instance state.
	 */
	boolean showingTrackInfo;
	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog;
		// 2 is the track info dialog and 3 is the progress dialog; both are managed dialogs, so
		// onPrepareDialog runs before each show.
		switch ( id ) {
			case 2:
				// track info
				LayoutInflater layoutInflater = LayoutInflater.from( this );
				// The inflated view is kept in trackInfoView, because onPrepareDialog fills it
				// rather than the dialog itself.
				trackInfoView = layoutInflater.inflate(
						R.layout.audio_track_info, null );
				dialog = new android.support.v7.app.AlertDialog.Builder( this )
						.setTitle( R.string.track_info_dialog_title )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick( DialogInterface dialog,
														 int which ) {
										showingTrackInfo = false;
									}
								}
						).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog ) {
								showingTrackInfo = false;
							}
						}
				)
						.create();
				break;
			case 3:
				// progress while fetching track info
				ProgressDialog progressDialog = new ProgressDialog( this );
				dialog = progressDialog;
				progressDialog.setMessage(
						getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog ) {
								// Cancelling the progress dialog stops the lookup and drops dialog
								// 3, so the next showDialog(3) builds a fresh one; with no task
								// pending, nothing happens.
								if ( pendingTask != null ) {
									pendingTask.cancel( true );
									pendingTask = null;
									pendingItem = null;
									removeDialog( 3 );
								}
							}
						}
				);
				break;
			default:
				dialog = super.onCreateDialog( id );
		}
		return dialog;
	}
	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );
		if ( id == 2 ) {
			// Nothing is filled unless the dialog should show and its view exists.
			if ( !showingTrackInfo || trackInfoView == null ) {
				return;
			}
			// update views with retrieved info
			TextView textView = (TextView)trackInfoView.findViewById(
					R.id.title_text );
			if ( textView != null ) {
				if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
					textView.setText( trackInfoTitle );
				}
				else {
					textView.setText( getString( R.string.track_has_no_title ) );
				}
			}
			View heading = trackInfoView.findViewById( R.id.artist_heading );
			View headingLine = trackInfoView.findViewById( R.id.artist_line );
			TextView valueText = (TextView)trackInfoView.findViewById(
					R.id.artist_text );
			// Each section follows one rule: heading, line and text are visible when the value is
			// non-empty, and all three are gone otherwise.
			if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
				if ( heading != null ) {
					heading.setVisibility( View.VISIBLE );
				}
				if ( headingLine != null ) {
					headingLine.setVisibility( View.VISIBLE );
				}
				if ( valueText != null ) {
					valueText.setText( trackInfoArtist );
					valueText.setVisibility( View.VISIBLE );
				}
			}
			else {
				if ( heading != null ) {
					heading.setVisibility( View.GONE );
				}
				if ( headingLine != null ) {
					headingLine.setVisibility( View.GONE );
				}
				if ( valueText != null ) {
					valueText.setVisibility( View.GONE );
				}
			}
			heading = trackInfoView.findViewById( R.id.album_heading );
			headingLine = trackInfoView.findViewById( R.id.album_line );
			valueText = (TextView)trackInfoView.findViewById(
					R.id.album_text );
			if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
				if ( heading != null ) {
					heading.setVisibility( View.VISIBLE );
				}
				if ( headingLine != null ) {
					headingLine.setVisibility( View.VISIBLE );
				}
				if ( valueText != null ) {
					valueText.setText( trackInfoAlbum );
					valueText.setVisibility( View.VISIBLE );
				}
			}
			else {
				if ( heading != null ) {
					heading.setVisibility( View.GONE );
				}
				if ( headingLine != null ) {
					headingLine.setVisibility( View.GONE );
				}
				if ( valueText != null ) {
					valueText.setVisibility( View.GONE );
				}
			}
			heading = trackInfoView.findViewById( R.id.year_heading );
			headingLine = trackInfoView.findViewById( R.id.year_line );
			valueText = (TextView)trackInfoView.findViewById(
					R.id.year_text );
			if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
				if ( heading != null ) {
					heading.setVisibility( View.VISIBLE );
				}
				if ( headingLine != null ) {
					headingLine.setVisibility( View.VISIBLE );
				}
				if ( valueText != null ) {
					valueText.setText( trackInfoYear );
					valueText.setVisibility( View.VISIBLE );
				}
			}
			else {
				if ( heading != null ) {
					heading.setVisibility( View.GONE );
				}
				if ( headingLine != null ) {
					headingLine.setVisibility( View.GONE );
				}
				if ( valueText != null ) {
					valueText.setVisibility( View.GONE );
				}
			}
			heading = trackInfoView.findViewById( R.id.shoutcast_heading );
			headingLine = trackInfoView.findViewById( R.id.shoutcast_line );
			valueText = (TextView)trackInfoView.findViewById(
					R.id.shoutcast_text );
			if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
				if ( heading != null ) {
					heading.setVisibility( View.VISIBLE );
				}
				if ( headingLine != null ) {
					headingLine.setVisibility( View.VISIBLE );
				}
				if ( valueText != null ) {
					valueText.setText( trackInfoShoutcast );
					valueText.setVisibility( View.VISIBLE );
				}
			}
			else {
				if ( heading != null ) {
					heading.setVisibility( View.GONE );
				}
				if ( headingLine != null ) {
					headingLine.setVisibility( View.GONE );
				}
				if ( valueText != null ) {
					valueText.setVisibility( View.GONE );
				}
			}
			heading = trackInfoView.findViewById( R.id.description_heading );
			headingLine = trackInfoView.findViewById( R.id.description_line );
			valueText = (TextView)trackInfoView.findViewById(
					R.id.description_text );
			if ( trackInfoDescription == null || trackInfoDescription.length() <= 0 ) {
				if ( heading != null ) {
					heading.setVisibility( View.GONE );
				}
				if ( headingLine != null ) {
					headingLine.setVisibility( View.GONE );
				}
				if ( valueText != null ) {
					valueText.setVisibility( View.GONE );
				}
				// With no description there is no scroll position worth restoring, so the method
				// ends here.
				return;
			}
			if ( heading != null ) {
				heading.setVisibility( View.VISIBLE );
			}
			if ( headingLine != null ) {
				headingLine.setVisibility( View.VISIBLE );
			}
			if ( valueText != null ) {
				valueText.setText( trackInfoDescription );
				valueText.setVisibility( View.VISIBLE );
				// restore the saved scroll position
				final ScrollView scroll = (ScrollView)trackInfoView.findViewById(
						R.id.scrollview );
				if ( scroll != null ) {
					// The scroll is posted so it runs after the new text is laid out; scrolling at
					// once would be limited by the old content height.
					scroll.post(
						new Runnable() {
							@Override
							public void run() {
								scroll.scrollTo( 0, trackInfoScrollY );
							}
						}
					);
				}
			}
        }
		else if ( id == 3 ) {
			// A null item means nothing was asked for; the failure path runs from a posted check,
			// which tests pendingItem again.
			AudioItem item = pendingItem;
			if ( item == null ) {
				if ( mainHandler != null ) {
					mainHandler.post(
						new Runnable() {
							@Override
							public void run() {
								// Checked again when the post runs, since a lookup may have set
								// pendingItem in the meantime.
								if ( pendingItem == null ) {
									new TrackInfoFailedRunnable( Audio578955.this ).run();
								}
							}
						}
					);
				}
				return;
			}
			// check for live stream
			if ( item.type.isLiveStream() ) {
				// A stream is looked up only if its URL has not failed before; a known failing URL
				// shows the dialog at once with no stream info.
				if ( isNewTrack( item.uri ) ) {
					// not a known bad track; look up stream info
					pendingItem = item;
					TrackInfoDownloadListener callback = new TrackInfoDownloadListener(
							this, item );
					StreamInfoTask streamTask = new StreamInfoTask( callback );
					pendingTask = streamTask;
					streamTask.execute( item.uri );
				}
				else {
					// this is a known bad track; don't look up again
					showTrackInfo( item, ShoutcastInfo.none() );
				}
			}
			// handle file (asset or path)
			else {
				// Files take the loaded-callback path; assets open through the asset manager and
				// other paths by their uri.
				pendingItem = item;
				TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(
						this, item );
				// open assets via asset manager
				if ( item.isAsset() ) {
					AssetInfoTask assetTask = new AssetInfoTask( callback );
					pendingTask = assetTask;
					try {
						// The asset folder is prefixed when set. Example: uri "song.mp3" in folder
						// "audio" opens "audio/song.mp3".
						String path = item.uri;
						// A restored lookup can come before the playlist has loaded again.
						String folder = playlist != null ? playlist.assetFolder : null;
						if ( folder != null && !"".equals( folder ) ) {
							path = folder + "/" + path;
						}
						AssetFileDescriptor fileDescriptor = getAssets()
								.openFd( path );
						assetTask.execute( fileDescriptor );
					}
					catch ( IOException e ) {
						// A missing asset clears the pending lookup and shows the info that is
						// already known through ShowTrackInfoRunnable.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if ( mainHandler != null ) {
							mainHandler.post( new ShowTrackInfoRunnable( this, item ) );
						}
					}
				}
				// handle other paths
				else {
					LocalInfoTask localTask = new LocalInfoTask( callback );
					pendingTask = localTask;
					localTask.execute( item.uri );
				}
			}
		}
	}
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// 50 is the request code used for the write-settings screen; on return the flow continues
		// only if settings are now writable and a request is still pending.
		if ( requestCode == 50 ) {
			if ( canWriteSettings() ) {
				if ( pendingPermissionType != -1 && pendingPermissionValue != -1 ) {
					int permissionType = pendingPermissionType;
					int rowIndex = pendingPermissionValue;
					requestWritePermission( permissionType, rowIndex );
				}
			}
			else {
				// reset permission-related values
				pendingPermissionType = -1;
				pendingPermissionValue = -1;
			}
		}
		// super runs for every result, including the one handled above.
		super.onActivityResult( requestCode, resultCode, data );
	}
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE );
		// A null manager counts as telephony; only PHONE_TYPE_NONE gives false.
		if ( manager == null || manager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE ) {
			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * Checks external storage, the playlist, the row, live streams and telephony in that order,
	 * showing a toast for the first failure. If all pass, it hands the item, asset folder and type
	 * to SetRingtoneService, whose result comes back as a RINGTONE_SET or ERROR broadcast.
	 */
	private void setRingtone( int rowIndex, int type ) {
		// external storage must be available at this point
		if ( isExternalStorageMounted() ) {
			if ( playlist != null ) {
				AudioItem current = null;
				if ( playlist.isValidIndex( rowIndex ) ) {
					current = playlist.getItem( rowIndex );
				}
				if ( current != null ) {
					// check for live stream
					if ( current.type.isLiveStream() ) {
						Toast.makeText( this,
								getString( R.string.unable_to_set_live_stream,
										getRingtoneTypeName( type ) ),
								Toast.LENGTH_LONG ).show();
					}
					else {
						// check telephony support
						if ( !hasTelephony() && type ==
								RingtoneManager.TYPE_RINGTONE ) {
							Toast.makeText( this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG ).show();
						}
						else {
							Intent intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.mivorio.dev844351.app1016293.SetRingtoneService.AUDIO_ITEM",
									current );
							intent.putExtra( "com.mivorio.dev844351.app1016293.SetRingtoneService.AUDIO_FOLDER",
									playlist.assetFolder );
							intent.putExtra( "com.mivorio.dev844351.app1016293.SetRingtoneService.RINGTONE_TYPE",
									type );
							startService( intent );
						}
					}
				}
				else {
					Toast.makeText( this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG ).show();
				}
			}
			else {
				Toast.makeText( this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG ).show();
			}
		}
		else {
			Toast.makeText( this,
					getString( R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName( type ) ),
					Toast.LENGTH_LONG ).show();
		}
	}
	/**
	 * Maps the three RingtoneManager types to their display names, and throws for any other type.
	 */
	private String getRingtoneTypeName( int type ) {
		String name;
		switch ( type ) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString( R.string.ringtone );
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString( R.string.notification_sound );
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString( R.string.alarm_sound );
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return name;
	}
	private static boolean isExternalStorageMounted() {
		boolean result;
		String state = Environment.getExternalStorageState();
		// Read-only and other states count as not mounted.
		if ( Environment.MEDIA_MOUNTED.equals( state ) ) {
			result = true;
		}
		else {
			result = false;
		}
		return result;
	}
	// share text: title with optional artist, album and year details
	private String buildNowPlayingText( AudioItem item ) {
		String text = "";
		if ( item != null ) {
			String title = item.title;
			if ( title != null && title.length() > 0 ) {
				String artist = item.artist;
				String album = item.group;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if ( hasArtist || hasAlbum || hasYear ) {
					String details = title + " (";
					if ( hasArtist ) {
						details = details + artist;
						if ( hasAlbum ) {
							details = details + ", " + album;
						}
						if ( hasYear ) {
							details = details + ", " + year;
						}
					}
					else if ( hasAlbum ) {
						details = details + album;
						if ( hasYear ) {
							details = details + ", " + year;
						}
					}
					else if ( hasYear ) {
						details = details + year;
					}
					title = details + ")";
				}
				// When the item has a web URL, the uri follows the title (after a space when there
				// is a title), for example "Intro (Band) " plus the uri; other items give the title.
				text = item.hasWebUrl() ?
						( title.length() > 0 ? title + " " : title ) + item.uri :
						title;
			}
			else {
				String uri = item.uri;
				if ( uri != null && uri.length() > 0 ) {
					text = item.uri;
				}
			}
		}
		// The text is always wrapped in the listening_to string.
		return getString( R.string.listening_to, text );
	}
	private boolean retainingInstance;
	/**
	 * serviceBound is set in onServiceConnected; bindPending is set just before bindService.
	 * onStop unbinds when either one is set.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private ServiceConnection serviceConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected( ComponentName name,
						IBinder service ) {
					// The binder's reference gives the service object; later steps check
					// audioService for null before using it.
					ServiceBinder binder = (ServiceBinder)service;
					audioService = (AudioService)binder.serviceReference.get();
					serviceBound = true;
					// update seek bar and track status
					updateSeekBar();
					if ( audioService != null ) {
						// Blinking starts only if the service is paused on this playlist.
						if ( isPlayingThisPlaylist() ) {
							AudioService.PlayerState state =
									audioService.getState();
							if ( state ==
									AudioService.PlayerState.Paused ) {
								blinkTimer.start();
							}
						}
					}
					// if we have a playlist, look for a match, and if the
					// service hasn't started playing, start playing at the
					// requested track
					if ( playlist != null && audioService != null ) {
						Playlist currentPlaylist = audioService.getPlaylist();
						// A service with no or an empty playlist gets ours. If it already plays a
						// matching playlist, the activity takes over the service's object, so both
						// share one current index and player state.
						if ( currentPlaylist == null ||
								currentPlaylist.size() == 0 ) {
							// the service has no playlist, so give it ours
							audioService.setPlaylist( playlist );
							audioService.resumePosition = 0;
							audioService.setAutoResume( false );
						}
						else if ( playlist.matches( currentPlaylist ) ) {
							// From here the activity and the service hold the same Playlist
							// object, so index changes made by the service show up in the list.
							playlist = currentPlaylist;
							audioService.resumePosition = 0;
							audioService.setAutoResume( false );
							// update adapter with new playlist
							PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
							if ( playlistAdapter != null ) {
								playlistAdapter.setPlaylist( currentPlaylist );
							}
						}
						// next, start playing the stream if requested
						if ( autoPlayTrack >= 0 ) {
							playTrack( autoPlayTrack );
							autoPlayTrack = -1;
							autoPlayPending = false;
						}
						else if ( autoPlayPending ) {
							playTrack( 0 );
							autoPlayPending = false;
						}
					}
					// The indicators are refreshed at the end, since the service may now be the
					// source of order and repeat mode.
					updateShuffleIndicator( getPlaybackOrder() );
					updateRepeatIndicator( getRepeatMode() );
				}
				@Override
				public void onServiceDisconnected( ComponentName name ) {
					// Only the flag is reset; audioService keeps its last reference.
					serviceBound = false;
				}
			};
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected( ComponentName name,
						IBinder service ) {
					ServiceBinder binder = (ServiceBinder)service;
					audioCacheService = (AudioCacheService)binder.serviceReference.get();
					cacheBound = true;
					// Sets the shared cache file as current, then merges this activity's own cache
					// file into it.
					audioCacheService.setCurrentCache(
							"audio_cache.dat" );
					audioCacheService.mergeCacheFile(
							"Audio578955_cache.dat" );
					// the rows show the cache state of their tracks
					artworkLoader = audioCacheService;
					PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
					if ( playlistAdapter != null ) {
						playlistAdapter.setArtworkLoader( artworkLoader );
					}
					// A sync starts right away, so the rows reflect the state of the cache that
					// was just bound.
					startCacheSync();
				}
				@Override
				public void onServiceDisconnected( ComponentName name ) {
					cacheBound = false;
					artworkLoader = null;
				}
			};
	private PlayerType sourceType = PlayerType.STREAM;
	private Toast toast = null;
	private ImageButton pauseButton;
	private ImageButton playButton;
	/**
	 * -1 means no permission request is pending; otherwise the fields hold a type 1 to 3 and a row
	 * index.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionValue = -1;
	private SetRingtoneReceiver setRingtoneReceiver;
	private boolean autoPlayPending;
	/**
	 * -1 means no track was asked for through the AutoPlayTrack extra.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set when the spinner is asked for before the menu exists; onCreateOptionsMenu starts it and
	 * the flag is saved with the instance state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Selects whether this activity loads, saves and reloads its playlist through the manager.
	 */
	private boolean playlistExpandable;
	private CacheSyncTask cacheSyncTask;
	/**
	 * These flags gate the context menu entries and their actions, and the share item in the
	 * toolbar.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOptionEnabled = true;

	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Every registered cache event takes the same path: the rows are redrawn, then a new sync
	 * brings the records in line.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			// the rows show the news at once; the sync then brings the records in line
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.notifyDataSetChanged();
			}
			startCacheSync();
		}
	}
	// brings the rows' cache state in step with the cache service; a sync still running is
	// cancelled, since the new one reads the latest state
	private void startCacheSync() {
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
		}
		cacheSyncTask = new CacheSyncTask();
		// The activity is set before execute, because doInBackground reads its fields at once.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions that SetRingtoneService sends.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( !"com.mivorio.dev844351.app1016293.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
				"com.mivorio.dev844351.app1016293.SetRingtoneService.ERROR".equals( action );
			}
		}
	}

	/**
	 * Turns manager broadcasts into playlist changes: LOADED and EXPANDED install the manager's
	 * playlist, NOT_LOADED starts an expansion, and ERROR may stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "com.mivorio.dev844351.app1016293.Audio578955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				// Computed before playlist is replaced, so it compares the service's playlist with
				// the old one; it is also true when the service holds no playlist, and false
				// without a service.
				boolean samePlaylist = ( audioService != null &&
				    ( audioService.getPlaylist() == null ||
				    audioService.getPlaylist().matches( playlist ) ) );
				// get current playback settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
				// get updated playlist
				Playlist newPlaylist = Audio578955_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null ) {
					playlist = newPlaylist;
					// apply other options that user may have set in menu
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					mergeWithServicePlaylist( playlist );
					// update adapter with new playlist
					refreshPlaylistAdapter();
					updateShuffleIndicator( getPlaybackOrder() );
					updateRepeatIndicator( getRepeatMode() );
					// save playlist
					savePlaylist();
					// Handed to the service again only when it was playing the old version of this
					// playlist, or had none.
					if ( samePlaylist ) {
						audioService.setPlaylist( playlist );
						audioService.resumePosition = 0;
					}
					// update playback UI
					updateSeekBar();
					if ( audioService != null ) {
						if ( isPlayingThisPlaylist() ) {
							AudioService.PlayerState state =
									audioService.getState();
							if ( state ==
									AudioService.PlayerState.Paused ) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ( "com.mivorio.dev844351.app1016293.Audio578955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				// force expand
				expandPlaylist();
			}
			else if ( "com.mivorio.dev844351.app1016293.Audio578955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				boolean samePlaylist = ( audioService != null &&
						( audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches( playlist ) ) );
				// get current playback settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
				// get updated playlist
				Playlist newPlaylist = Audio578955_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null ) {
					playlist = newPlaylist;
					// apply other options that user may have set in menu
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					mergeWithServicePlaylist( playlist );
					// update adapter with new playlist
					refreshPlaylistAdapter();
					updateShuffleIndicator( getPlaybackOrder() );
					updateRepeatIndicator( getRepeatMode() );
					if ( samePlaylist ) {
						audioService.setPlaylist( playlist );
						audioService.resumePosition = 0;
					}
				}
				// The expansion is done, so the spinner stops even when no playlist came back.
				stopRefreshSpinner();
			}
			else if ( !"com.mivorio.dev844351.app1016293.Audio578955.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
					&& "com.mivorio.dev844351.app1016293.Audio578955.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				// The status extra names a PlaylistStatus; only ERROR_EXPANDING has an effect,
				// stopping the spinner.
				String status = intent.getStringExtra( "com.mivorio.dev844351.app1016293.PlaylistManager.extra.STATUS" );
				if ( status != null ) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
					switch ( playlistStatus ) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// hands the given playlist to the service; if the service is playing an
	// equivalent playlist, its current track and player state are carried over
	private void mergeWithServicePlaylist( Playlist loadedPlaylist ) {
		if ( audioService != null && loadedPlaylist != null ) {
			// A service without a playlist simply receives the loaded one.
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				Playlist.createEmpty();
				// Compared with the playlist field, which both shown callers set to loadedPlaylist
				// just before the call; an equal playlist skips the index repair.
				boolean equal = servicePlaylist.isEqualTo( playlist );
				if ( !equal ) {
					equal = servicePlaylist.matches( loadedPlaylist );
					// A service playlist that neither equals nor matches is left alone, and
					// nothing is handed to the service.
					if ( !equal ) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The labelled block lets a match at the service's own index break out and
					// skip the search below.
					current_index_check:
					{
						if ( index != -1 ) {
							// check for match at current index
							boolean match = AudioItem.areSame(
									servicePlaylist.getItem( index ),
									audioService.getCurrentItem() );
							if ( match ) {
								break current_index_check;
							}
						}
						// else look for service item in new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null ) {
							// Searched by item first, then by uri. Example: if the service's item
							// sits at row 5 of the loaded list, row 5 becomes current; if neither
							// search finds it, index is -1 and the current index stays as it was.
							index = loadedPlaylist.indexOf( currentItem );
							if ( index == -1 ) {
								index = loadedPlaylist.indexOfUri( currentItem.uri );
							}
						}
						else {
							index = -1;
						}
					}
					// if we have a valid index, restore current track
					if ( loadedPlaylist.isValidIndex( index ) ) {
						loadedPlaylist.setCurrentIndex( index );
					}
				}
				// Reached for any equal or matching playlist, so the loaded list takes the
				// service's player state.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist( loadedPlaylist );
			// Resume position 0, as everywhere else a playlist is handed to the service here.
			audioService.resumePosition = 0;
		}
	}
	/**
	 * Sends LOAD for the playlist file with an age limit; the answer comes back as PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist( long maxAgeMillis ) {
		Intent startIntent = new Intent(
				"com.mivorio.dev844351.app1016293.Audio578955.PlaylistManager.action.LOAD",
				null, this, Audio578955_PlaylistManager.class );
		startIntent.putExtra( "com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILENAME",
				"Audio578955_playlist.json" );
		startIntent.putExtra(
				"com.mivorio.dev844351.app1016293.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis );
		startService( startIntent );
	}
	private void savePlaylist() {
		Intent startIntent = new Intent(
				"com.mivorio.dev844351.app1016293.Audio578955.PlaylistManager.action.SAVE",
				null, this, Audio578955_PlaylistManager.class );
		startIntent.putExtra( "com.mivorio.dev844351.app1016293.PlaylistManager.extra.FILENAME",
				"Audio578955_playlist.json" );
		// The manager saves whatever is set as current, so the playlist is set before the SAVE
		// intent is sent.
		Audio578955_PlaylistManager.setCurrentPlaylist( playlist );
		startService( startIntent );
	}
	private void startRefreshSpinner() {
		if ( refreshMenuItem != null ) {
			// Expands the refresh item's action view and clears the deferred flag, since the
			// spinner is now shown.
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			startProgressWhenReady = false;
		}
		else {
			// start once the menu item exists
			startProgressWhenReady = true;
		}
	}
	private void stopRefreshSpinner() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		// Cleared even without a menu item, so a stale request does not start the spinner in
		// onCreateOptionsMenu.
		startProgressWhenReady = false;
	}

	// cache and playback related
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service plays this playlist, so another
			// playlist's events never touch these controls.
			if ( !isPlayingThisPlaylist() ) {
				// not interested in broadcasts other than from same playlist
				return;
			}
			if ( "com.mivorio.dev844351.app1016293.broadcast.STATE_CHANGED".equals( action ) ) {
				// The state extra holds a PlayerState name, parsed with valueOf below.
				String state = intent.getStringExtra( "com.mivorio.dev844351.app1016293.extra.STATE" );
				intent.getIntExtra(
						"com.mivorio.dev844351.app1016293.extra.PLAYER_TYPE",
						0 );
				switch ( AudioService.PlayerState.valueOf( state ) ) {
					// Preparing shows the pause button, the new title and a zero position before
					// playback begins.
					case Preparing:
						if ( audioService != null ) {
							setTrackTitle( audioService.getNowPlayingText() );
						}
						updatePlayPauseButtons( true );
						stopBlinking();
						if ( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons( true );
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons( false );
						// Pausing starts the blink on the current time; Preparing, Playing and
						// Stopped stop it.
						blinkTimer.start();
						break;
					case Stopped:
						// seekBar may be null after onStop cleared it, so it is looked up here.
						if ( seekBar == null ) {
							seekBar = (SeekBar)findViewById(
									R.id.seekbar );
						}
						if ( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						updatePlayPauseButtons( false );
						stopBlinking();
						// clear the track title unless it already shows the
						// "no track" string
						if ( statusText != null &&
								!statusText.equals( getString(
										R.string.no_track ) ) ) {
							setTrackTitle( "" );
						}
						break;
					default:
						break;
				}
				// The rows are redrawn after each state change, so their status icons follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.mivorio.dev844351.app1016293.broadcast.POSITION_CHANGED".equals( action ) ) {
				if ( seekBar != null ) {
					// The position from the extra also feeds the time label; without a seek bar
					// the broadcast is ignored.
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev844351.app1016293.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekPosition );
					setCurrentTime( TimeFormat.format( seekPosition ) );
				}
			}
			else if ( "com.mivorio.dev844351.app1016293.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals( action ) ) {
				String text = intent.getStringExtra(
						"com.mivorio.dev844351.app1016293.extra.NOW_PLAYING_TEXT" );
				// Empty text shows no_track. Example: a new text that arrives while the service is
				// stopped and the title still names a track clears the title to "" instead.
				if ( text == null || text.length() == 0 ) {
					text = getString( R.string.no_track );
				}
				else if ( audioService != null &&
						audioService.getState() ==
								AudioService.PlayerState.Stopped &&
						statusText != null &&
						!statusText.equals( getString(
								R.string.no_track ) ) ) {
					text = "";
				}
				setTrackTitle( text );
			}
			else if ( !"com.mivorio.dev844351.app1016293.broadcast.TRACK_CHANGED".equals( action )
					&& "com.mivorio.dev844351.app1016293.broadcast.ERROR".equals( action ) ) {
				String text = intent.getStringExtra(
						"com.mivorio.dev844351.app1016293.extra.ERROR_MESSAGE" );
				// An error replaces the title with its message; a null message leaves the title as
				// it is.
				if ( text != null ) {
					setTrackTitle( text );
				}
			}
		}
	}

	/**
	 * doInBackground runs on a background thread and reads the activity's playlist and services;
	 * onPostExecute runs on the main thread and redraws the rows only if something changed and the
	 * task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object,Object,Object> {
		Audio578955 activity;
		@Override
		protected final void onPostExecute( Object resultObject ) {
			// doInBackground returns a boxed boolean, so this cast and unboxing match it.
			boolean modified = (Boolean)resultObject;
			if ( !isCancelled() ) {
				if ( modified ) {
					if ( activity.recyclerView != null ) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final Object doInBackground( Object... params ) {
			// With the audio service, each tracked row gets its file check, the queued-download
			// and stale-playing rules, and the status of the service's current item. Without it,
			// only the file check runs.
			boolean modified = false;
			Playlist currentPlaylist = activity.playlist;
			if ( currentPlaylist != null && activity.audioCacheService != null ) {
				boolean keepCachedFiles = CachePrefs.isAutoCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if ( activity.audioService != null ) {
					boolean playingPlaylist = activity.playlist.matches(
							activity.audioService.getPlaylist() );
					// When the service plays another playlist, the rows are compared with
					// AudioItem.none() instead of the service's item.
					AudioItem currentItem = ( playingPlaylist ) ?
							activity.audioService.getCurrentItem() :
							AudioItem.none();
					for ( int index = 0, listSize = activity.playlist.size();
							index < listSize; ++index ) {
						// Checked once per row, so a cancel from onStop or from a newer sync ends
						// the loop between rows.
						if ( isCancelled() ) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem( index );
						if ( audioItem != null ) {
							String uri = audioItem.uri;
							boolean currentlyPlaying =
									audioItem.isSameTrack( currentItem );
							if ( activity.audioCacheService.isTracked( uri ) ) {
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem( uri );
								if ( cacheItem.cached ) {
									// mark the file unavailable if it is gone or
									// cached files are not kept
									boolean exists = ( keepCachedFiles &&
											isCachedOnDisk( activity, uri ) );
									if ( !exists ) {
										activity.audioCacheService.setFileAvailable(
												uri, false );
										modified = true;
									}
								}
								else {
									// A record in DOWNLOADED that is not marked cached becomes
									// available when its file exists, and goes back to NONE when
									// it does not.
									if ( cacheItem.state ==
											CacheItem.CacheState.DOWNLOADED ) {
										boolean exists = ( keepCachedFiles &&
												isCachedOnDisk( activity, uri ) );
										if ( exists ) {
											activity.audioCacheService
													.setFileAvailable(
															uri, true );
										}
										else {
											activity.audioCacheService
													.setStatus( uri,
															CacheItem.CacheState.NONE );
										}
										modified = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// if autodownload enabled, download queued files
								if ( autoDownload && cacheState == CacheItem.CacheState.QUEUED ) {
									if ( audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
										activity.audioCacheService.download( audioItem.uri );
									}
								}
								else if ( cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING ) {
									// an item that is no longer current is stopped
									if ( !playingPlaylist || !currentlyPlaying ) {
										activity.audioCacheService.setStatus( uri,
												CacheItem.CacheState.STOPPED );
										modified = true;
									}
								}
							}
							// set the status of the item the service is on
							if ( playingPlaylist && currentlyPlaying ) {
								if ( activity.audioService.isPlaying() ) {
									if ( activity.audioService.isStreaming() ) {
										activity.audioCacheService
												.setStatus( uri,
														CacheItem.CacheState.STREAMING );
									}
									else {
										activity.audioCacheService
												.setStatus( uri,
														CacheItem.CacheState.PLAYING );
									}
									modified = true;
								}
								else if ( activity.audioService.isPaused() ) {
									activity.audioCacheService.setStatus( uri,
											CacheItem.CacheState.PAUSED );
									modified = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service, only the file check runs and no playback status
					// is changed.
					for ( int index = 0, listSize = activity.playlist.size();
							index < listSize; ++index ) {
						if ( isCancelled() ) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem( index );
						if ( audioItem != null ) {
							String uri = audioItem.uri;
							if ( activity.audioCacheService.isTracked( uri ) ) {
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem( uri );
								if ( cacheItem.cached ) {
									boolean exists = ( keepCachedFiles &&
											isCachedOnDisk( activity, uri ) );
									if ( !exists ) {
										activity.audioCacheService.setFileAvailable(
												uri, false );
										modified = true;
									}
								}
								else {
									if ( cacheItem.state ==
											CacheItem.CacheState.DOWNLOADED ) {
										boolean exists = ( keepCachedFiles &&
												isCachedOnDisk( activity, uri ) );
										if ( exists ) {
											activity.audioCacheService
													.setFileAvailable(
															uri, true );
										}
										else {
											activity.audioCacheService
													.setStatus( uri,
															CacheItem.CacheState.NONE );
										}
										modified = true;
									}
								}
							}
						}
					}
				}
			}
			else {
				if ( activity.playlist != null ) {
					AudioCacheService audioCacheService =
							activity.audioCacheService;
				}
			}
			return modified;
		}
	}
	/**
	 * False for a null or empty path or an unbound cache service; otherwise checks the cache
	 * service's file path on disk.
	 */
	private static boolean isCachedOnDisk( Audio578955 activity, String path ) {
		return activity.audioCacheService != null && path != null && path.length() > 0
				&& new File( activity.audioCacheService.getFilePath( path ) ).exists();
	}
	@Override
	public void onClick( View view ) {
		if ( view == null ) {
			return;
		}
		int viewId = view.getId();
		if ( viewId == R.id.play ) {
			if ( audioService != null ) {
				// Play hands the playlist to the service first, so the track index below refers to
				// this list; with no playlist, index 0 is sent.
				audioService.setPlaylist( playlist );
				audioService.resumePosition = 0;
				Intent intent = new Intent( audioService.getPlayAction(),
						null, this, audioService.getClass() );
				int currentIndex = ( playlist != null ) ?
						playlist.getCurrentIndex() :
						0;
				intent.putExtra( "com.mivorio.dev844351.app1016293.extra.TRACK_INDEX", currentIndex );
				intent.putExtra( "com.mivorio.dev844351.app1016293.extra.PLAYER_TYPE",
						0 );
				startService( intent );
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if ( viewId == R.id.pause ) {
			if ( audioService != null ) {
				Intent intent = new Intent( audioService.getPauseAction(),
						null, this, audioService.getClass() );
				startService( intent );
			}
		}
		else if ( viewId == R.id.stop ) {
			if ( audioService != null ) {
				Intent intent = new Intent( audioService.getStopAction(),
						null, this, audioService.getClass() );
				startService( intent );
			}
		}
		else if ( viewId == R.id.prev ) {
			// the service handles it if it plays this playlist;
			// else only the playlist moves
			if ( isPlayingThisPlaylist() ) {
				Intent intent = new Intent( audioService.getPreviousAction(),
						null, this, audioService.getClass() );
				startService( intent );
			}
			else {
				if ( playlist != null ) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText( this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG ).show();
				}
			}
		}
		else if ( viewId == R.id.next ) {
			// the service handles it if it plays this playlist;
			// else only the playlist moves
			if ( isPlayingThisPlaylist() ) {
				Intent intent = new Intent( audioService.getNextAction(),
						null, this, audioService.getClass() );
				startService( intent );
			}
			else {
				if ( playlist != null ) {
					playlist.next( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText( this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG ).show();
				}
			}
		}
		else if ( viewId == R.id.indicator_shuffle ) {
			// Shuffle toggles: SEQUENTIAL turns it on, and any other order turns it off.
			Playlist.PlaybackOrder order = getPlaybackOrder();
			if ( order == Playlist.PlaybackOrder.SEQUENTIAL ) {
				String toastMessage = getString( R.string.audio_shuffle_is_on );
				setShuffleMode( Playlist.PlaybackOrder.SHUFFLE, toastMessage );
			}
			else {
				String toastMessage = getString( R.string.audio_shuffle_is_off );
				setShuffleMode( Playlist.PlaybackOrder.SEQUENTIAL, toastMessage );
			}
		}
		else if ( viewId == R.id.indicator_repeat ) {
			Playlist.RepeatMode mode = getRepeatMode();
			String toastMessage;
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// for each step.
			switch ( mode ) {
				case OFF:
					toastMessage = getString( R.string.repeating_current_song );
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, toastMessage );
					break;
				case ONE_TRACK:
					toastMessage = getString( R.string.repeating_all_songs );
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, toastMessage );
					break;
				case ALL_TRACKS:
					toastMessage = getString( R.string.repeat_is_off );
					setRepeatMode( Playlist.RepeatMode.OFF, toastMessage );
					break;
				default:
					break;
			}
		}
	}
	/**
	 * One Toast is kept and reused, so a new message replaces the text of the one already shown
	 * instead of queueing after it.
	 */
	private void showToast( String message ) {
		if ( message != null && message.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null ) {
				toast.setText( message );
				toast.show();
			}
		}
	}
	private void updateSeekBar() {
		// Looked up on every call, since onStop sets the field to null.
		seekBar = (SeekBar)findViewById( R.id.seekbar );
		if ( seekBar != null ) {
			// Enabled only while the service plays this playlist; otherwise everything is reset to
			// the no_track state.
			if ( audioService != null && isPlayingThisPlaylist() ) {
				seekBar.setEnabled( true );
				if ( audioService.isActive() ) {
					seekBar.setMax( audioService.getDuration() );
					// The title is refreshed from the service when the view was dropped, nothing
					// was set yet, or it still reads no_track.
					if ( trackTitleView == null ||
							statusText == null ||
							statusText.equals( getString( R.string.no_track ) ) ) {
						// update track status if service has a track
						setTrackTitle( audioService.getNowPlayingText() );
					}
					int playerPosition = audioService.getCurrentPosition();
					// -1 from the service means no position, which shows as 0:00.
					if ( playerPosition != -1 ) {
						seekBar.setProgress( playerPosition );
						setCurrentTime( TimeFormat.format( playerPosition ) );
					}
					else {
						seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
					}
					int duration = audioService.getDuration();
					if ( duration != -1 ) {
						setTotalTime( TimeFormat.format( duration ) );
					}
					else {
						setTotalTime( "0:00" );
					}
					if ( audioService.isPlaying() ) {
						// Starts the one-second tick while playing; progressUpdater then posts
						// itself again for as long as the service plays.
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
				else {
					seekBar.setProgress( 0 );
				}
				// A new listener replaces the old one on each call; a user drag seeks only while
				// this playlist plays, but the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
								// only react to changes made by the user
								if ( fromUser && audioService != null ) {
									// seek to selected position if we are currently
									// playing this playlist
									if ( isPlayingThisPlaylist() ) {
										audioService.seekTo( progress );
									}
									setCurrentTime( TimeFormat.format( progress ) );
								}
							}
							@Override
							public void onStartTrackingTouch( SeekBar seekBar ) {}
							@Override
							public void onStopTrackingTouch( SeekBar seekBar ) {}
						});
				updatePlayPauseButtons( audioService.isPlaying() );
			}
			else {
				// disable seek bar
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updatePlayPauseButtons( false );
				setCurrentTime( "0:00" );
				setTotalTime( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );
				stopBlinking();
				// update adapter so that stream/cache status icons are refreshed
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Created with the activity, so it posts to the main thread's looper; track info and the
	 * failure checks post through it.
	 */
	private final Handler mainHandler = new Handler();
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Stops the chain once the service is gone or onStop has cleared the seek bar.
			if ( audioService == null || seekBar == null ) {
				return;
			}
			int playerPosition = audioService.getCurrentPosition();
			if ( playerPosition != -1 ) {
				seekBar.setProgress( playerPosition );
				setCurrentTime( TimeFormat.format( playerPosition ) );
			}
			else {
				seekBar.setProgress( playerPosition );
				setCurrentTime(  "0:00" );
			}
			// Posts itself only while playing, so pause or stop ends the one-second chain.
			if ( audioService.isPlaying() ) {
				seekBar.postDelayed( progressUpdater, 1000 );
			}
		}
	};

	private void updatePlayPauseButtons( boolean playing ) {
		// The pause button shows only while the service plays this playlist; any other case shows
		// play.
		if ( playing && isPlayingThisPlaylist() ) {
			if ( playButton == null ) {
				playButton = (ImageButton)findViewById( R.id.play );
			}
			if ( playButton != null ) {
				playButton.setVisibility( View.GONE );
			}
			if ( pauseButton == null ) {
				pauseButton = (ImageButton)findViewById( R.id.pause );
			}
			if ( pauseButton != null ) {
				pauseButton.setVisibility( View.VISIBLE );
			}
		}
		else {
			if ( playButton == null ) {
				playButton = (ImageButton)findViewById( R.id.play );
			}
			if ( playButton != null ) {
				playButton.setVisibility( View.VISIBLE );
			}
			if ( pauseButton == null ) {
				pauseButton = (ImageButton)findViewById( R.id.pause );
			}
			if ( pauseButton != null ) {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * SHUFFLE tints the current image with primaryColor; SEQUENTIAL and any other order reset the
	 * image and tint it with secondaryColor.
	 */
	private void updateShuffleIndicator( Playlist.PlaybackOrder order ) {
		ImageButton indicator = (ImageButton)findViewById(
				R.id.indicator_shuffle );
		if ( indicator != null ) {
			switch ( order ) {
				case SEQUENTIAL:
					indicator.setImageDrawable(
							getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp ) );
					indicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
					break;
				case SHUFFLE:
					indicator.setColorFilter( primaryColor,
							PorterDuff.Mode.SRC_IN );
					break;
				default:
					indicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp ) );
					indicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}
	/**
	 * ONE_TRACK uses the repeat-one image and ALL_TRACKS the plain image, both tinted with
	 * primaryColor; OFF and any other mode use the plain image with secondaryColor.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode mode ) {
		ImageView indicator = (ImageView)findViewById(
				R.id.indicator_repeat );
		if ( indicator != null ) {
			switch ( mode ) {
				case OFF:
					indicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp ) );
					indicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_one_black_24dp ) );
					indicator.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp ) );
					indicator.setColorFilter( ThemeUtils.getColor( this, R.attr.colorPrimary ) );
					indicator.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					indicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp ) );
					indicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}
	/**
	 * The view is found once and cached; a missing view just drops the text.
	 */
	private void setTotalTime( String time ) {
		if ( totalTimeView == null ) {
			totalTimeView = (TextView)findViewById( R.id.time_total );
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText( time );
		}
	}
	private void setCurrentTime( String time ) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView)findViewById( R.id.time_current );
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText( time );
		}
	}
	/**
	 * statusText is stored even when the view is missing, so the saved state and the no_track
	 * checks still see the latest title.
	 */
	private void setTrackTitle( String title ) {
		statusText = title;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView)findViewById( R.id.track_title );
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText( title );
		}
	}
	// toggles the visibility of the current time on each tick
	private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null ) {
				if (blinkState) {
					currentTimeView.setVisibility( View.VISIBLE );
				}
				else {
					currentTimeView.setVisibility( View.INVISIBLE );
				}
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * The time is made visible again, so a blink stopped halfway does not leave it hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}
	private boolean blinkState = false;
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int lastRotation = -1;
}
