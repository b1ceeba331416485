package com.mivorio.dev546104.app985079;

import android.widget.Toast;

/**
 * Failure path: no track field changes and dialog 2 is not opened.
 */
final class Audio543660_UnableToGetTrackInfo implements Runnable {
    final Audio543660 audio;

    Audio543660_UnableToGetTrackInfo(Audio543660 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Removes dialog 3, then reports the failure in a long toast.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
