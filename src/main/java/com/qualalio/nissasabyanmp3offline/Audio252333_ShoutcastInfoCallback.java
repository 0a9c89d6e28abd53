/*
 * Ends a Shoutcast status lookup by calling showTrackInfo on Audio252333. Every outcome reaches
 * that call; a failure passes ShoutcastInfo.empty().
 */
package com.qualalio.nissasabyanmp3offline;

/**
 * Callback bound to one AudioItem. A result is passed on to showTrackInfo together with that item.
 */
final class Audio252333_ShoutcastInfoCallback implements ShoutcastInfoLoader.ResultListener {
    final AudioItem item;
    final Audio252333 activity;

    Audio252333_ShoutcastInfoCallback(Audio252333 audio252333, AudioItem item)
    {
        activity = audio252333;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        activity.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only codes -3 and -1 (a reply that is not status html) mark the stream in lastBadHtml, so
        // it is not asked again. Every other code is ignored. The item is shown without status.
        switch (errorCode) {
        case -3:
        case -1:
        {
            activity.lastBadHtml = item.uri;
            break;
        }
        default:
            break;
        }
        // This is reached after every code, including the codes that leave lastBadHtml untouched.
        activity.showTrackInfo(item, ShoutcastInfo.empty());
    }
}
