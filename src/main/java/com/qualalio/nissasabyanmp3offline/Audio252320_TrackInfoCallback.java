/*
 * Receives a track metadata lookup for one AudioItem and shows it in the activity's dialog 2. The
 * title and description always come from the item. Artist, album and year come from the result, or
 * are blank when the result is null.
 */
package com.qualalio.nissasabyanmp3offline;

final class Audio252320_TrackInfoCallback
  implements TrackInfoListener
{
  final Audio252320 audio;
  final AudioItem item;
  
  Audio252320_TrackInfoCallback(Audio252320 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Removes dialog 3, then refills every track info field before showing dialog 2.
    this.audio.removeDialog(3);
    // Clearing the task and the item marks that no lookup is pending any more.
    this.audio.trackInfoTask = null;
    this.audio.gettingTrackItem = null;
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The Shoutcast line is cleared because this path only has file metadata.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
