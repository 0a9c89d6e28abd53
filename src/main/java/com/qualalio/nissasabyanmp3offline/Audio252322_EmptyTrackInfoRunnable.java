/*
 * Shows dialog 2 for an item that has no lookup result. It closes dialog 3, nulls trackInfoLoader
 * and trackInfoItem, takes the title and description from the item, and blanks artist, album, year
 * and Shoutcast.
 */
package com.qualalio.nissasabyanmp3offline;

final class Audio252322_EmptyTrackInfoRunnable
  implements Runnable
{
  final Audio252322 audio;
  final AudioItem item;
  
  Audio252322_EmptyTrackInfoRunnable(Audio252322 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoLoader = null;
    this.audio.trackInfoItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
