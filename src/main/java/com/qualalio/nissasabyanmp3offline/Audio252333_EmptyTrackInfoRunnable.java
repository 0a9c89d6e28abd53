/*
 * Fallback used when no lookup result exists. Dialog 3 is removed, trackInfoTask and
 * gettingTrackItem are nulled, and the track info fields are set before showDialog(2).
 */
package com.qualalio.nissasabyanmp3offline;

/**
 * Shows dialog 2 with only the item's title and description and the other fields blank.
 */
final class Audio252333_EmptyTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio252333 activity;

    Audio252333_EmptyTrackInfoRunnable(Audio252333 audio252333, AudioItem item)
    {
        activity = audio252333;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll offset restarts at 0 for the newly shown item.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
