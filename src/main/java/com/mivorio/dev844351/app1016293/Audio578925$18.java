/*
 * Removes the progress dialog, then shows the track-info dialog with the item's own title and
 * description and empty artist, album, year and Shoutcast fields, after resetting its scroll and
 * marking it shown.
 */
package com.mivorio.dev844351.app1016293;

// Runnable that shows the track info dialog with only the item's own title and description.

final class Audio578925$18
    implements Runnable
{
	final AudioItem trackItem;
	final Audio578925 owner;
	
    Audio578925$18(Audio578925 owner, AudioItem trackItem)
    {
    	this.owner = owner;
    	this.trackItem = trackItem;
    }

    public final void run()
    {
		owner.removeDialog(PlaylistScreenActivity.DIALOG_PROGRESS);
		Audio578925.prepareTrackInfo(owner);
		owner.refreshTrackInfoDialog();
		owner.trackInfoTitle = trackItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = trackItem.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(PlaylistScreenActivity.DIALOG_TRACK_INFO);
    }
}
