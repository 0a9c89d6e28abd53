/*
 * When run, this replaces the wait dialog (3) with the track info dialog (2) for one AudioItem,
 * clearing trackInfoTask and gettingTrackInfo first.
 */
package com.qualalio.nissasabyanmp3offline;

final class Audio252334_EmptyTrackInfoRunnable
implements Runnable
{
	final Audio252334 activity;
	final AudioItem item;
	
	Audio252334_EmptyTrackInfoRunnable(Audio252334 audio, AudioItem item)
	{
		activity = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Same result as the track info listener when no track info is found.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackInfo = null;
		activity.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast fields are always empty on this path.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		// The description, like the title, comes straight from the item.
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
