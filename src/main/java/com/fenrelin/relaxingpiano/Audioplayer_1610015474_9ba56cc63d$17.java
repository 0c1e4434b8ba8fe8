package com.fenrelin.relaxingpiano;

final class Audioplayer_1610015474_9ba56cc63d$17 implements TrackInfoListener {

    final Audioplayer_1610015474_9ba56cc63d outer;
    final AudioItem item;

    Audioplayer_1610015474_9ba56cc63d$17(Audioplayer_1610015474_9ba56cc63d audioplayer,
            AudioItem audioitem) {
        super();
        outer = audioplayer;
        item = audioitem;
    }

    /**
     * A null track leaves title, artist and album as empty strings rather than null. infoReady is
     * set only after all info fields, and dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo track) {
        outer.removeDialog(3);
        Audioplayer_1610015474_9ba56cc63d.access$5300(outer);
        outer.infoLocation = item.location;
        if (track != null) {
            outer.infoTitle = track.title;
            outer.infoArtist = track.artist;
            outer.infoAlbum = track.album;
        }
        else {
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }
        outer.infoComment = "";
        outer.infoDuration = item.duration;
        Audioplayer_1610015474_9ba56cc63d.access$5100(outer);
        outer.infoReady = true;
        Audioplayer_1610015474_9ba56cc63d.access$5500(outer);
        outer.showDialog(2);
    }
}
