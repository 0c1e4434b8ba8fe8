package com.fenrelin.relaxingpiano;

/**
 * Title, artist and album read from a track's metadata; a missing tag is an empty string.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;

    TrackInfo(String title, String artist, String album) {
        this.title = (title == null) ? "" : title;
        this.artist = (artist == null) ? "" : artist;
        this.album = (album == null) ? "" : album;
    }
}
