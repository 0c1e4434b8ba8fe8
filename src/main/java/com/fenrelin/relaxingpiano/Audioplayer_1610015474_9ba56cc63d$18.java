package com.fenrelin.relaxingpiano;

final class Audioplayer_1610015474_9ba56cc63d$18 implements Runnable {

    final Audioplayer_1610015474_9ba56cc63d outer;
    final AudioItem item;

    Audioplayer_1610015474_9ba56cc63d$18(Audioplayer_1610015474_9ba56cc63d audioplayer,
            AudioItem audioitem) {
        super();
        outer = audioplayer;
        item = audioitem;
    }

    /**
     * Gives the same result as a null track in $17: empty text fields plus the item's location and
     * duration. Here access$5500 runs before the fields are filled, not after infoReady.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1610015474_9ba56cc63d.access$5300(outer);
        Audioplayer_1610015474_9ba56cc63d.access$5500(outer);
        outer.infoLocation = item.location;
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoDuration = item.duration;
        Audioplayer_1610015474_9ba56cc63d.access$5100(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
