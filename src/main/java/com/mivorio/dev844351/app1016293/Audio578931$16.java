/*
 * Passes downloaded ShoutcastInfo for one item to Audio578931.showTrackInfo, and stores the URL in
 * outer.lastFailedUrl when the reported status is -3 or -1.
 */
package com.mivorio.dev844351.app1016293;

final class Audio578931$16
	implements StreamInfoTask.DownloadListener
{
	Audio578931$16(Audio578931 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(ShoutcastInfo info)
	{
		Audio578931.showTrackInfo(this.outer, this.item, info);
	}

	@Override
	public final void onDownloadStatus(String url, int status)
	{
		if (status == -3 || status == -1)
		{
			outer.lastFailedUrl = url;
		}
	}

	final Audio578931 outer;
	final AudioItem item;
}
