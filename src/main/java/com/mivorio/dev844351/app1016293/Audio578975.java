/*
 * Sets up PlaylistScreenActivity for a playlist that holds a live stream. The constructor passes
 * the title, arrays, asset folder, playlist file and manager class, and the overrides reach
 * Audio578975_PlaylistManager through getPrefix, getStatus and its current-playlist statics. Info
 * requests get new $16 to $19 objects bound to the screen and item. The instance method
 * showTrackInfo takes a stream's status: it ends the lookup, fills the fields, sets
 * showingTrackInfo and opens dialog 2, which onPrepareTrackInfo fills until onTrackInfoClosed
 * clears the flag. Every field round-trips through the saved-state bundle.
 */
package com.mivorio.dev844351.app1016293;

import android.os.Bundle;
import android.view.View;

/**
 * A live stream among tones, with a feed that Audio578975_PlaylistManager expands. Audio578975$16
 * to $19 fill the track-info fields below, which dialog 2 shows.
 */
public class Audio578975 extends PlaylistScreenActivity {

    /**
     * False means onPrepareTrackInfo leaves dialog 2's views untouched.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Volatile, so a write on one thread is seen on the others; getFailedStreamUrl hands it to the
     * base class.
     */
    volatile String lastFailedUrl;

    public Audio578975() {
        super(R.string.Audio578975_activity_title, R.array.Audio578975_track_files,
                R.array.Audio578975_track_titles, R.array.Audio578975_track_descriptions,
                R.array.Audio578975_track_types, "Audio578975/playlist_5", "Audio578975_playlist.json",
                Audio578975_PlaylistManager.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bundle is present only on recreation, and the keys must mirror onSaveInstanceState
        // exactly.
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

    @Override
    protected String getManagerPrefix() {
        return Audio578975_PlaylistManager.getPrefix();
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        return Audio578975_PlaylistManager.getStatus(this);
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio578975_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio578975_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * Each item gets its own listener, so a slow answer still reports for the item that asked.
     */
    @Override
    protected StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item) {
        return new Audio578975$16(this, item);
    }

    @Override
    protected TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio578975$17(this, item);
    }

    @Override
    protected Runnable createBasicInfoRunnable(AudioItem item) {
        return new Audio578975$18(this, item);
    }

    @Override
    protected Runnable createFailureRunnable() {
        return new Audio578975$19(this);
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
     * $16 has the stream's status: the song on the air goes under the title, the status lines
     * where an asset would show its tags.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Removing the progress dialog first keeps it from staying under dialog 2.
        removeDialog(DIALOG_PROGRESS);
        resetTrackInfo();
        trackInfoTitle = getStreamTitle(item, info);
        // A stream has no tags, so these are set empty rather than left over from an earlier
        // track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = getStreamStatus(info);
        trackInfoDescription = item.description;
        resetTrackInfoScroll();
        // Set before the dialog is built, as onPrepareTrackInfo fills the views only while it is
        // true.
        showingTrackInfo = true;
        refreshTrackInfoDialog();
        // This rebuilds dialog 2 only because refreshTrackInfoDialog removed it a line before.
        showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The lookup is over: nothing is pending any more.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Dialog 2 opens at its top for the new texts.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Dialog 2 is built anew, so that it is prepared with this track's texts.
     */
    void refreshTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }
}
