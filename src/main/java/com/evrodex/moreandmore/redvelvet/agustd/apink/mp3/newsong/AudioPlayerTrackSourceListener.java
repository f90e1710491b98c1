/*
 * Links a track source to the player for one item: each result is passed with that item to
 * playTrackResult, and some messages are stored.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

final class AudioPlayerTrackSourceListener implements TrackSource.TrackSourceListener {
    final AudioPlayer player;
    final AudioItem item;

    AudioPlayerTrackSourceListener(AudioPlayer player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackResult(TrackResult result) {
        AudioPlayer.playTrackResult(this.player, this.item, result);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 store the message; any other code leaves the previously stored
        // message in place.
        if (code == -3 || code == -1) {
            this.player.trackSourceMessage = message;
        }
    }
}
