/*
 * Opens the track-info dialog for one AudioItem without looked-up details. It keeps only the
 * item's title and description and blanks the artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev844351.app1016293;

final class Audio578921$18 implements Runnable {
    final Audio578921 activity;
    final AudioItem item;

    Audio578921$18(Audio578921 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio578921.resetTrackInfo(this.activity);
        // Unlike the TrackInfo callback, this runs before the fields and showingTrackInfo are set.
        Audio578921.updateTrackInfoState(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio578921.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
