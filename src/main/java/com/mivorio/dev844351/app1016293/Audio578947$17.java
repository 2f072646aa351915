package com.mivorio.dev844351.app1016293;

/** Fills in the track info dialog once the track info has been read. */
final class Audio578947$17 implements TrackInfoCallback { 
	final Audio578947 activity;
	final AudioItem item;

	Audio578947$17(Audio578947 activity, AudioItem item) { 
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) { 
		// Dialog 3 is removed before dialog 2 is shown with the new details.
		activity.removeDialog(PlaylistScreenActivity.DIALOG_PROGRESS); 
		Audio578947.resetTrackInfo(activity); 
		activity.infoTitle = item.title; 
		if (info != null) { 
			activity.infoArtist = info.artist; 
			activity.infoAlbum = info.album; 
			activity.infoYear = info.year; 
		} else { 
			activity.infoArtist = "";
			activity.infoAlbum = ""; 
			activity.infoYear = ""; 
		} 
		// The Shoutcast status is always cleared, even when info was read.
		activity.infoShoutcast = ""; 
		activity.infoDescription = item.description; 
		Audio578947.resetTrackInfoScroll(activity);     
		activity.showingTrackInfo = true; 
		Audio578947.updateTrackInfoState(activity); 
		activity.showDialog(PlaylistScreenActivity.DIALOG_TRACK_INFO);
	}
}
