/*
 * Completes a metadata lookup for one AudioItem. It removes the progress dialog, nulls
 * trackInfoLoader and trackInfoItem so that no lookup is marked as pending, copies the title and
 * description from the item and the artist, album and year from the result, and then opens dialog
 * 2.
 */
package com.qualalio.nissasabyanmp3offline;

final class Audio252323_TrackInfoCallback implements TrackInfoListener {
  final Audio252323 activity;
  final AudioItem item;

  Audio252323_TrackInfoCallback(Audio252323 audio, AudioItem item) {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // The progress dialog is removed before the track info dialog is shown.
    this.activity.removeDialog(3);
    this.activity.trackInfoLoader = null;
    this.activity.trackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year so values from a previous item are not shown.
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }

    // The Shoutcast field is always cleared, because this info comes from a track lookup.
    this.activity.trackInfoShoutcast = "";
    // The description always comes from the item, never from the lookup result.
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    // Set before showDialog(2) so the dialog sees that track info is showing.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
