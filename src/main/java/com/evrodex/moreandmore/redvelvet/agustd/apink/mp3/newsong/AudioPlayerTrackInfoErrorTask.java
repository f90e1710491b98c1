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
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
        return;
    }
}
