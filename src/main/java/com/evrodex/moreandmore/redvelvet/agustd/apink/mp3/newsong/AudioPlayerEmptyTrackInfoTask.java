/*
 * Runnable that fills the player's track-info fields from the item alone and then shows dialog 2.
 * Before writing the fields it removes dialog 3, stops the lookup and removes the track-info
 * dialog.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

final class AudioPlayerEmptyTrackInfoTask implements Runnable {
    final AudioPlayer player;
    final AudioItem item;

    AudioPlayerEmptyTrackInfoTask(AudioPlayer player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        AudioPlayer.stopTrackInfoLookup(this.player);
        AudioPlayer.removeTrackInfoDialog(this.player);
        this.player.infoTitle = this.item.title;
        // Only title and location are known here, so the other fields are set to empty strings
        // rather than left holding values from an earlier track.
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoLocation = this.item.location;
        AudioPlayer.buildTrackInfoText(this.player);
        this.player.trackInfoDialogShown = true;
        this.player.showDialog(2);
    }
}
