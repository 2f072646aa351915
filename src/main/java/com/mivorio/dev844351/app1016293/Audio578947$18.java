package com.mivorio.dev844351.app1016293;

/** Shows the track info dialog with only the item's own details. */
final class Audio578947$18 implements Runnable {
	final Audio578947 this$0;
	final AudioItem     val$item;
	
	Audio578947$18(Audio578947 this$0, AudioItem item) { 
		this.this$0 = this$0;
		val$item  = item;
	}
	
	@Override
	public final void run() { 
		// Only the title and description are known here; the other fields are blanked so nothing from
		// an earlier track remains.
		this$0.removeDialog(3); 
		Audio578947.resetTrackInfo(this$0); 
		// Unlike the callback path, updateTrackInfoState runs here before the fields are set.
		Audio578947.updateTrackInfoState(this$0); 
		this$0.infoTitle = val$item.title; 
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoLocation  = val$item.description; 
		Audio578947.bindTrackInfo(this$0);     
		this$0.showingTrackInfo = true; 
		this$0.showDialog(2);
	}
}
