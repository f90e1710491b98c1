package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

final class Audioplayer_1591213500_caf5119fac$16 implements com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.TrackSource.TrackSourceListener
{
    final Audioplayer_1591213500_caf5119fac owner;
    final AudioItem item;

    @Override
    public final void onTrackResolved(TrackResult result)
    {
        // Passes the resolved result, together with the item this listener was made for, back to
        // the owner.
        Audioplayer_1591213500_caf5119fac.access$3300(owner, item, result);
    }

    @Override
    public final void onResolveError(String error, int errorCode)
    {
        // Only error codes -3 and -1 are kept in lastResolveError; all other codes are ignored.
        if (errorCode != -3 && errorCode != -1)
        {
            return;
        } else
        {
            owner.lastResolveError = error;
            return;
        }
    }

    Audioplayer_1591213500_caf5119fac$16(Audioplayer_1591213500_caf5119fac owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
