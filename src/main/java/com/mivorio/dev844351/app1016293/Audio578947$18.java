package com.mivorio.dev844351.app1016293;

/** Shows the track info dialog with only the item's own details. */
final class Audio578947$18 implements Runnable {
	final Audio578947 activity;
	final AudioItem item;
	
	Audio578947$18(Audio578947 activity, AudioItem item) { 
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() { 
		// Only the title and description are known here; the other fields are blanked so nothing from
		// an earlier track remains.
		activity.removeDialog(PlaylistScreenActivity.DIALOG_PROGRESS); 
		Audio578947.resetTrackInfo(activity); 
		// Unlike the callback path, updateTrackInfoState runs here before the fields are set.
		Audio578947.updateTrackInfoState(activity); 
		activity.infoTitle = item.title; 
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = item.description; 
		Audio578947.resetTrackInfoScroll(activity);     
		activity.showingTrackInfo = true; 
		activity.showDialog(PlaylistScreenActivity.DIALOG_TRACK_INFO);
	}
}
