package com.qualalio.nissasabyanmp3offline;

final class Audio252331$16
implements ShoutcastInfoLoader.ResultListener {

	/**
	 * Keeps the activity and the item so the callback can report on the item it was made for.
	 */
	Audio252331$16(Audio252331 activity, AudioItem audioItem) {outer=activity;item=audioItem;}

	@Override
	public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
		outer.showTrackInfo(item, shoutcastInfo);
	} // onLoaded

	@Override
	public final void onError(String message, final int errorCode) {
		// Only codes -3 and -1 keep the message, in lastBadHtml. Other errors are ignored.
		switch (errorCode) {
			case -3:
			case -1:
                outer.lastBadHtml = message;
                break;
			default:
				break;
		} // switch		 
	} // onError

	private final Audio252331 outer;
	private final AudioItem item;
	
} // class Audio252331$16
