package com.qualalio.nissasabyanmp3offline;

final class Audio252322$16
  implements ShoutcastInfoLoader.ResultListener
{
  final Audio252322 audio;
  final AudioItem item;
  
  Audio252322$16(Audio252322 audio, AudioItem item)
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
    // Only codes -3 and -1 keep the returned html in lastBadHtml. Every other code is ignored.
    switch (errorCode)
    {
    case -3: 
    case -1: 
      this.audio.lastBadHtml = html;
      break;
    default: 
      break;
    }
  }
}
