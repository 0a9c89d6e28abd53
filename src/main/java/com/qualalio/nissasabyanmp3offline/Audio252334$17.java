package com.qualalio.nissasabyanmp3offline;

final class Audio252334$17 implements TrackInfoListener
{
	final Audio252334 this$0;
	final AudioItem val$a;
	
	Audio252334$17(Audio252334 audio, AudioItem item)
	{
		this$0 = audio;
		val$a = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		// The finished task and its item are cleared before the new values are set.
		this$0.trackInfoTask = null;
		this$0.gettingTrackInfo = null;
		this$0.trackInfoTitle = val$a.title;
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		// Set before showDialog(2), so the dialog sees that track info is showing.
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
