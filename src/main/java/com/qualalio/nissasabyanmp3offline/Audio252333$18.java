package com.qualalio.nissasabyanmp3offline;

/**
 * Shows dialog 2 with only the item's title and description and the other fields blank.
 */
final class Audio252333$18 implements Runnable {
    final AudioItem item;
    final Audio252333 this$0;

    Audio252333$18(Audio252333 audio252333, AudioItem item)
    {
        this$0 = audio252333;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.gettingTrackItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
