package com.qualalio.nissasabyanmp3offline;

/**
 * Passes Shoutcast lookup results for the item to the activity. Only errors with codes -3 or -1
 * (a reply that is not status html) mark the stream in lastBadHtml, so it is not asked again;
 * after any error the item is shown without status.
 */
final class ShoutcastInfoCallback implements ShoutcastInfoLoader.ResultListener {
  final Audio252338 activity;
final AudioItem item;
    ShoutcastInfoCallback(final Audio252338 activity, final AudioItem item) {
      super();
    this.activity = activity;
    this.item = item;
  }
  @Override
  public final void onResult(final ShoutcastInfo info) {
    activity.showTrackInfo(item, info);
  }
  @Override
  public final void onError(final String html, final int errorCode) {
    switch (errorCode) {
    case -3:
    case -1:
      activity.lastBadHtml = item.uri;
      break;
    }
    activity.showTrackInfo(item, ShoutcastInfo.empty());
  }
}
