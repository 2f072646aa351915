package com.mivorio.dev844351.app1016293;

/** Fills in the track info dialog once the track info has been read. */
final class Audio578947$17 implements TrackInfoCallback { 
	final Audio578947 this$0;
	final AudioItem     val$item;

	Audio578947$17(Audio578947 this$0, AudioItem item) { 
		this.this$0 = this$0;
		val$item  = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) { 
		// Dialog 3 is removed before dialog 2 is shown with the new details.
		this$0.removeDialog(3); 
		Audio578947.resetTrackInfo(this$0); 
		this$0.infoTitle = val$item.title; 
		if (info != null) { 
			this$0.infoArtist = info.artist; 
			this$0.infoAlbum = info.album; 
			this$0.infoGenre = info.year; 
		} else { 
			this$0.infoArtist = "";
			this$0.infoAlbum = ""; 
			this$0.infoGenre = ""; 
		} 
		// The comment is always cleared, even when info was read.
		this$0.infoComment = ""; 
		this$0.infoLocation  = val$item.description; 
		Audio578947.bindTrackInfo(this$0);     
		this$0.showingTrackInfo = true; 
		Audio578947.updateTrackInfoState(this$0); 
		this$0.showDialog(2);
	}
}
