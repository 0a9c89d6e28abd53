/*
 * Finishes a metadata lookup for the AudioItem it was built with. The wait dialog is removed,
 * trackInfoTask and pendingTrackInfoItem are nulled, and the activity's track info fields are
 * refilled before dialog 2 opens.
 */
package com.qualalio.nissasabyanmp3offline;

final class Audio252331_TrackInfoCallback
implements TrackInfoListener {

	Audio252331_TrackInfoCallback(Audio252331 activity, AudioItem audioItem) {outer=activity;item=audioItem;}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the task cleared before dialog 2 is shown.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        // The title always comes from the item, whatever the lookup returned.
        outer.trackInfoTitle = item.title;
        // With no track info, the fields are blanked so values from an earlier item don't show.
        if (trackInfo != null) {
        	outer.trackInfoArtist = trackInfo.artist;
	        outer.trackInfoAlbum = trackInfo.album;
	        outer.trackInfoYear = trackInfo.year;
        } else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
        } // if
		// The Shoutcast line is always blank on this path, and the description comes from the
		// item.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;		
		// Fields must be filled before dialog 2 is built.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// show the information in a dialog
		outer.showDialog(2);
	} // onTrackInfo

	private final Audio252331 outer;
	private final AudioItem item;
	
} // class Audio252331_TrackInfoCallback
