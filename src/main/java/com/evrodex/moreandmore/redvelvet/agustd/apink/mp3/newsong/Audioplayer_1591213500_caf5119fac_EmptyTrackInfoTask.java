/*
 * Runnable that closes dialog 3, calls stopTrackInfoLookup and removeTrackInfoDialog, and then
 * shows dialog 2 with info taken only from the AudioItem.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

final class Audioplayer_1591213500_caf5119fac_EmptyTrackInfoTask
    implements Runnable
{
    final AudioPlayer owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        AudioPlayer.stopTrackInfoLookup(owner);
        AudioPlayer.removeTrackInfoDialog(owner);
        // Every info field is assigned, blanks included, so no value from a previous track reaches
        // buildTrackInfoText.
        owner.infoTitle = item.title;
        owner.infoAlbum = "";
        owner.infoArtist = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        AudioPlayer.buildTrackInfoText(owner);
        owner.trackInfoDialogShown = true;
        owner.showDialog(2);
    }

    Audioplayer_1591213500_caf5119fac_EmptyTrackInfoTask(AudioPlayer owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
