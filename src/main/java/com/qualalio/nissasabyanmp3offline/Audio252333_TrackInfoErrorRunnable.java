/*
 * Ends a failed lookup without changing any track info field or the pending trackInfoTask; the
 * toast alone tells the user.
 */
package com.qualalio.nissasabyanmp3offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
final class Audio252333_TrackInfoErrorRunnable implements Runnable {
    final Audio252333 activity;

    Audio252333_TrackInfoErrorRunnable(Audio252333 audio252333)
    {
        activity = audio252333;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
