/*
 * Ends a metadata lookup for one AudioItem. It removes dialog 3, fills the activity's track info
 * fields from the item and the result, and opens dialog 2.
 */
package com.qualalio.nissasabyanmp3offline;

final class Audio252334_TrackInfoCallback implements TrackInfoListener
{
	final Audio252334 activity;
	final AudioItem item;
	
	Audio252334_TrackInfoCallback(Audio252334 audio, AudioItem item)
	{
		activity = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		// The finished task and its item are cleared before the new values are set.
		activity.trackInfoTask = null;
		activity.gettingTrackInfo = null;
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so that values from an earlier item do not
		// show.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast line is always empty here, and the description always comes from the item.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// Set before showDialog(2), so the dialog sees that track info is showing.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
