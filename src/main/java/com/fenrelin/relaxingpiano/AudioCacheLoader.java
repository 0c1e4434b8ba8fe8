package com.fenrelin.relaxingpiano;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap and registers it under that
 * name, then sends AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or ERROR. Every reply carries
 * the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fenrelin.relaxingpiano.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                cache.load(file);
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent localIntent = new Intent();
        localIntent.setAction("com.fenrelin.relaxingpiano.AudioCacheLoader.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
