package com.qualalio.nissasabyanmp3offline;

/**
 * Callback bound to one AudioItem. A result is passed on to showTrackInfo together with that item.
 */
final class Audio252333$16 implements ShoutcastInfoLoader.ResultListener {
    final AudioItem item;
    final Audio252333 this$0;

    Audio252333$16(Audio252333 audio252333, AudioItem item)
    {
        this$0 = audio252333;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        this$0.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 (a reply that is not status html) mark the stream in lastBadHtml, so
        // it is not asked again. Every other code is ignored. The item is shown without status.
        switch (i) {
        case -3:
        case -1:
        {
            this$0.lastBadHtml = item.uri;
            break;
        }
        default:
            break;
        }
        this$0.showTrackInfo(item, ShoutcastInfo.empty());
    }
}
