/*
 * Handles a track-info lookup for one item: it closes the progress dialog, clears the outer
 * activity's track-info fields, fills them from the item and the result, marks them available,
 * updates the state and shows the track-info dialog.
 */
package com.mivorio.dev844351.app1016293;

final class Audio578931$17
	implements TrackInfoCallback
{
	Audio578931$17(Audio578931 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(PlaylistScreenActivity.DIALOG_PROGRESS);
		Audio578931.resetTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, never null.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio578931.resetTrackInfoScroll(outer);
		outer.trackInfoAvailable = true;
		Audio578931.updateTrackInfoState(outer);
		outer.showDialog(PlaylistScreenActivity.DIALOG_TRACK_INFO);
	}
	
	final Audio578931 outer;
	final AudioItem item;
}
