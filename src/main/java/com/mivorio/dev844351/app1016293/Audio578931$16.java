package com.mivorio.dev844351.app1016293;

/**
 * Shoutcast info listener for one item that hands the loaded info to the outer activity.
 */
final class Audio578931$16
	implements ShoutcastInfoLoader.DownloadListener
{
	Audio578931$16(Audio578931 this$0, AudioItem paramAudioItem)
	{
		this.outer = this$0;
		this.item = paramAudioItem;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info)
	{
		Audio578931.access$2900(this.outer, this.item, info);
	}

	@Override
	public final void onStatusChanged(String url, int status)
	{
		// Only statuses -3 and -1 record the URL in lastFailedUrl.
		if (status == -3 || status == -1)
		{
			outer.lastFailedUrl = url;
		}
	}

	final Audio578931 outer;
	final AudioItem item;
}
