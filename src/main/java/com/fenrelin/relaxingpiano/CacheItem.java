package com.fenrelin.relaxingpiano;

/**
 * One item of an audio cache: the name of its file in the cache directory, whether that file is
 * downloaded, its index and its status.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName;
    public boolean downloaded;
    public int index;
    public Status status;

    /**
     * An item with nothing set, for an item the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
