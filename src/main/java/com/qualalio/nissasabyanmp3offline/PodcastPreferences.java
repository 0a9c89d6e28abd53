/*
 * Always answers streaming, without reading the context.
 */
package com.qualalio.nissasabyanmp3offline;

import android.content.Context;

public final class PodcastPreferences {
  public static PlayerType getPlayerType(Context context) {
    return PlayerType.STREAM;
  }
}
