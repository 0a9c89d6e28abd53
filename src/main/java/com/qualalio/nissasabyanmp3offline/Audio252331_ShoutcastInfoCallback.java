/*
 * Forwards one Shoutcast status lookup to showTrackInfo on the activity, for the item bound at
 * construction. On success the loaded info is passed on. On any error the item is still shown with
 * ShoutcastInfo.empty(), after codes -3 and -1 have stored its uri in lastBadHtml.
 */
package com.qualalio.nissasabyanmp3offline;

final class Audio252331_ShoutcastInfoCallback
implements ShoutcastInfoLoader.ResultListener {

	/**
	 * Keeps the activity and the item so the callback can report on the item it was made for.
	 */
	Audio252331_ShoutcastInfoCallback(Audio252331 activity, AudioItem audioItem) {outer=activity;item=audioItem;}

	@Override
	public final void onResult(final ShoutcastInfo shoutcastInfo) {
		outer.showTrackInfo(item, shoutcastInfo);
	} // onResult

	@Override
	public final void onError(String message, final int errorCode) {
		// Only codes -3 and -1 (a reply that is not status html) mark the stream in lastBadHtml, so
		// it is not asked again. Other errors are ignored. The item is shown without status.
		switch (errorCode) {
			case -3:
			case -1:
                outer.lastBadHtml = item.uri;
                break;
			default:
				break;
		} // switch		 
		// This is reached for every error code, so the item is shown on failure as well.
		outer.showTrackInfo(item, ShoutcastInfo.empty());
	} // onError

	private final Audio252331 outer;
	private final AudioItem item;
	
} // class Audio252331_ShoutcastInfoCallback
