/*
 * Reports a failed lookup to the user with a long toast showing unable_to_get_track_info.
 */
package com.qualalio.nissasabyanmp3offline;

import android.widget.Toast;

final class Audio252331_TrackInfoErrorRunnable
implements Runnable {

	/**
	 * Only the activity is kept; no item is needed, since this path writes no track info field.
	 */
	Audio252331_TrackInfoErrorRunnable(Audio252331 activity) {outer=activity;}

    /**
     * Error path: it leaves the track info fields alone and shows no dialog 2, only a toast after
     * removing dialog 3.
     */
    @Override
    public final void run() {
        // dismiss the Wait dialog, if any
    	outer.removeDialog(3);
        // show an error message using a toast balloon
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    } // run

	private final Audio252331 outer;
	
} // class Audio252331_TrackInfoErrorRunnable
