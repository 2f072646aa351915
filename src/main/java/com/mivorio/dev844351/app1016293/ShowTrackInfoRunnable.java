/*
 * Fills the activity's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast empty, then marks the info as showing and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev844351.app1016293;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio578955 activity;
	
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio578955 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio578955.resetTrackInfo(activity);
        // Here prepareTrackInfoDialog runs before the fields are set, whereas
        // TrackInfoLoadedCallback runs it after resetTrackInfoScroll.
        Audio578955.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
    	Audio578955.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
