/*
 * Callback that turns a finished lookup into the AudioPlayer's info fields and shows dialog 2. The
 * title and location always come from the AudioItem captured at construction, never from
 * trackinfo.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

final class Audioplayer_1591211785_bdf458381c_InfoCallback implements InfoCallback
{
	final AudioPlayer player;
	final AudioItem item;

	Audioplayer_1591211785_bdf458381c_InfoCallback(AudioPlayer audioplayer, AudioItem audioitem)
	{
		player = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Closes dialog 3 and fills the info fields. A null trackinfo gives empty artist, album
		// and genre.
		player.removeDialog(3);
		AudioPlayer.stopTrackInfoLookup(player);
		player.infoTitle = item.title;
		if (trackinfo != null)
		{
			// These are copied as TrackInfo holds them, so a null field there stays null here
			// rather than becoming empty.
			player.infoArtist = trackinfo.artist;
			player.infoAlbum = trackinfo.album;
			player.infoGenre = trackinfo.genre;
		} else
		{
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		player.infoComment = "";
		player.infoLocation = item.location;
		AudioPlayer.buildTrackInfoText(player);
		// trackInfoDialogShown is set before removeTrackInfoDialog runs and before dialog 2 is shown.
		player.trackInfoDialogShown = true;
		AudioPlayer.removeTrackInfoDialog(player);
		player.showDialog(2);
	}
}
