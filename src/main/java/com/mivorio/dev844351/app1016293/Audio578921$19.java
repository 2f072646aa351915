package com.mivorio.dev844351.app1016293;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast (duration 1).
 */
final class Audio578921$19 implements Runnable {
    final Audio578921 audio;

    Audio578921$19(Audio578921 audio578921) {
        this.audio = audio578921;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
