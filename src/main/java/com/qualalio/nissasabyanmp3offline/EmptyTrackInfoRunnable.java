/*
 * Runnable that closes the activity's getting-track-info dialog, clears its pending track-info
 * task and item, fills the track-info fields with only the item's title and description, blanks
 * the artist, album, year and Shoutcast fields, resets the scroll, and opens the track-info
 * dialog.
 */
package com.qualalio.nissasabyanmp3offline;

final class EmptyTrackInfoRunnable implements Runnable {
  final Audio252338 activity;
final AudioItem item;
    EmptyTrackInfoRunnable(final Audio252338 activity, final AudioItem item) {
      super();
    this.activity = activity;
    this.item = item;
  }
    @Override
    public final void run() {
    activity.removeDialog(Audio252338.DIALOG_GETTING_TRACK_INFO);
    activity.trackInfoTask = null;
    activity.pendingTrackInfoItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(Audio252338.DIALOG_TRACK_INFO);
  }
}
