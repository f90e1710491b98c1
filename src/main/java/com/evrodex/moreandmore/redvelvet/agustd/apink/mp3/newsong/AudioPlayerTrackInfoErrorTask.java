/*
 * Runnable for a failed track-info lookup: it removes dialog 3 and shows a long toast, with the
 * player as its Context.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.widget.Toast;

final class AudioPlayerTrackInfoErrorTask implements Runnable {
    final AudioPlayer player;

    AudioPlayerTrackInfoErrorTask(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
