/*
 * Runnable for a track-info failure. Unlike the other info paths, it leaves every info field and
 * trackInfoDialogShown untouched and never shows dialog 2.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.widget.Toast;

final class Audioplayer_1591211785_bdf458381c_TrackInfoErrorTask implements Runnable
{
	final AudioPlayer player;

	Audioplayer_1591211785_bdf458381c_TrackInfoErrorTask(AudioPlayer audioplayer)
	{
		player = audioplayer;
	}

	@Override
	public final void run()
	{
		// Failure path: closes dialog 3 and shows a long toast.
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
