package com.fenrelin.relaxingpiano;

import android.media.MediaPlayer;

/**
 * What a TrackTask hands back: the player, prepared with the track's location.
 */
final class TrackResult {
    final MediaPlayer player;

    TrackResult(MediaPlayer player) {
        this.player = player;
    }
}
