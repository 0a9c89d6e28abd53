package com.qualalio.nissasabyanmp3offline;

final class Audio252323$16 implements ShoutcastInfoLoader.ResultListener {
  final Audio252323 this$0;
  final AudioItem val$item;

  Audio252323$16(Audio252323 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo info) {
    // A successful result is passed to the outer activity together with the item it was requested
    // for.
    this.this$0.onTrackInfoReady(this.val$item, info);
  }

  @Override
  public final void onError(String html, int code) {
    switch (code) {
      // Only codes -3 and -1 (a reply that is not status HTML) mark the stream in lastBadHtml, so
      // it is not asked again. Every other error code is ignored. The item is shown without status.
      case -3: 
      case -1: 
        this.this$0.lastBadHtml = this.val$item.uri;
        break;
      default: 
        break;
    }
    this.this$0.onTrackInfoReady(this.val$item, ShoutcastInfo.empty());
  }
}
