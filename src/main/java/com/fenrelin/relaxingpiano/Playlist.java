package com.fenrelin.relaxingpiano;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, its texts and its tracks.
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public String details;
    public String description;
    public String extras;
    public String author;
    public String artwork;
    public long created;

    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }


    /**
     * A playlist in one of the app's private files, saved as JSON together with the time it was
     * saved. PlaylistFile() reads a file with open and readPlaylist; PlaylistFile(playlist) writes
     * one with save.
     */
    public static class PlaylistFile {

        /** ABORT, set from another thread, stops an open or a read. */
        public enum LoadCancelMode {
            NONE,
            ABORT
        }

        public volatile LoadCancelMode cancelMode = LoadCancelMode.NONE;

        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;
        private boolean failed = false;
        private volatile boolean opening = false;
        private volatile boolean reading = false;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and the timestamp saved in it. Throws FileNotFoundException when the file
         * is missing and IOException when it cannot be read as a playlist file.
         */
        public void open(Context context, String filename) throws IOException {
            opening = true;
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    Reader reader = new InputStreamReader(in, "UTF-8");
                    StringBuilder text = new StringBuilder();
                    char[] buffer = new char[8192];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        if (isCancelled()) {
                            return;
                        }
                        text.append(buffer, 0, count);
                    }
                    JSONObject file = new JSONObject(text.toString());
                    timestamp = file.optLong("timestamp");
                    json = file.optJSONObject("playlist");
                    failed = json == null;
                } catch (JSONException e) {
                    throw new IOException(e);
                } finally {
                    in.close();
                }
            } finally {
                opening = false;
            }
        }

        /**
         * Returns the playlist of the opened file, or null when the read is cancelled.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            reading = true;
            try {
                Playlist result = new Playlist(json.optString("id", null), json.optString("name", null));
                result.title = json.optString("title", null);
                result.details = json.optString("details", null);
                result.description = json.optString("description", null);
                result.extras = json.optString("extras", null);
                result.author = json.optString("author", null);
                result.artwork = json.optString("artwork", null);
                result.created = json.optLong("created");

                JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length(); i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject item = items.getJSONObject(i);
                    AudioItem track = new AudioItem(item.optString("location", null), item.optString("title", null),
                            item.optString("description", null), item.optString("type", null));
                    track.duration = item.optLong("duration");
                    result.tracks.add(track);
                }
                return result;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                reading = false;
            }
        }

        /**
         * Writes the playlist to the file, with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            String text;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject()
                            .put("location", track.location)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type)
                            .put("duration", track.duration));
                }
                JSONObject data = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("title", playlist.title)
                        .put("details", playlist.details)
                        .put("description", playlist.description)
                        .put("extras", playlist.extras)
                        .put("author", playlist.author)
                        .put("artwork", playlist.artwork)
                        .put("created", playlist.created)
                        .put("tracks", items);
                timestamp = System.currentTimeMillis();
                text = new JSONObject().put("timestamp", timestamp).put("playlist", data).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }

        public boolean isOpening() {
            return opening;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isCancelled() {
            return cancelMode == LoadCancelMode.ABORT;
        }

        /** True when the opened file holds no playlist. */
        public boolean hasFailed() {
            return failed;
        }
    }


    /**
     * Builds a new playlist with the given id and name, the data set on its fields, and one track
     * for each index of the string arrays passed to expand.
     */
    public static class PlaylistExpander {
        public String title;
        public String details;
        public String description;
        public String extras;
        public String author;
        public String artwork;
        public long created;

        private final String id;
        private final String name;
        private Playlist result = null;
        private volatile boolean cancelled = false;
        private volatile boolean preparing = true;
        private volatile boolean expanding = false;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Makes the playlist from files, titles, descriptions and types, which have one entry per
         * track. A cancel stops it and leaves no result.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            expanding = true;
            preparing = false;
            try {
                Playlist playlist = new Playlist(id, name);
                playlist.title = title;
                playlist.details = details;
                playlist.description = description;
                playlist.extras = extras;
                playlist.author = author;
                playlist.artwork = artwork;
                playlist.created = created;
                for (int i = 0; i < files.length && !cancelled; i++) {
                    playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
                }
                if (!cancelled) {
                    result = playlist;
                }
                return this;
            } finally {
                expanding = false;
            }
        }

        /** The expanded playlist, or null when it was cancelled or has not been expanded. */
        public Playlist getResult() {
            return result;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** True from creation until expand starts. */
        public boolean isPreparing() {
            return preparing;
        }

        public boolean isExpanding() {
            return expanding;
        }
    }
}
