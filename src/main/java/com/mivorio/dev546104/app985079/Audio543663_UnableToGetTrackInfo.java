/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving the track
 * info fields untouched.
 */
package com.mivorio.dev546104.app985079;

import android.widget.Toast;

final class Audio543663_UnableToGetTrackInfo implements Runnable {
    final Audio543663 audio;
    
    Audio543663_UnableToGetTrackInfo(final Audio543663 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
