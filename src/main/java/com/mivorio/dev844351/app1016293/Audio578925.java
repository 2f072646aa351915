/*
 * Configures the shared PlaylistScreenActivity for one playlist. The constructor passes its title,
 * resource arrays, asset folder, playlist file and manager class, and the overrides forward the
 * base class's manager calls to the static methods of Audio578925_PlaylistManager. Each info
 * request gets new $16 to $19 objects bound to this screen and the item. When a stream's status
 * arrives, showTrackInfo fills the fields, marks them as showing and opens dialog 2, whose
 * onPrepareTrackInfo reads them back until onTrackInfoClosed clears the flag. The flag, texts and
 * failed URL survive recreation through the saved-state bundle.
 */
package com.mivorio.dev844351.app1016293;

import android.os.Bundle;
import android.view.View;

/**
 * A playlist of tones with a feed that Audio578925_PlaylistManager expands. The track-info
 * fields below are filled by Audio578925$16 to $19 and shown in dialog 2.
 */
public class Audio578925 extends PlaylistScreenActivity {

    /**
     * While this is false, onPrepareTrackInfo leaves dialog 2's views as they are.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Volatile, so a value written on one thread is seen on the others; the base class reads it
     * through getFailedStreamUrl.
     */
    volatile String lastFailedUrl;

    public Audio578925() {
        super(R.string.Audio578925_activity_title, R.array.Audio578925_track_files,
                R.array.Audio578925_track_titles, R.array.Audio578925_track_descriptions,
                R.array.Audio578925_track_types, "Audio578925/playlist_1", "Audio578925_playlist.json",
                Audio578925_PlaylistManager.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bundle exists only when the activity is recreated. The keys must equal those in
        // onSaveInstanceState, or the fields come back false and null.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    /**
     * These four forwards make the screen and its manager work on one current playlist and one
     * status.
     */
    @Override
    protected String getManagerPrefix() {
        return Audio578925_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        return Audio578925_PlaylistManager.getStatus(this);
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio578925_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio578925_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * Each request gets a new listener tied to its item, so a late answer reports for the item it
     * was asked about.
     */
    @Override
    protected StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item) {
        return new Audio578925$16(this, item);
    }

    @Override
    protected TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio578925$17(this, item);
    }

    @Override
    protected Runnable createBasicInfoRunnable(AudioItem item) {
        return new Audio578925$18(this, item);
    }

    @Override
    protected Runnable createFailureRunnable() {
        return new Audio578925$19(this);
    }

    @Override
    protected String getFailedStreamUrl() {
        return lastFailedUrl;
    }

    @Override
    protected void onPrepareTrackInfo(View view) {
        if (showingTrackInfo) {
            fillTrackInfo(view, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
                    trackInfoShoutcast, trackInfoDescription);
        }
    }

    @Override
    protected void onTrackInfoClosed() {
        showingTrackInfo = false;
    }

    /**
     * The stream's status has come ($16): its song on the air under the title, and its status
     * lines in place of tags.
     */
    static void showTrackInfo(Audio578925 activity, AudioItem item, ShoutcastInfo info) {
        // The progress dialog is removed first, so it is not left open behind the answer.
        activity.removeDialog(DIALOG_PROGRESS);
        prepareTrackInfo(activity);
        activity.trackInfoTitle = activity.getStreamTitle(item, info);
        // A stream has no tags, so these three are emptied and nothing from an earlier asset
        // remains.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = activity.getStreamStatus(info);
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        // This is set before the dialog is built, because onPrepareTrackInfo fills the views only
        // while it is true.
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoDialog();
        // showDialog builds dialog 2 afresh only because refreshTrackInfoDialog removed it just
        // before.
        activity.showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The lookup has answered: its task and item are done with.
     */
    static void prepareTrackInfo(Audio578925 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    /**
     * New texts are shown from the top of dialog 2.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Dialog 2 as built for an earlier track is dropped, so that it is built again for this one.
     */
    void refreshTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }
}
