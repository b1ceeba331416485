/*
 * Removes dialog 3 and shows a long toast with unable_to_get_track_info; unlike the other
 * callbacks, it leaves metadataTask and pendingItem untouched.
 */
package com.mivorio.dev546104.app985079;

import android.widget.Toast;

final class Audio543655_UnableToGetTrackInfo
  implements Runnable
{
  final Audio543655 audio;

  Audio543655_UnableToGetTrackInfo(Audio543655 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
