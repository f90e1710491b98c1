package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

final class Audioplayer_1591211785_bdf458381c$16 implements TrackSource.TrackSourceListener
{
	final AudioPlayer this$0;
	final AudioItem val$a;

	Audioplayer_1591211785_bdf458381c$16(AudioPlayer audioplayer, AudioItem audioitem)
	{
		this$0 = audioplayer;
		val$a = audioitem;
	}

	@Override
	public final void onTrackResult(TrackResult trackresult)
	{
		// Forwards the result together with the val$a captured at creation.
		AudioPlayer.playTrackResult(this$0, val$a, trackresult);
	}

	@Override
	public final void onMessage(String message, int code)
	{
		// Only codes -3 and -1 are kept as trackSourceMessage, and other codes are ignored.
		if (code == -3 || code == -1)
		{
			this$0.trackSourceMessage = message;
		}
	}
}
