/*
 * Binds PlaylistScreenActivity to one mixed playlist. The constructor names its arrays, asset
 * folder, playlist file and manager. The overrides send status, prefix and playlist calls to
 * Audio578931_PlaylistManager's statics, and make new $16 to $19 objects for each info request.
 * When $16 reports a stream, showTrackInfo clears the pending lookup, sets the texts and the
 * availability flag, and opens dialog 2. onPrepareTrackInfo fills the dialog from those texts
 * while the flag holds, and onTrackInfoClosed clears it. The saved-state bundle carries every
 * field across recreation.
 */
package com.mivorio.dev844351.app1016293;

import android.os.Bundle;
import android.view.View;

/**
 * A tone, the tones feed and another tone; Audio578931_PlaylistManager expands the feed in place.
 * Audio578931$16 to $19 fill the track-info fields below for dialog 2.
 */
public class Audio578931 extends PlaylistScreenActivity {

    /**
     * The flag is saved under the key ShowingTrackInfo. While it is false, dialog 2 is prepared
     * without these texts.
     */
    boolean trackInfoAvailable;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Volatile, so a write on one thread is visible to the others without locking;
     * getFailedStreamUrl returns it to the base class.
     */
    volatile String lastFailedUrl;

    public Audio578931() {
        super(R.string.Audio578931_activity_title, R.array.Audio578931_track_files,
                R.array.Audio578931_track_titles, R.array.Audio578931_track_descriptions,
                R.array.Audio578931_track_types, "Audio578931/playlist_2", "Audio578931_playlist.json",
                Audio578931_PlaylistManager.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated activity passes a bundle. A key that differs from the one written in
        // onSaveInstanceState reads back as false or null.
        if (savedInstanceState != null) {
            trackInfoAvailable = savedInstanceState.getBoolean("ShowingTrackInfo");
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
        outState.putBoolean("ShowingTrackInfo", trackInfoAvailable);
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
        return Audio578931_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        return Audio578931_PlaylistManager.getStatus(this);
    }

    /**
     * The playlist is handed to and read from the manager's loaded-playlist statics, so screen and
     * manager see the same one.
     */
    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio578931_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio578931_PlaylistManager.getLoadedPlaylist();
    }

    /**
     * A fresh listener per item means an answer arriving after another request still names its own
     * item.
     */
    @Override
    protected StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item) {
        return new Audio578931$16(this, item);
    }

    @Override
    protected TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio578931$17(this, item);
    }

    @Override
    protected Runnable createBasicInfoRunnable(AudioItem item) {
        return new Audio578931$18(this, item);
    }

    @Override
    protected Runnable createFailureRunnable() {
        return new Audio578931$19(this);
    }

    @Override
    protected String getFailedStreamUrl() {
        return lastFailedUrl;
    }

    @Override
    protected void onPrepareTrackInfo(View view) {
        if (trackInfoAvailable) {
            fillTrackInfo(view, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
                    trackInfoShoutcast, trackInfoDescription);
        }
    }

    @Override
    protected void onTrackInfoClosed() {
        trackInfoAvailable = false;
    }

    /**
     * $16 has the stream's status: the title with the song now on the air, and the status lines
     * in the Shoutcast section.
     */
    static void showTrackInfo(Audio578931 activity, AudioItem item, ShoutcastInfo info) {
        // The progress dialog is dropped before anything else, so it is not left behind dialog 2.
        activity.removeDialog(DIALOG_PROGRESS);
        resetTrackInfo(activity);
        activity.trackInfoTitle = activity.getStreamTitle(item, info);
        // Streams carry no tags, so these three are set empty rather than left from a previous
        // track.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = activity.getStreamStatus(info);
        activity.trackInfoDescription = item.description;
        resetTrackInfoScroll(activity);
        // The flag must be true before the dialog is built, or onPrepareTrackInfo would skip the
        // texts.
        activity.trackInfoAvailable = true;
        updateTrackInfoState(activity);
        // Because updateTrackInfoState removed dialog 2 just before, this call builds it again
        // instead of reusing the old one.
        activity.showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The lookup is over: no task or item is pending any more.
     */
    static void resetTrackInfo(Audio578931 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    /**
     * Dialog 2 opens at its top for the texts just set.
     */
    static void resetTrackInfoScroll(Audio578931 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Dialog 2 is built anew, so that it is prepared with this track's texts.
     */
    static void updateTrackInfoState(Audio578931 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }
}
