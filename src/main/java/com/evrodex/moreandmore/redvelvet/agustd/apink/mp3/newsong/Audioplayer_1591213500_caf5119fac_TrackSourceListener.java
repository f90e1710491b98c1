/*
 * Listener bound at construction to one AudioPlayer and one AudioItem. Every TrackResult is
 * forwarded to playTrackResult with that item, and messages are filtered by code before they are
 * stored.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

final class Audioplayer_1591213500_caf5119fac_TrackSourceListener implements com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.TrackSource.TrackSourceListener
{
    final AudioPlayer owner;
    final AudioItem item;

    @Override
    public final void onTrackResult(TrackResult result)
    {
        // Passes the resolved result, together with the item this listener was made for, back to
        // the owner.
        AudioPlayer.playTrackResult(owner, item, result);
    }

    @Override
    public final void onMessage(String error, int errorCode)
    {
        // Only error codes -3 and -1 are kept in trackSourceMessage; all other codes are ignored.
        if (errorCode != -3 && errorCode != -1)
        {
            // For example, code -2 or 0 returns without touching trackSourceMessage, while -1
            // replaces whatever was stored before.
            return;
        } else
        {
            owner.trackSourceMessage = error;
            return;
        }
    }

    Audioplayer_1591213500_caf5119fac_TrackSourceListener(AudioPlayer owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
