package com.mivorio.dev844351.app1016293;

/**
 * Fills the track info fields from the loaded TrackInfo, then swaps dialog 3 for dialog 2. With a
 * null info, artist, album and year are shown empty.
 */
final class TrackInfoLoadedCallback 
implements TrackInfoCallback {

	final Audio578955 outer;
	
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio578955 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		Audio578955.resetTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Cleared on both paths, since this callback never supplies stream info.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio578955.refreshTrackInfo(outer);
        outer.showingTrackInfo = true;
        Audio578955.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}
}
