/*
 * Fills the activity's track-info fields for one AudioItem from a looked-up TrackInfo and opens
 * dialog 2. Dialog 3 is removed first and the fields are reset. Title and description come from
 * the item; artist, album and year come from the result, or are empty strings when it is null.
 */
package com.mivorio.dev844351.app1016293;

final class Audio578921$17 implements TrackInfoCallback {
    final Audio578921 activity;
    final AudioItem item;

    Audio578921$17(Audio578921 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio578921.resetTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio578921.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        // Runs after the fields and showingTrackInfo are set, so it sees the new values; dialog 2
        // opens only after that.
        Audio578921.updateTrackInfoState(this.activity);
        this.activity.showDialog(2);
    }
}
