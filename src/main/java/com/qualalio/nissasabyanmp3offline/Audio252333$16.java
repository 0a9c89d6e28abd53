package com.qualalio.nissasabyanmp3offline;

/**
 * Callback bound to one AudioItem. A result is passed on to access$3100 together with that item.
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
        Audio252333.access$3100(this$0, item, shoutcastInfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // For codes -3 and -1 the string is kept in lastBadHtml; every other code is ignored.
        switch (i) {
        case -3:
        case -1:
        {
            this$0.lastBadHtml = s;
            break;
        }
        default:
            break;
        }
    }
}
