/*
 * Passes the outcome of a Shoutcast status lookup for one AudioItem to showTrackInfo on
 * Audio252340. A failure passes ShoutcastInfo.empty() instead.
 */
package com.qualalio.nissasabyanmp3offline;

final class Audio252340_ShoutcastInfoCallback implements ShoutcastInfoLoader.ResultListener {
    private final Audio252340 owner;
    private final AudioItem item;

    Audio252340_ShoutcastInfoCallback(Audio252340 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int status) {
        // Only statuses -3 and -1 (a reply that is not status html) mark the stream in
        // lastBadHtml, so it is not asked again. Every other status is ignored. The item is shown
        // without status.
        switch (status) {
            case -3:
            case -1:
                owner.lastBadHtml = item.uri;
                break;
        }
        // The switch has no default, so every other status falls through to here and the item is
        // still shown.
        owner.showTrackInfo(item, ShoutcastInfo.empty());
    }
}
