/*
 * Receives the outcome of a stream-info download for one AudioItem and passes a finished result,
 * together with that item, to the activity's showTrackInfo.
 */
package com.mivorio.dev844351.app1016293;

final class Audio578921$16 implements StreamInfoTask.DownloadListener {
    final Audio578921 activity;
    final AudioItem item;

    Audio578921$16(Audio578921 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(ShoutcastInfo downloadResult) {
        this.activity.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onDownloadStatus(String streamUri, int code) {
        // Only codes -3 and -1 (a failed lookup) keep the stream in lastFailedUrl.
        if (code == -3 || code == -1) {
            this.activity.lastFailedUrl = streamUri;
        }
    }
}
