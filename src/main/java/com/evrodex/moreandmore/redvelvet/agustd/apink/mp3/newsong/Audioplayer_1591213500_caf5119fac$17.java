package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

final class Audioplayer_1591213500_caf5119fac$17 implements com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.InfoCallback
{
    final Audioplayer_1591213500_caf5119fac owner;
    final AudioItem item;

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        Audioplayer_1591213500_caf5119fac.access$5300(owner);
        owner.infoTitle = item.title;
        // With no track info, album, artist and year are set to empty strings rather than left
        // holding the previous track's values.
        if (trackinfo != null)
        {
            owner.infoAlbum = trackinfo.album;
            owner.infoArtist = trackinfo.artist;
            owner.infoYear = trackinfo.year;
        } else
        {
            owner.infoAlbum = "";
            owner.infoArtist = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1591213500_caf5119fac.access$5100(owner);
        // Set before showDialog(2), so dialog creation sees the info as loaded.
        owner.trackInfoLoaded = true;
        Audioplayer_1591213500_caf5119fac.access$5500(owner);
        owner.showDialog(2);
    }

    Audioplayer_1591213500_caf5119fac$17(Audioplayer_1591213500_caf5119fac owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
