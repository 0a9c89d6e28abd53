package com.qualalio.nissasabyanmp3offline;

import android.widget.Toast;

final class Audio252323$19 implements Runnable {
  final Audio252323 this$0;

  Audio252323$19(Audio252323 audio) {
    this.this$0 = audio;
  }

  @Override
  public final void run() {
    // The progress dialog is dismissed first so the failure toast is not hidden behind it.
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
