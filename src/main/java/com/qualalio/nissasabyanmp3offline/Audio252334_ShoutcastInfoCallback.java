/*
 * Passes the outcome of a Shoutcast status lookup for one AudioItem to showTrackInfo on
 * Audio252334. On failure it passes ShoutcastInfo.empty() instead.
 */
package com.qualalio.nissasabyanmp3offline;

final class Audio252334_ShoutcastInfoCallback implements ShoutcastInfoLoader.ResultListener
{
	final Audio252334 activity;
	final AudioItem item;
	
	Audio252334_ShoutcastInfoCallback(Audio252334 audio, AudioItem item)
	{
		activity = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info)
	{
		// Passes the item captured at construction together with the loaded info.
		activity.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String message, int code)
	{
		switch (code)
		{
			// Only codes -3 and -1 (a reply that is not status html) mark the stream in lastBadHtml,
			// so it is not asked again; other codes are ignored. The item is shown without status.
			case -3:
			case -1:
				activity.lastBadHtml = item.uri;
				break;
			
			default:
				break;
		}
		// This is reached for every error code, so the item is always shown.
		activity.showTrackInfo(item, ShoutcastInfo.empty());
	}
}
