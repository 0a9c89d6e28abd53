package com.qualalio.nissasabyanmp3offline;

import android.widget.Toast;

/**
 * Reports a failed lookup by removing DIALOG_GETTING_TRACK_INFO and showing a long toast; no track
 * info field is changed.
 */
final class Audio252340_TrackInfoErrorRunnable implements Runnable {
    private final Audio252340 owner;

    Audio252340_TrackInfoErrorRunnable(Audio252340 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio252340.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
