package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

final class Audioplayer_1591211785_bdf458381c$17 implements InfoCallback
{
	final AudioPlayer this$0;
	final AudioItem val$a;

	Audioplayer_1591211785_bdf458381c$17(AudioPlayer audioplayer, AudioItem audioitem)
	{
		this$0 = audioplayer;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Closes dialog 3 and fills the info fields. A null trackinfo gives empty artist, album
		// and genre.
		this$0.removeDialog(3);
		AudioPlayer.stopTrackInfoLookup(this$0);
		this$0.infoTitle = val$a.title;
		if (trackinfo != null)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoLocation = val$a.location;
		AudioPlayer.buildTrackInfoText(this$0);
		// trackInfoDialogShown is set before removeTrackInfoDialog runs and before dialog 2 is shown.
		this$0.trackInfoDialogShown = true;
		AudioPlayer.removeTrackInfoDialog(this$0);
		this$0.showDialog(2);
	}
}
