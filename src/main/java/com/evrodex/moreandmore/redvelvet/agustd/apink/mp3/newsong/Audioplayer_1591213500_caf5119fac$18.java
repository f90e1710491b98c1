package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

final class Audioplayer_1591213500_caf5119fac$18
    implements Runnable
{
    final Audioplayer_1591213500_caf5119fac owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1591213500_caf5119fac.access$5300(owner);
        Audioplayer_1591213500_caf5119fac.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoAlbum = "";
        owner.infoArtist = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1591213500_caf5119fac.access$5100(owner);
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }

    Audioplayer_1591213500_caf5119fac$18(Audioplayer_1591213500_caf5119fac owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
