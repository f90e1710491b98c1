/*
 * Callback that fills the AudioPlayer's info fields from a finished lookup and shows dialog 2. The
 * title and location come from the AudioItem given at construction, and the comment is always
 * blank.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

final class Audioplayer_1591213500_caf5119fac_InfoCallback implements com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.InfoCallback
{
    final AudioPlayer owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        // stopTrackInfoLookup runs before any info field is written.
        AudioPlayer.stopTrackInfoLookup(owner);
        owner.infoTitle = item.title;
        // With no track info, album, artist and genre are set to empty strings rather than left
        // holding the previous track's values.
        if (trackinfo != null)
        {
            // The three tags are copied as TrackInfo holds them, so a null tag stays null rather
            // than becoming empty.
            owner.infoAlbum = trackinfo.album;
            owner.infoArtist = trackinfo.artist;
            owner.infoGenre = trackinfo.genre;
        } else
        {
            owner.infoAlbum = "";
            owner.infoArtist = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.location;
        AudioPlayer.buildTrackInfoText(owner);
        // Set before showDialog(2), so dialog creation sees the info as loaded.
        owner.trackInfoDialogShown = true;
        // This is called only after every info field and trackInfoDialogShown are set.
        AudioPlayer.removeTrackInfoDialog(owner);
        owner.showDialog(2);
    }

    Audioplayer_1591213500_caf5119fac_InfoCallback(AudioPlayer owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
