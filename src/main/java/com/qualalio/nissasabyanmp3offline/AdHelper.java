package com.qualalio.nissasabyanmp3offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it shows no ads and the ad layout stays
 * empty.
 */
final class AdHelper {
  private AdHelper() {
  }

  static void loadContentAd(Activity activity, LinearLayout layout) {
  }

  static void resume() {
  }
}
