/*
 * Holds an Audio252331 activity and an AudioItem. When run, it puts that item's title and
 * description into the activity's track info fields, clears the pending task and item, and opens
 * dialog 2.
 */
package com.qualalio.nissasabyanmp3offline;

final class Audio252331_EmptyTrackInfoRunnable
implements Runnable {

	Audio252331_EmptyTrackInfoRunnable(Audio252331 activity, AudioItem audioItem) {outer=activity;item=audioItem;}

    /**
     * Fallback path: it shows the same dialog as a result with no track info, with only title and
     * description filled.
     */
    @Override
    public final void run() {
        // dismiss the Wait dialog, if any
    	outer.removeDialog(3);
    	outer.trackInfoTask = null;
    	outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // Blanked so that no artist, album, year or Shoutcast text from an earlier item is shown.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // show the information in a dialog
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    } // run

	private final Audio252331 outer;
	private final AudioItem item;
	
} // class Audio252331_EmptyTrackInfoRunnable
