package com.mivorio.dev844351.app1016293;

/**
 * Passes a finished download to showTrackInfo for this item.
 */
final class Audio578921$16 implements StreamInfoTask.DownloadListener {
    final Audio578921 audio;
    final AudioItem item;

    Audio578921$16(Audio578921 audio578921, AudioItem audioItem) {
        this.audio = audio578921;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadComplete(ShoutcastInfo downloadResult) {
        this.audio.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onDownloadStatus(String str, int i) {
        // Only status codes -3 and -1 keep their text in lastStatusHtml; other codes are ignored.
        if (i == -3 || i == -1) {
            this.audio.lastStatusHtml = str;
        }
    }
}
