/*
 * Passes a Shoutcast status lookup for one captured AudioItem to the activity's showTrackInfo. On
 * an error the item is still shown, with ShoutcastInfo.empty() in place of the result.
 */
package com.qualalio.nissasabyanmp3offline;

final class Audio252320_ShoutcastInfoCallback
  implements ShoutcastInfoLoader.ResultListener
{
  final Audio252320 audio;
  final AudioItem item;
  
  Audio252320_ShoutcastInfoCallback(Audio252320 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(ShoutcastInfo info)
  {
    this.audio.showTrackInfo(this.item, info);
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    // Only codes -3 and -1 (a reply that is not status html) mark the stream in lastBadHtml, so
    // it is not asked again. Every other code is ignored. The item is shown without status.
    switch (errorCode)
    {
    case -3: 
    case -1: 
      this.audio.lastBadHtml = this.item.uri;
      break;
    default: 
      break;
    }
    // This runs after the switch for every error code, so showTrackInfo is reached on failure just
    // as on success.
    this.audio.showTrackInfo(this.item, ShoutcastInfo.empty());
  }
}
