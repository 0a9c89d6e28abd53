/*
 * Runnable that closes the activity's getting-track-info dialog and shows a long toast saying
 * track info could not be got, leaving every track-info field unchanged.
 */
package com.qualalio.nissasabyanmp3offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Audio252338 activity;
    TrackInfoErrorRunnable(final Audio252338 activity) {
      super();
    this.activity = activity;
  }
    @Override
    public final void run() {
    activity.removeDialog(Audio252338.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText( activity,
          R.string.unable_to_get_track_info,
          Toast.LENGTH_LONG ).show();
  }
}
