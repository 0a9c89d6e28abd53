package com.qualalio.nissasabyanmp3offline;

final class Audio252334$18
implements Runnable
{
	final Audio252334 this$0;
	final AudioItem val$a;
	
	Audio252334$18(Audio252334 audio, AudioItem item)
	{
		this$0 = audio;
		val$a = item;
	}
	
	@Override
	public final void run()
	{
		// Same result as the track info listener when no track info is found.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.gettingTrackInfo = null;
		this$0.trackInfoTitle = val$a.title;
		// Artist, album, year and Shoutcast fields are always empty on this path.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
