package com.mivorio.dev844351.app1016293;

/**
 * Attached to the delete of a merged cache file. The file is already flagged as not found, so the
 * result needs no handling.
 */
final class MergeDeleteCallback implements FileDeleteTask.DeleteResultCallback {
    final String path;
    final AudioCacheService service;

    MergeDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDeleteResult(boolean deleted) {
        // Nothing to do once the merged file has been handled
    }
}
