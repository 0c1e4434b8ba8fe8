package com.fenrelin.relaxingpiano;

import android.widget.Toast;

final class Audioplayer_1610015474_9ba56cc63d$19 implements Runnable {

    final Audioplayer_1610015474_9ba56cc63d outer;

    Audioplayer_1610015474_9ba56cc63d$19(Audioplayer_1610015474_9ba56cc63d audioplayer) {
        super();
        outer = audioplayer;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the message. A duration of 1 is Toast.LENGTH_LONG.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
