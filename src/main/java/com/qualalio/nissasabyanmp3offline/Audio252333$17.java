package com.qualalio.nissasabyanmp3offline;

/**
 * Replaces dialog 3 with dialog 2, filled from the lookup result for one AudioItem.
 */
final class Audio252333$17 implements TrackInfoListener {
	final AudioItem item;
	final Audio252333 this$0;

	Audio252333$17(Audio252333 audio252333, AudioItem item) {
		this$0 = audio252333;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.gettingTrackItem = null;
		this$0.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with artist, album and year blank. The title
		// and description always come from the item.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
