package com.mivorio.dev844351.app1016293;

// Listener that is notified when a track's info is ready.

final class Audio578925$17 implements TrackInfoCallback
{
	final AudioItem trackItem;
	final Audio578925 owner;
	
    Audio578925$17(Audio578925 owner, AudioItem trackItem)
    {
    	this.owner = owner;
    	this.trackItem = trackItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(PlaylistScreenActivity.DIALOG_PROGRESS);
    	Audio578925.prepareTrackInfo(owner);
    	owner.trackInfoTitle = trackItem.title;
		// A null trackInfo blanks artist, album and year, so values from an earlier track never
		// show.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = trackItem.description;
		// Every field is set before dialog 2 is built again, since it reads them.
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoDialog();
		owner.showDialog(PlaylistScreenActivity.DIALOG_TRACK_INFO);
    }
}
