/*
 * Runnable that closes dialog 3, calls stopTrackInfoLookup and removeTrackInfoDialog, and then
 * shows dialog 2 with info built from the AudioItem alone.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

final class Audioplayer_1591211785_bdf458381c_EmptyTrackInfoTask implements Runnable
{
	final AudioPlayer player;
	final AudioItem item;

	Audioplayer_1591211785_bdf458381c_EmptyTrackInfoTask(AudioPlayer audioplayer, AudioItem audioitem)
	{
		player = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same as the info callback but with no track info. Only the title and location come from the
		// item, and the other fields are empty.
		player.removeDialog(3);
		AudioPlayer.stopTrackInfoLookup(player);
		AudioPlayer.removeTrackInfoDialog(player);
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoLocation = item.location;
		// buildTrackInfoText is called only after all six info fields are assigned, and the flag
		// is raised before showDialog(2).
		AudioPlayer.buildTrackInfoText(player);
		player.trackInfoDialogShown = true;
		player.showDialog(2);
	}
}
