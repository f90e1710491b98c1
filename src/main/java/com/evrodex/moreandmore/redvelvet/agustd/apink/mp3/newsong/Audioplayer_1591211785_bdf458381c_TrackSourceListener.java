/*
 * Bridges TrackSource results back to AudioPlayer for one AudioItem: results go to playTrackResult
 * with that item, and messages are recorded only for some codes.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

final class Audioplayer_1591211785_bdf458381c_TrackSourceListener implements TrackSource.TrackSourceListener
{
	final AudioPlayer player;
	final AudioItem item;

	Audioplayer_1591211785_bdf458381c_TrackSourceListener(AudioPlayer audioplayer, AudioItem audioitem)
	{
		player = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackResult(TrackResult trackresult)
	{
		// Forwards the result together with the item captured at creation.
		AudioPlayer.playTrackResult(player, item, trackresult);
	}

	@Override
	public final void onMessage(String message, int code)
	{
		// Only codes -3 and -1 are kept as trackSourceMessage, and other codes are ignored.
		if (code == -3 || code == -1)
		{
			// A later kept message overwrites an earlier one, and nothing in this listener clears
			// it.
			player.trackSourceMessage = message;
		}
	}
}
