package com.qualalio.nissasabyanmp3offline;

final class Audio252340$16 implements ShoutcastInfoLoader.ResultListener {
    private final Audio252340 owner;
    private final AudioItem item;

    Audio252340$16(Audio252340 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int status) {
        // Only statuses -3 and -1 keep the returned HTML in lastBadHtml. Every other status is
        // ignored.
        switch (status) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
