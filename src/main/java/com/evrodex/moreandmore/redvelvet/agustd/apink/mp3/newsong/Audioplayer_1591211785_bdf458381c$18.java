package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

final class Audioplayer_1591211785_bdf458381c$18 implements Runnable
{
	final AudioPlayer this$0;
	final AudioItem val$a;

	Audioplayer_1591211785_bdf458381c$18(AudioPlayer audioplayer, AudioItem audioitem)
	{
		this$0 = audioplayer;
		val$a = audioitem;
	}

	@Override
	public final void run()
	{
		// Same as the info callback but with no track info. Only the title and location come from the
		// val$a, and the other fields are empty.
		this$0.removeDialog(3);
		AudioPlayer.stopTrackInfoLookup(this$0);
		AudioPlayer.removeTrackInfoDialog(this$0);
		this$0.infoTitle = val$a.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoLocation = val$a.location;
		AudioPlayer.buildTrackInfoText(this$0);
		this$0.trackInfoDialogShown = true;
		this$0.showDialog(2);
	}
}
