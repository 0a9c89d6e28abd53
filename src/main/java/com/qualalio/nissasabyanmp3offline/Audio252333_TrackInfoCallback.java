/*
 * Called with the result of a metadata lookup. It nulls trackInfoTask and gettingTrackItem so that
 * no lookup stays pending, refills the activity's track info fields, and resets the scroll offset
 * to 0.
 */
package com.qualalio.nissasabyanmp3offline;

/**
 * Replaces dialog 3 with dialog 2, filled from the lookup result for one AudioItem.
 */
final class Audio252333_TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;
	final Audio252333 activity;

	Audio252333_TrackInfoCallback(Audio252333 audio252333, AudioItem item) {
		activity = audio252333;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackItem = null;
		activity.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with artist, album and year blank. The title
		// and description always come from the item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast text is always cleared on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
