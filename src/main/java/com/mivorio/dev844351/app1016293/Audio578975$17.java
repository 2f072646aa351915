package com.mivorio.dev844351.app1016293;

/**
 * Fills the track-info fields for one item from the tags that were read, then shows dialog 2.
 */
final class Audio578975$17 implements TrackInfoCallback
{
    /**
	 * Called when the song information is loaded.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
        // Dialog 3 is removed and old fields reset before the new values are written.
        owner.removeDialog(PlaylistScreenActivity.DIALOG_PROGRESS);
        owner.resetTrackInfo();

        owner.trackInfoTitle = audioItem.title;
        // With no track info, artist, album and year become empty strings rather than null.
        if (trackInfo != null) {
	        owner.trackInfoArtist = trackInfo.artist;
	        owner.trackInfoAlbum = trackInfo.album;
	        owner.trackInfoYear = trackInfo.year;
        } else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        
        // The scroll is reset and the flag set before dialog 2 is shown, so it opens with current
        // values.
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoDialog();
        owner.showDialog(PlaylistScreenActivity.DIALOG_TRACK_INFO);
	}

	final Audio578975 owner;
	
	final AudioItem audioItem;

	Audio578975$17(Audio578975 owner, final AudioItem item)
	{
		this.owner = owner;
		this.audioItem = item;
	}
}
