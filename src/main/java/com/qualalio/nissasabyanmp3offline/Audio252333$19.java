package com.qualalio.nissasabyanmp3offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
final class Audio252333$19 implements Runnable {
    final Audio252333 this$0;

    Audio252333$19(Audio252333 audio252333)
    {
        this$0 = audio252333;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
