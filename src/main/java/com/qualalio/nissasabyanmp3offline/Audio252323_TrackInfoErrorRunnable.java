/*
 * Handles a failed track info lookup. The stored fields and the pending loader are left as they
 * were, and only a long toast is shown.
 */
package com.qualalio.nissasabyanmp3offline;

import android.widget.Toast;

final class Audio252323_TrackInfoErrorRunnable implements Runnable {
  final Audio252323 activity;

  Audio252323_TrackInfoErrorRunnable(Audio252323 audio) {
    this.activity = audio;
  }

  @Override
  public final void run() {
    // The progress dialog is dismissed first so the failure toast is not hidden behind it.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
