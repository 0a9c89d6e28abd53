package com.qualalio.nissasabyanmp3offline;

import android.widget.Toast;

final class Audio252334$19
implements Runnable
{
	final Audio252334 this$0;
	
	Audio252334$19(Audio252334 audio)
	{
		this$0 = audio;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
