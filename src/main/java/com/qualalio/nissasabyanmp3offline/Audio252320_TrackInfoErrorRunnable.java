/*
 * Reports a failed lookup by closing dialog 3 and showing a long toast; the stored track info
 * fields and the pending task are not touched.
 */
package com.qualalio.nissasabyanmp3offline;

import android.widget.Toast;

final class Audio252320_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio252320 audio;
  
  Audio252320_TrackInfoErrorRunnable(Audio252320 audio)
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
