/*
 * Listener that closes the activity's getting-track-info dialog, clears its pending task and item,
 * and opens the track-info dialog with the item's title and description, a blank Shoutcast field
 * and the scroll reset to the top.
 */
package com.qualalio.nissasabyanmp3offline;

final class TrackInfoCallback implements TrackInfoListener {
  final Audio252338 activity;
final AudioItem item;
    TrackInfoCallback(final Audio252338 activity, final AudioItem item) {
      super();
    this.activity = activity;
    this.item = item;
  }
  @Override
  public final void onTrackInfo(final TrackInfo info) {
    activity.removeDialog(Audio252338.DIALOG_GETTING_TRACK_INFO);
    activity.trackInfoTask = null;
    activity.pendingTrackInfoItem = null;
    activity.trackInfoTitle = item.title;
    // A null result leaves artist, album and year as empty strings, so the dialog still opens.
    if (info != null) {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(Audio252338.DIALOG_TRACK_INFO);
  }
}
