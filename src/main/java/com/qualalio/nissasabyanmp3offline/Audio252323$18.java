package com.qualalio.nissasabyanmp3offline;

final class Audio252323$18 implements Runnable {
  final Audio252323 this$0;
  final AudioItem val$item;

  Audio252323$18(Audio252323 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void run() {
    // This mirrors the lookup listener but has no looked-up data, so only title and description
    // are filled in.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoLoader = null;
    this.this$0.trackInfoItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // Cleared explicitly so fields from an earlier lookup do not show.
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
