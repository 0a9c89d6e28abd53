/*
 * Shows the track info dialog (2) for an item that has no lookup result. It closes dialog 3,
 * clears the pending task and item, fills title and description from the item, and blanks artist,
 * album, year and Shoutcast text.
 */
package com.qualalio.nissasabyanmp3offline;

final class Audio252320_EmptyTrackInfoRunnable
  implements Runnable
{
  final Audio252320 audio;
  final AudioItem item;
  
  Audio252320_EmptyTrackInfoRunnable(Audio252320 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.gettingTrackItem = null;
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
