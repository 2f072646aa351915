/*
 * Runnable for one item that closes the progress dialog and opens the track-info dialog, filled
 * only from the item's own fields.
 */
package com.mivorio.dev844351.app1016293;

/**
 * Shows dialog 2 with only the item's own title and description.
 */
final class Audio578975$18 implements Runnable
{
    @Override
    public final void run()
    {
        owner.removeDialog(PlaylistScreenActivity.DIALOG_PROGRESS);
        owner.resetTrackInfo();
        owner.refreshTrackInfoDialog();

        owner.trackInfoTitle = audioItem.title;
        // No tags are read here, so the artist, album, year and stream text are set empty.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        
        // The scroll and the flag are set before the dialog is shown.
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(PlaylistScreenActivity.DIALOG_TRACK_INFO);
    }

	final Audio578975 owner;
	
	final AudioItem audioItem;

	Audio578975$18(Audio578975 owner, final AudioItem item)
	{
		this.owner = owner;
		this.audioItem = item;
	}
}
