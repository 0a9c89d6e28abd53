/*
 * Ties one AudioItem to a Shoutcast status lookup and forwards the outcome to onTrackInfoReady on
 * the activity. An error forwards ShoutcastInfo.empty(), so the activity is called on every
 * outcome.
 */
package com.qualalio.nissasabyanmp3offline;

final class Audio252323_ShoutcastInfoCallback implements ShoutcastInfoLoader.ResultListener {
  final Audio252323 activity;
  final AudioItem item;

  Audio252323_ShoutcastInfoCallback(Audio252323 audio, AudioItem item) {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo info) {
    // A successful result is passed to the outer activity together with the item it was requested
    // for.
    this.activity.onTrackInfoReady(this.item, info);
  }

  @Override
  public final void onError(String html, int code) {
    switch (code) {
      // Only codes -3 and -1 (a reply that is not status HTML) mark the stream in lastBadHtml, so
      // it is not asked again. Every other error code is ignored. The item is shown without status.
      case -3: 
      case -1: 
        this.activity.lastBadHtml = this.item.uri;
        break;
      default: 
        break;
    }
    // This is reached for every code, including the two that set lastBadHtml.
    this.activity.onTrackInfoReady(this.item, ShoutcastInfo.empty());
  }
}
