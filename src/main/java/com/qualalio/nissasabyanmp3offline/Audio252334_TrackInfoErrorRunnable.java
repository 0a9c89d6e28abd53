/*
 * Failure path: removes dialog 3 and shows a long toast, leaving every track info field unchanged.
 */
package com.qualalio.nissasabyanmp3offline;

import android.widget.Toast;

final class Audio252334_TrackInfoErrorRunnable
implements Runnable
{
	final Audio252334 activity;
	
	Audio252334_TrackInfoErrorRunnable(Audio252334 audio)
	{
		activity = audio;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
