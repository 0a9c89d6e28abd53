/*
 * Ends a metadata lookup for one AudioItem. It removes DIALOG_GETTING_TRACK_INFO, nulls
 * trackInfoTask and trackInfoItem, fills the activity's track info fields, and opens
 * DIALOG_TRACK_INFO.
 */
package com.qualalio.nissasabyanmp3offline;

final class Audio252340_TrackInfoCallback implements TrackInfoListener {
    private final Audio252340 owner;
    private final AudioItem item;

    Audio252340_TrackInfoCallback(Audio252340 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audio252340.DIALOG_GETTING_TRACK_INFO);
        
        // Nulling both fields marks that no lookup is pending any more.
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier item never carry
        // over.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast line is always cleared, and the description always comes from the item
        // rather than from the result.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All fields are assigned before dialog 2 is shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio252340.DIALOG_TRACK_INFO);
    }
}
