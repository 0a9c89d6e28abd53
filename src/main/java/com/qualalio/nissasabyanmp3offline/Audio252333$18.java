package com.qualalio.nissasabyanmp3offline;

/**
 * Shows dialog 2 with only the item's title and description and the other fields blank. Unlike the
 * TrackInfoListener version, access$5300 runs before the fields are set.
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
        Audio252333.access$5100(this$0);
        Audio252333.access$5300(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio252333.access$4900(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
