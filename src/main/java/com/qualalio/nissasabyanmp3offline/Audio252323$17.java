package com.qualalio.nissasabyanmp3offline;

final class Audio252323$17 implements TrackInfoListener {
  final Audio252323 this$0;
  final AudioItem val$item;

  Audio252323$17(Audio252323 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // The progress dialog is removed before the track info dialog is shown.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoLoader = null;
    this.this$0.trackInfoItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null result blanks artist, album and year so values from a previous item are not shown.
    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }

    // The Shoutcast field is always cleared, because this info comes from a track lookup.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    // Set before showDialog(2) so the dialog sees that track info is showing.
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
