/*
 * Callback that copies a track-info lookup result into the player's fields and then shows dialog
 * 2. Title and location always come from the item, while artist, album and genre come from the
 * result when one is given.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

final class AudioPlayerInfoCallback implements InfoCallback {
    final AudioPlayer player;
    final AudioItem item;

    AudioPlayerInfoCallback(AudioPlayer player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.player.removeDialog(3);
        AudioPlayer.stopTrackInfoLookup(this.player);
        this.player.infoTitle = this.item.title;
        // A null result is handled like an empty lookup: the three fields become empty strings.
        if (info != null) {
            this.player.infoArtist = info.artist;
            this.player.infoAlbum = info.album;
            this.player.infoGenre = info.genre;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }
        this.player.infoComment = "";
        this.player.infoLocation = this.item.location;
        AudioPlayer.buildTrackInfoText(this.player);
        this.player.trackInfoDialogShown = true;
        // Unlike the empty-track task, the track-info dialog is removed only after the text is
        // built and the flag is set.
        AudioPlayer.removeTrackInfoDialog(this.player);
        this.player.showDialog(2);
    }
}
