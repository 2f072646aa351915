package com.mivorio.dev844351.app1016293;

/**
 * Fills the track-info fields from the item alone, with artist, album, year and Shoutcast empty,
 * then shows dialog 2.
 */
final class Audio578931$18
	implements Runnable
{
	Audio578931$18(Audio578931 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(PlaylistScreenActivity.DIALOG_PROGRESS);
		Audio578931.resetTrackInfo(outer);
		Audio578931.updateTrackInfoState(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio578931.resetTrackInfoScroll(outer);
		outer.trackInfoAvailable = true;
		outer.showDialog(PlaylistScreenActivity.DIALOG_TRACK_INFO);
	}
	
	final Audio578931 outer;
	final AudioItem item;
}
