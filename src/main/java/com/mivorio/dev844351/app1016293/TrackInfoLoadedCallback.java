/*
 * Handles track info loaded for one item by resetting and refilling the activity's fields, then
 * showing dialog 2 in place of dialog 3.
 */
package com.mivorio.dev844351.app1016293;

final class TrackInfoLoadedCallback 
implements TrackInfoCallback {

	final Audio578955 activity;
	
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio578955 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		Audio578955.resetTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		// When info is null the dialog still shows, with artist, album and year set to empty
		// strings rather than kept from an earlier track.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio578955.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio578955.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
