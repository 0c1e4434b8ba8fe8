package com.fenrelin.relaxingpiano;

import android.app.PendingIntent;

/**
 * The audio cache as its bound clients use it: the cache file, downloads and deletes, and the
 * state of each item, keyed by its source URI.
 */
public interface AudioCacheManager {

    /**
     * Told of every change to an item of the current cache.
     */
    interface Listener {
        void onStatusChanged(String item, CacheItem.Status status);
    }

    void selectFile(String fileName);

    void preloadFile(String fileName);

    boolean download(String fromUri);

    boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay,
                         PendingIntent autoplayIntent);

    boolean deleteCachedFile(String fromUri);

    void cancelDownload(String item);

    CacheItem getCacheItem(String item);

    void setItemFlag(String item, boolean flag);

    void setItemIndex(String item, int index);

    void setItemStatus(String item, CacheItem.Status status);

    void setItemStatusAt(String item, int index, CacheItem.Status status);

    boolean isDownloaded(String item);

    boolean isCached(String item);

    String getCacheDirectory();

    String getFilePath(String item);

    String getFileName(String item);
}
