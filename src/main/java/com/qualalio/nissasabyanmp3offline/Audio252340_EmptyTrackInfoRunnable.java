/*
 * Opens the DIALOG_TRACK_INFO dialog for an item with no lookup result, after removing
 * DIALOG_GETTING_TRACK_INFO and clearing trackInfoTask and trackInfoItem.
 */
package com.qualalio.nissasabyanmp3offline;

final class Audio252340_EmptyTrackInfoRunnable implements Runnable {
    private final Audio252340 owner;
    private final AudioItem item;

    Audio252340_EmptyTrackInfoRunnable(Audio252340 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio252340.DIALOG_GETTING_TRACK_INFO);
        
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // These are blanked so that no artist, album, year or Shoutcast text from an earlier item
        // carries over.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio252340.DIALOG_TRACK_INFO);
    }
}
