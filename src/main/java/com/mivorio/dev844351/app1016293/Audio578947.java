/*
 * Hooks one playlist into PlaylistScreenActivity. The constructor supplies the arrays, the asset
 * folder, the playlist file and the manager class. The overrides route status, prefix and playlist
 * to Audio578947_PlaylistManager, where status comes from readStatus, and each info request gets
 * new $16 to $19 instances. showTrackInfo is the path for a stream's status: it ends the pending
 * lookup, fills the info fields and opens dialog 2. onPrepareTrackInfo reads the fields back while
 * showingTrackInfo holds, and onTrackInfoClosed ends that. The bundle keeps all fields across
 * recreation.
 */
package com.mivorio.dev844351.app1016293;

import android.os.Bundle;
import android.view.View;

/**
 * A plain playlist of tones from its own asset folder (Audio578947/playlist_3), built from its
 * arrays; Audio578947_PlaylistManager would load and expand it if a feed were among them. The
 * track-info fields below are filled by Audio578947$16 to $19 and shown in dialog 2.
 */
public class Audio578947 extends PlaylistScreenActivity {

    /**
     * When this is false, onPrepareTrackInfo leaves dialog 2 without the texts below.
     */
    boolean showingTrackInfo;
    String infoTitle, infoArtist, infoAlbum, infoYear, infoShoutcast, infoDescription;
    /**
     * Volatile, so a write from any thread is seen by the others; exposed through
     * getFailedStreamUrl.
     */
    volatile String lastFailedUrl;

    public Audio578947() {
        super(R.string.Audio578947_activity_title, R.array.Audio578947_track_files,
                R.array.Audio578947_track_titles, R.array.Audio578947_track_descriptions,
                R.array.Audio578947_track_types, "Audio578947/playlist_3", "Audio578947_playlist.json",
                Audio578947_PlaylistManager.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated activity has a bundle. The keys must match those written in
        // onSaveInstanceState, or the values come back false and null.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
    }

    @Override
    protected String getManagerPrefix() {
        return Audio578947_PlaylistManager.getActionPrefix();
    }

    /**
     * The status comes from the manager's readStatus, computed for this screen.
     */
    @Override
    protected PlaylistStatus getManagerStatus() {
        return Audio578947_PlaylistManager.readStatus(this);
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio578947_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio578947_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * New objects per request keep each answer tied to the item it was made for.
     */
    @Override
    protected StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item) {
        return new Audio578947$16(this, item);
    }

    @Override
    protected TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio578947$17(this, item);
    }

    @Override
    protected Runnable createBasicInfoRunnable(AudioItem item) {
        return new Audio578947$18(this, item);
    }

    @Override
    protected Runnable createFailureRunnable() {
        return new Audio578947$19(this);
    }

    @Override
    protected String getFailedStreamUrl() {
        return lastFailedUrl;
    }

    @Override
    protected void onPrepareTrackInfo(View view) {
        if (showingTrackInfo) {
            fillTrackInfo(view, infoTitle, infoArtist, infoAlbum, infoYear, infoShoutcast, infoDescription);
        }
    }

    @Override
    protected void onTrackInfoClosed() {
        showingTrackInfo = false;
    }

    /**
     * A stream's status from $16: the song on the air joins the title, the status lines go in the
     * Shoutcast section.
     */
    static void showTrackInfo(Audio578947 activity, AudioItem item, ShoutcastInfo info) {
        // The progress dialog goes first, so only dialog 2 stays on screen.
        activity.removeDialog(DIALOG_PROGRESS);
        resetTrackInfo(activity);
        activity.infoTitle = activity.getStreamTitle(item, info);
        // A stream gives no tags, so the three fields are emptied instead of keeping an earlier
        // track's values.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = activity.getStreamStatus(info);
        activity.infoDescription = item.description;
        resetTrackInfoScroll(activity);
        // This must be true before the dialog is built, since onPrepareTrackInfo reads the fields
        // only then.
        activity.showingTrackInfo = true;
        updateTrackInfoState(activity);
        // updateTrackInfoState removed dialog 2 just before, so this call builds it fresh with the
        // new texts.
        activity.showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The lookup is over: nothing is pending any more.
     */
    static void resetTrackInfo(Audio578947 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    /**
     * The new texts start at the top of dialog 2.
     */
    static void resetTrackInfoScroll(Audio578947 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Dialog 2 is built again for the new texts.
     */
    static void updateTrackInfoState(Audio578947 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }
}
