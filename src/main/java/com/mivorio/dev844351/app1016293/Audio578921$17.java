package com.mivorio.dev844351.app1016293;

/**
 * Fills the track info fields and shows dialog 2 once the lookup answers.
 */
final class Audio578921$17 implements TrackInfoCallback {
    final Audio578921 audio;
    final AudioItem item;

    Audio578921$17(Audio578921 audio578921, AudioItem audioItem) {
        this.audio = audio578921;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first so it is not left open behind dialog 2.
        this.audio.removeDialog(3);
        Audio578921.resetTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year blank; the Shoutcast
        // field is always cleared.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio578921.bindTrackInfo(this.audio);
        this.audio.showingTrackInfo = true;
        Audio578921.updateTrackInfoState(this.audio);
        this.audio.showDialog(2);
    }
}
