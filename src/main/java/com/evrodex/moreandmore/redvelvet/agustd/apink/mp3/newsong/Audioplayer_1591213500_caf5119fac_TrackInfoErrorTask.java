/*
 * Runnable for a failed track-info lookup: it closes dialog 3 and shows a long
 * unable_to_get_track_info toast, changing no info field.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.widget.Toast;

final class Audioplayer_1591213500_caf5119fac_TrackInfoErrorTask
    implements Runnable
{
    final AudioPlayer owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1591213500_caf5119fac_TrackInfoErrorTask(AudioPlayer owner)
    {
        this.owner = owner;
    }
}
