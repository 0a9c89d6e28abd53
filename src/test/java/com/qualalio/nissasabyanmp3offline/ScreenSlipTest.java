/*
 * Two regression checks on the pause blink. Resuming must leave the title and the current time
 * visible, and leaving a paused screen must stop the ticks that toggle them.
 */
package com.qualalio.nissasabyanmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The slips of the screen copies that a run showed to give a wrong result. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenSlipTest extends ScreenCase {
  public ScreenSlipTest(String screen) {
    super(screen);
  }

  @Test
  public void pauseBlinksAndPlayLeavesTitleShown() {
    open();
    host.play(200);
    click(R.id.pause);
    // 600 ms after the pause, at least one 500 ms tick has run, so play may come while the views
    // are hidden. The 1200 ms after play span two more ticks that must not hide them.
    host.play(600);
    click(R.id.play);
    host.play(1200);
    assertTrue(service().isPlaying());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.track_title).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
  }

  @Test
  public void leavingWhilePausedEndsTheBlinking() {
    open();
    host.play(200);
    click(R.id.pause);
    // The views are held from before close(), so they can still be read after the activity is
    // destroyed.
    View title = activity.findViewById(R.id.track_title);
    View time = activity.findViewById(R.id.time_current);
    close();
    // Adding the two visibilities gives one value to compare, and a tick after close() would
    // change it.
    int shown = title.getVisibility() + time.getVisibility();
    host.play(500); // a blink tick is due in every 500 ms
    assertEquals(shown, title.getVisibility() + time.getVisibility());
  }
}
