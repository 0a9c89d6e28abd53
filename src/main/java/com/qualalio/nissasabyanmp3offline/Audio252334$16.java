package com.qualalio.nissasabyanmp3offline;

final class Audio252334$16 implements ShoutcastInfoLoader.ResultListener
{
	final Audio252334 this$0;
	final AudioItem val$a;
	
	Audio252334$16(Audio252334 audio, AudioItem item)
	{
		this$0 = audio;
		val$a = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info)
	{
		// Passes the item captured at construction together with the loaded info.
		this$0.showTrackInfo(val$a, info);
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
				this$0.lastBadHtml = val$a.uri;
				break;
			
			default:
				break;
		}
		this$0.showTrackInfo(val$a, ShoutcastInfo.empty());
	}
}
