package com.mivorio.dev844351.app1016293;

/**
 * Shows dialog 2 with only the item's title and description, leaving every metadata field empty.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Audio578955 outer;
	
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio578955 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio578955.resetTrackInfo(outer);
        // Here prepareTrackInfoDialog runs before the fields are set, whereas
        // TrackInfoLoadedCallback runs it after refreshTrackInfo.
        Audio578955.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
    	Audio578955.refreshTrackInfo(outer);
        outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
