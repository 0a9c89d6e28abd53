/*
 * Runs when a track info request has no lookup result. It opens dialog 2 for the item after
 * removing dialog 3 and dropping the pending loader and item, so the activity is left with no
 * lookup in flight.
 */
package com.qualalio.nissasabyanmp3offline;

final class Audio252323_EmptyTrackInfoRunnable implements Runnable {
  final Audio252323 activity;
  final AudioItem item;

  Audio252323_EmptyTrackInfoRunnable(Audio252323 audio, AudioItem item) {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    // This mirrors the lookup listener but has no looked-up data, so only title and description
    // are filled in.
    this.activity.removeDialog(3);
    this.activity.trackInfoLoader = null;
    this.activity.trackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // Cleared explicitly so fields from an earlier lookup do not show.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The stored scroll offset is reset to 0 for each newly shown item.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
