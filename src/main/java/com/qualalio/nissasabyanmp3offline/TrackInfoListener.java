/*
 * Callback that receives a track's metadata when loading ends.
 */
package com.qualalio.nissasabyanmp3offline;

public interface TrackInfoListener {
  /** Called once on the UI thread; info is null when nothing could be read. */
  void onTrackInfo(TrackInfo info);
}
