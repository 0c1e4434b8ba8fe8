package com.fenrelin.relaxingpiano;

/**
 * Title, artist and album read from a track's metadata.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;

    TrackInfo(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }
}
