package com.fenrelin.relaxingpiano;

final class Audioplayer_1610015474_9ba56cc63d$16 implements TrackTask.Listener {

    final Audioplayer_1610015474_9ba56cc63d outer;
    final AudioItem item;

    Audioplayer_1610015474_9ba56cc63d$16(Audioplayer_1610015474_9ba56cc63d audioplayer,
            AudioItem audioitem) {
        super();
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult result) {
        Audioplayer_1610015474_9ba56cc63d.access$3300(outer, item, result);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 are kept, as lastError. Every other code is ignored.
        switch(code) {
        case -3:
        case -1:
            outer.lastError = message;
            break;
        }
    }
}
