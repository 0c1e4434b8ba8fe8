package com.fenrelin.relaxingpiano;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The items of one cache file, keyed by source URI and kept in least recently used order. Past its
 * capacity the least recently used item is dropped and its downloaded file deleted. Synchronized,
 * since the saver and updater use a map on their worker threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String item, String file, boolean deleted);
    }

    /**
     * Shared map that stays empty: with a capacity of zero, every item it is given is dropped.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Told of every change to an item. */
    AudioCacheManager.Listener listener;
    /** Told of the outcome of each delete of a dropped item's file. */
    DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String item, CacheItem cacheItem) {
        if (cacheItem.downloaded && (cacheItem.fileName != null)) {
            final String file = new File(getDirectory(), cacheItem.fileName).getPath();
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean deleted) {
                    DeleteListener l = deleteListener;
                    if (l != null) {
                        l.onDeleted(item, file, deleted);
                    }
                }
            }).execute(file);
        }
    }

    private void changed(String item, CacheItem cacheItem) {
        AudioCacheManager.Listener l = listener;
        if (l != null) {
            l.onStatusChanged(item, cacheItem.status);
        }
    }

    /**
     * The item, added if new.
     */
    private CacheItem add(String item) {
        CacheItem cacheItem = items.get(item);
        if (cacheItem == null) {
            cacheItem = new CacheItem();
            items.put(item, cacheItem);
        }
        return cacheItem;
    }

    /**
     * CacheItem.empty() for an item the map does not hold.
     */
    public synchronized CacheItem getItem(String item) {
        CacheItem cacheItem = items.get(item);
        return (cacheItem != null) ? cacheItem : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String item) {
        return getItem(item).status;
    }

    public synchronized void setStatus(String item, CacheItem.Status status) {
        CacheItem cacheItem = add(item);
        cacheItem.status = status;
        changed(item, cacheItem);
    }

    public synchronized void setStatusAt(String item, int index, CacheItem.Status status) {
        CacheItem cacheItem = add(item);
        cacheItem.index = index;
        cacheItem.status = status;
        changed(item, cacheItem);
    }

    /**
     * Like setIndex and setFileName, changes only an item the map holds.
     */
    public synchronized void setDownloaded(String item, boolean downloaded) {
        CacheItem cacheItem = items.get(item);
        if (cacheItem != null) {
            cacheItem.downloaded = downloaded;
            changed(item, cacheItem);
        }
    }

    public synchronized void setIndex(String item, int index) {
        CacheItem cacheItem = items.get(item);
        if (cacheItem != null) {
            cacheItem.index = index;
            changed(item, cacheItem);
        }
    }

    public synchronized void setFileName(String item, String fileName) {
        CacheItem cacheItem = items.get(item);
        if (cacheItem != null) {
            cacheItem.fileName = fileName;
            changed(item, cacheItem);
        }
    }

    /**
     * True for an item whose file is downloaded.
     */
    public synchronized boolean isCached(String item) {
        CacheItem cacheItem = items.get(item);
        return (cacheItem != null) && cacheItem.downloaded;
    }

    /**
     * True for any item the map holds.
     */
    public synchronized boolean hasItem(String item) {
        return items.containsKey(item);
    }

    /**
     * The app's folder under the public Music folder, where downloads go.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "RelaxingPiano").getPath();
    }

    /**
     * "" for an item with no file name.
     */
    public synchronized String getFileName(String item) {
        String fileName = getItem(item).fileName;
        return (fileName != null) ? fileName : "";
    }

    /**
     * The item's file in getDirectory, or "" for an item with no file name.
     */
    public synchronized String getFilePath(String item) {
        String fileName = getFileName(item);
        return (fileName.length() > 0) ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * A new name in getDirectory for the URI's file, keeping its extension: "a1.mp3", "a2.mp3" and
     * so on, skipping names that an item holds or a file in the folder has.
     */
    public synchronized String createFileName(String uri) {
        String extension = "";
        String path = Uri.parse(uri).getPath();
        if (path != null) {
            int dot = path.lastIndexOf('.');
            if (dot > path.lastIndexOf('/')) {
                extension = path.substring(dot);
            }
        }
        Set<String> used = new HashSet<>();
        for (CacheItem cacheItem : items.values()) {
            used.add(cacheItem.fileName);
        }
        String directory = getDirectory();
        for (int n = 1; ; n++) {
            String fileName = "a" + n + extension;
            if (!used.contains(fileName) && !new File(directory, fileName).exists()) {
                return fileName;
            }
        }
    }

    /**
     * Copies other's items in as the most recently used; other's item wins where both hold one.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the items to the file as a JSON array, least recently used first. The write holds
     * the map's lock, so a save made after a change always writes that change.
     */
    public synchronized void save(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem cacheItem = entry.getValue();
            array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("fileName", cacheItem.fileName)
                    .put("downloaded", cacheItem.downloaded)
                    .put("index", cacheItem.index)
                    .put("status", cacheItem.status.name()));
        }
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(array.toString());
        } finally {
            writer.close();
        }
    }

    /**
     * Adds the items that save wrote to the file.
     */
    public void load(File file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        synchronized (this) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem cacheItem = new CacheItem();
                cacheItem.fileName = object.optString("fileName", null);
                cacheItem.downloaded = object.getBoolean("downloaded");
                cacheItem.index = object.getInt("index");
                cacheItem.status = CacheItem.Status.valueOf(object.getString("status"));
                items.put(object.getString("uri"), cacheItem);
            }
        }
    }
}
