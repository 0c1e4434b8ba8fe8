package com.fenrelin.relaxingpiano;

/**
 * Gets the outcome of a track info read on the main thread; null when the track has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo track);
}
