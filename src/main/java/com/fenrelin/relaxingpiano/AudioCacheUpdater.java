package com.fenrelin.relaxingpiano;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that ended after its cache file stopped being current: SET_DOWNLOADED marks
 * KEY downloaded at PATH in the cache of AUDIO_CACHE_FILENAME (the registered one, else the one
 * saved in the file) and saves the file. Replies AudioCacheUpdater.broadcast.SAVED, or ERROR, with
 * the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so each start calls startForeground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(2, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.fenrelin.relaxingpiano.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.fenrelin.relaxingpiano.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.fenrelin.relaxingpiano.extra.KEY");
            String path = intent.getStringExtra("com.fenrelin.relaxingpiano.extra.PATH");
            File file = getFileStreamPath(filename);
            String result = "ERROR";
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    if (file.exists()) {
                        cache.load(file);
                    }
                }
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                cache.setFileName(key, new File(path).getName());
                cache.setDownloaded(key, true);
                cache.save(file);
                result = "SAVED";
            } catch (IOException | JSONException e) {
            }
            Intent localIntent = new Intent();
            localIntent.setAction("com.fenrelin.relaxingpiano.AudioCacheUpdater.broadcast." + result);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        }
    }
}
