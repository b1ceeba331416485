/*
 * Closes dialog 3 and shows a long toast saying track info could not be got; no track-info fields
 * are changed.
 */
package com.mivorio.dev546104.app985079;

import android.widget.Toast;

final class Audio543657_UnableToGetTrackInfo
  implements Runnable
{
  final Audio543657 activity;

  Audio543657_UnableToGetTrackInfo(Audio543657 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
