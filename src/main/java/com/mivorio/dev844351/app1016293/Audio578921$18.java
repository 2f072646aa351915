package com.mivorio.dev844351.app1016293;

/**
 * Shows the track info dialog with only the item's title and description, leaving artist, album,
 * year and Shoutcast blank.
 */
final class Audio578921$18 implements Runnable {
    final Audio578921 audio;
    final AudioItem item;

    Audio578921$18(Audio578921 audio578921, AudioItem audioItem) {
        this.audio = audio578921;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio578921.resetTrackInfo(this.audio);
        Audio578921.updateTrackInfoState(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio578921.bindTrackInfo(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
