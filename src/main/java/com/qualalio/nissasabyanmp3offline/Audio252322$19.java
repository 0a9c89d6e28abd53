package com.qualalio.nissasabyanmp3offline;

import android.widget.Toast;

final class Audio252322$19
  implements Runnable
{
  final Audio252322 audio;
  
  Audio252322$19(Audio252322 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
