package com.fenrelin.relaxingpiano;

/**
 * The app's playback service is not in the first commit. Only the part of it that the playlist
 * managers call is written here: it keeps the playlist it is told has loaded.
 */
public class AudioService {

    private static Playlist playlist = null;

    /** Keeps the playlist a manager has just loaded. */
    public static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    /** Keeps the playlist a manager has just expanded, in place of the one it was made from. */
    public static void onPlaylistExpanded(final Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }
}
