package com.fenrelin.relaxingpiano;

/**
 * One track of a playlist: where it plays from, its texts and type, and its duration in
 * milliseconds (0 while unknown).
 */
public class AudioItem {
    public String location;
    public String title;
    public String description;
    public String type;
    public long duration;

    public AudioItem(String location, String title, String description, String type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
