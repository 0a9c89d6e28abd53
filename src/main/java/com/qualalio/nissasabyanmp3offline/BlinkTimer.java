/*
 * Repeats a tick supplied by the caller on the main thread every 500 ms. The first tick comes 500
 * ms after start().
 */
package com.qualalio.nissasabyanmp3offline;

import android.os.Handler;
import android.os.Looper;

/** Runs its tick on the main looper every 500 ms between start() and stop(). */
final class BlinkTimer {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private final Runnable repeat = new Runnable() {
    @Override
    public void run() {
      // Reposts itself after each tick. Removing the one pending post in stop() therefore ends the
      // chain.
      tick.run();
      handler.postDelayed(this, 500);
    }
  };

  BlinkTimer(Runnable tick) {
    this.tick = tick;
  }

  void start() {
    // Clears any pending post first, so calling start() twice keeps one chain instead of ticking
    // twice as often.
    handler.removeCallbacks(repeat);
    handler.postDelayed(repeat, 500);
  }

  void stop() {
    handler.removeCallbacks(repeat);
  }
}
