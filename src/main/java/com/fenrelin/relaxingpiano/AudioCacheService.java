/*
 * Keeps one current audio cache map, a table from source URIs to local files with per-item status,
 * and drives helper services that download, load, save and update cache files. Requests arrive as
 * intents through onStartCommand or as AudioCacheManager calls on the bound instance. Each helper
 * replies by local broadcast to one of four inner receivers registered in onCreate, which update
 * the current map and re-send the result as this service's own local broadcasts. A foreground
 * counter and a pending-URI set track running downloads; when the count reaches zero the service
 * saves if modifiedTime is later than savedTime and drops its notification. A static registry
 * keyed by cache file name lets any cache be found by name.
 */
package com.fenrelin.relaxingpiano;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager by forwarding item queries and edits to currentCache, answering
 * empty or false values when currentCache is null, which in the shown code happens only after
 * onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Each receiver field is created and registered with the local broadcast manager in onCreate
     * only while it is null, and is unregistered and set back to null in onDestroy, so no receiver
     * is registered twice by one instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and then reused, so each progress event changes
     * only the text and progress of the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per download that downloadFile starts, lowered when a counted download ends, is
     * cancelled or fails. At zero the service saves if changed and leaves the foreground. For
     * example, two downloads give 2; the first completion leaves 1 and the notification stays; the
     * second gives 0, then save and stopForeground.
     */
    private int foregroundCount;
    /**
     * Source URIs whose downloads were started by downloadFile or reported as DOWNLOADING and have
     * not yet ended. It is null rather than empty when nothing is pending, and every removal site
     * resets it to null once it empties.
     */
    private Set<String> pendingDownloads;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private String currentFilename = ""; // file name of the current cache
    /**
     * Cache file a loader was last started for; onCreate and every finished, cancelled or failed
     * non-merge load reset it to empty, and startLoader refuses a second loader for the same name
     * while it is set.
     */
    private String loadingFilename;
    /**
     * A cache file name waiting for a save to finish; when the saver reports SAVED, CANCELLED or
     * ERROR the receiver starts its loader and clears it.
     */
    private String pendingFilename = "";
    /**
     * Cache file whose save is in progress; startSaver drops another save for the same name, and
     * the saver receiver acts only on replies naming this file.
     */
    private String savingFilename;

    /**
     * Set in onCreate; every broadcast this service sends or receives goes through it, so the
     * broadcast helpers and receivers depend on onCreate having run.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * The cache counts as modified while modifiedTime > savedTime. For example, a status change at
     * 1000 after a save at 900 is modified; a save started at 1100 clears it once it is saved.
     */
    private long savedTime;
    /** When the save of savingFilename started; its SAVED reply makes this savedTime. */
    private long saveStartedTime;
    /**
     * Wall-clock time of the last change, set by the status listener on each item status change
     * and by the loader receiver after a load or merge.
     */
    private long modifiedTime;
    /**
     * Attached to each map this service creates or adopts; turns the map's delete outcome into a
     * DELETED broadcast, or into an ERROR broadcast carrying a localized message that names the
     * file.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String item, String file, boolean deleted) {
            if (deleted) {
                broadcastDeleted(item, file);
            } else {
                broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, file));
            }
        }
    };
    /**
     * Placeholder cache for use before any file is chosen.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Static, so it is shared by all instances and survives onDestroy. registerCache creates it
     * lazily as a ConcurrentHashMap, which refuses null keys and values; this is why null names
     * and null caches are kept away from put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Optional extra observer; the status listener forwards each change to it after broadcasting.
     */
    private AudioCacheManager.Listener listener;
    /**
     * Installed as the listener of the current map. Each status change stamps modifiedTime, which
     * makes isModified true, and is then broadcast as STATUS_CHANGE with the status enum name and
     * the item key.
     */
    private AudioCacheManager.Listener statusListener = new AudioCacheManager.Listener() {
        @Override
        public final void onStatusChanged(String item, CacheItem.Status status) {
            modifiedTime = System.currentTimeMillis();
            Intent localIntent = new Intent();
            localIntent.setAction("com.fenrelin.relaxingpiano.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.fenrelin.relaxingpiano.extra.STATUS", status.name());
            localIntent.putExtra("com.fenrelin.relaxingpiano.extra.FILE", item);
            localBroadcastManager.sendBroadcast(localIntent);
            if (listener != null) {
                listener.onStatusChanged(item, status);
            }
        }
    };

    /**
     * The capacity of the AudioCacheMaps that this class creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Raises the count before calling startForeground. Every call uses the same notification id,
     * so a single notification covers all downloads, while the count records how many must end
     * before it is removed.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Maps a cache file name to its map; a null cache removes the entry, and a null or empty name
     * is ignored. For example, registerCache("a.json", m) followed by getCache("a.json") returns
     * m; a later registerCache("a.json", null) makes it return null.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename != null)  && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for an unknown name;
     * switchCache reads null as "this file must be loaded".
     */
    public static AudioCacheMap getCache(String filename) {
        if ((filename != null) && (filename.length() > 0)
                && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Stores a flag in the service's private preferences under "notfound_" plus the file name;
     * preloadFile reads the same key and skips such files. apply() writes the change in the
     * background without blocking the caller.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences settings = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor e = settings.edit();

                if (e != null) {
                    e.putBoolean("notfound_" + filename, true);
                    e.apply();
                }
            }
        }
    }

    /**
     * Registers the cache under its name before starting AudioCacheSaver, so the map can be found
     * by that name while only the name travels in the intent. saveStartedTime is taken here so
     * that the SAVED reply can set savedTime to when this save began.
     * ContextCompat.startForegroundService uses the foreground-start call on API 26 and later.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (    ( filename != null )
             && ( filename.length() > 0 )
             && ( cache != null )
             && ( ! filename.equals(savingFilename) ) ) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.fenrelin.relaxingpiano.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartedTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes newCache the current file. A registered map is adopted, given this service's listeners
     * and, with asCopy, merged with the current map's entries. An unregistered name gets a new map
     * plus a loader. currentFilename changes at once, before any load ends, so downloads started
     * afterwards are tagged with the new name.
     */
    private void switchCache(String newCache, boolean asCopy) {
        AudioCacheMap cache = getCache(newCache);

        if (cache == null) {
            // This empty cache stands in until the loader's LOADED broadcast, which calls back
            // here with asCopy set. With asCopy, it starts with the outgoing cache's entries.
            AudioCacheMap outgoing = currentCache;
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            if (asCopy && (outgoing != null)) {
                currentCache.merge(outgoing);
            }
            currentCache.listener = statusListener;
            registerCache(newCache, currentCache);
            startLoader(newCache);
        } else {
            cache.deleteListener = deleteCallback;
            cache.listener = statusListener;
            if (asCopy) {
                if ((currentCache != null)
                    && (cache != currentCache)) {
                    cache.merge(currentCache);
                }
            }
            currentCache = cache;
        }
        currentFilename = newCache;
    }

    /**
     * Saves the current map under the given name, which can differ from currentFilename; a null or
     * empty name does nothing.
     */
    private void saveCache(String forFilename) {
        startSaver(forFilename, currentCache);
    }

    /**
     * Saves under currentFilename only when a change came after the last completed save; if
     * currentFilename is empty, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (isModified()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Each broadcast helper builds an intent with one of this service's actions, the default
     * category and its extras, and sends it only inside the app through the local broadcast
     * manager.
     */
    final void broadcastLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.fenrelin.relaxingpiano.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.fenrelin.relaxingpiano.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Used both for a cancelled save and for a cancelled load; the intent carries only the file
     * name, so a receiver cannot tell which one it was.
     */
    final void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.fenrelin.relaxingpiano.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.fenrelin.relaxingpiano.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when neither an item nor a
     * reason is known.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.fenrelin.relaxingpiano.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.fenrelin.relaxingpiano.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Uses the same ERROR action as broadcastError, so one receiver handles both; here FILE names
     * the item and ERROR_MESSAGE holds the text.
     */
    final void broadcastErrorMessage(String item, String errorMsg) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.fenrelin.relaxingpiano.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.fenrelin.relaxingpiano.extra.ERROR_MESSAGE", errorMsg);
        localIntent.putExtra("com.fenrelin.relaxingpiano.extra.FILE", item);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent in place of DOWNLOADED when downloadFile finds the file already on disk, in which case
     * no download or notification starts.
     */
    private void broadcastAlreadyInCache(String fromUri, String toFile) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.fenrelin.relaxingpiano.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.fenrelin.relaxingpiano.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.fenrelin.relaxingpiano.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDownloaded(String fromUri, String toFile) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.fenrelin.relaxingpiano.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.fenrelin.relaxingpiano.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.fenrelin.relaxingpiano.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(String fromUri, String toFile) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.fenrelin.relaxingpiano.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.fenrelin.relaxingpiano.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.fenrelin.relaxingpiano.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * False when nothing is pending, because pendingDownloads is then null, and false for a null
     * URI.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null)
                && (fromUri != null)
                && (pendingDownloads.contains(fromUri));
    }

    /**
     * Creates the set on first use; adding a URI that is already present leaves the set unchanged.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Example: after onCreate both times are 0, so this is false; a status change at time T makes
     * it true until a save that started at or after T completes.
     */
    private boolean isModified() {
        return modifiedTime > savedTime;
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate on API 26 and later.
     * The builder is ongoing and alerts only once, so later progress updates replace the
     * notification without sound or vibration.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starts loading the cache stored in the given file, unless it is already being loaded.
     * @param fileName cache file name; ignored if null or empty
     */
    final void startLoader(String fileName) {
        if ( ( fileName != null )
             && ( fileName.length() > 0 )
             && ( ! fileName.equals(loadingFilename) ) ) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.fenrelin.relaxingpiano.extra.FILENAME", fileName);
            // Recorded before the loader starts, so repeated requests for the same file are
            // dropped until a reply clears it.
            loadingFilename = fileName;
            startService(intent);
            // A load that was waiting for a save has now begun, so it is no longer waiting.
            if (fileName.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel and a private current map, then
     * registers one receiver per helper service. The broadcast manager must be set first because
     * every registration below goes through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter mStatusIntentFilter;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. This one has low importance, is
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared AudioCacheMap.EMPTY with a private map, so that
        // setting the listener below never changes a shared instance.
        if ( ( currentCache == null )
             || ( currentCache == AudioCacheMap.EMPTY ) ) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        currentCache.listener = statusListener;
        if (downloaderReceiver == null) {
            mStatusIntentFilter = new IntentFilter(
                    "com.fenrelin.relaxingpiano.FileDownloader.broadcast.DOWNLOADED");
            mStatusIntentFilter.addAction("com.fenrelin.relaxingpiano.FileDownloader.broadcast.DOWNLOADING");
            mStatusIntentFilter.addAction("com.fenrelin.relaxingpiano.FileDownloader.broadcast.PROGRESS");
            mStatusIntentFilter.addAction("com.fenrelin.relaxingpiano.FileDownloader.broadcast.CANCELLED");
            mStatusIntentFilter.addAction("com.fenrelin.relaxingpiano.FileDownloader.broadcast.ERROR");
            mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, mStatusIntentFilter);
            }
        }
        if (saverReceiver == null) {
            mStatusIntentFilter = new IntentFilter(
                    "com.fenrelin.relaxingpiano.AudioCacheSaver.broadcast.SAVED");
            mStatusIntentFilter.addAction("com.fenrelin.relaxingpiano.AudioCacheSaver.broadcast.CANCELLED");
            mStatusIntentFilter.addAction("com.fenrelin.relaxingpiano.AudioCacheSaver.broadcast.ERROR");
            mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, mStatusIntentFilter);
                // Starting with an empty savingFilename means no save is treated as running yet.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            mStatusIntentFilter = new IntentFilter(
                    "com.fenrelin.relaxingpiano.AudioCacheLoader.broadcast.LOADED");
            mStatusIntentFilter.addAction("com.fenrelin.relaxingpiano.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            mStatusIntentFilter.addAction("com.fenrelin.relaxingpiano.AudioCacheLoader.broadcast.CANCELLED");
            mStatusIntentFilter.addAction("com.fenrelin.relaxingpiano.AudioCacheLoader.broadcast.ERROR");
            mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, mStatusIntentFilter);
                // Likewise, no load is treated as running yet.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            mStatusIntentFilter = new IntentFilter(
                    "com.fenrelin.relaxingpiano.AudioCacheUpdater.broadcast.SAVED");
            mStatusIntentFilter.addAction("com.fenrelin.relaxingpiano.AudioCacheUpdater.broadcast.CANCELLED");
            mStatusIntentFilter.addAction("com.fenrelin.relaxingpiano.AudioCacheUpdater.broadcast.ERROR");
            mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, mStatusIntentFilter);
            }
        }
    }

    /**
     * Unregisters all four receivers, saves if changed, then detaches the listeners from the
     * current map. savingFilename is reset before the final save so that a save of the same file
     * still running does not block it. The receivers are unregistered first, so this instance
     * never sees the reply to that final save. Clearing the listeners removes the map's references
     * back to this service, even though the static registry may keep the map.
     */
    @Override
    public void onDestroy() {
        if ( downloaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if ( saverReceiver != null ) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if ( loaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if ( updaterReceiver != null ) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if ( currentCache != null ) {
            currentCache.listener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START_NOT_STICKY means the system does not restart the
        // service after killing it just to redeliver a null intent.
        String action = intent.getAction();

        if (action.equals("com.fenrelin.relaxingpiano.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.fenrelin.relaxingpiano.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.fenrelin.relaxingpiano.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename, so SAVE_CACHE without the
            // extra saves the current cache; if both names are empty, saveCache does nothing.
            if ((((fileName == null) || (fileName.length() == 0)))
                && (currentFilename != null)
                && (currentFilename.length() > 0)) {
                fileName = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when isModified is true; without it, a
            // save is attempted in any case.
            if ((!intent.getBooleanExtra("com.fenrelin.relaxingpiano.extra.ONLY_IF_CHANGED", false)
                || isModified())) {
                saveCache(fileName);
            }
        } else if (action.equals("com.fenrelin.relaxingpiano.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE; when both names are empty, startLoader ignores the
            // call.
            String fileName = intent.getStringExtra("com.fenrelin.relaxingpiano.extra.FILENAME");
            if ((((fileName == null) || (fileName.length() == 0)))
                    && (currentFilename != null)
                    && (currentFilename.length() > 0)) {
                fileName = currentFilename;
            }
            startLoader(fileName);
        } else if (action.equals("com.fenrelin.relaxingpiano.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.fenrelin.relaxingpiano.AudioCache.action.DOWNLOAD")) {
            // Intent form of downloadFile; OVERWRITE and AUTOPLAY are false when absent.
            downloadFile(
                    intent.getStringExtra("com.fenrelin.relaxingpiano.extra.FROM_URI"),
                    intent.getBooleanExtra("com.fenrelin.relaxingpiano.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.fenrelin.relaxingpiano.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.fenrelin.relaxingpiano.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.fenrelin.relaxingpiano.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.fenrelin.relaxingpiano.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The name must not be null; an empty name is ignored, and selecting the current file again
     * does nothing. When no file was current yet, the placeholder's entries are carried into the
     * new file's cache, so items added before any selection are kept. Otherwise the outgoing map
     * is saved under its old name and the switch is made without copying. After onDestroy, with no
     * current map, it simply switches.
     */
    @Override
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFilename)) {
                    return;
                }
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    switchCache(fileName, true);
                    return;
                }
                registerCache(currentFilename, currentCache);
                // The save is carried out by another service and completes later, while
                // switchCache below installs the next map as current.
                saveCache(currentFilename);
            }
            switchCache(fileName, false);
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set. When a map for
     * that file is registered by the time LOADED arrives, the loader receiver merges the current
     * entries into it, makes it current under the current name, deletes the old file and marks it
     * not found. Files already marked not found, and the current file, are skipped, so a merged or
     * missing file is not requested again.
     */
    @Override
    public final void preloadFile(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                notFound = settings.getBoolean("notfound_" + fileName, false);
            }
            if (!notFound) {
                if (!fileName.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.fenrelin.relaxingpiano.extra.FILENAME", fileName);
                    intent.putExtra("com.fenrelin.relaxingpiano.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    @Override
    public final boolean download(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, the file is already on disk, or a new download
     * was started. Returns false for a null or empty URI, with no current map, or with no network,
     * and in those cases the status is left unchanged. A cached entry whose file no longer exists
     * falls through to a fresh download.
     */
    @Override
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay,
                                PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if ((currentCache == null)
                || (fromUri == null)
                || (fromUri.length() <= 0)) {
            return false;
        }
        // Unless overwrite is set, a cached entry with its file present is marked READY and
        // reported without starting a download.
        if (!overwrite && currentCache.isCached(fromUri)) {
            String toFile = currentCache.getFilePath(fromUri);
            if (new File(toFile).exists()) {
                currentCache.setStatus(fromUri, CacheItem.Status.READY);
                // Already in the cache.
                broadcastAlreadyInCache(fromUri, toFile);
                return true;
            }
        }
        if (NetworkChecker.isNetworkAvailable()) {
            currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
            // First, create the cache directory if necessary
            File dir = new File(currentCache.getDirectory());
            dir.mkdirs();
            // The new file name is stored in the map before the intent is built, so TO_PATH below
            // resolves to this name.
            String fileName = currentCache.createFileName(fromUri);
            currentCache.setFileName(fromUri, fileName);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.fenrelin.relaxingpiano.extra.FROM_URI", fromUri);
            intent.putExtra("com.fenrelin.relaxingpiano.extra.TO_PATH", currentCache.getFilePath(fromUri));
            intent.putExtra("com.fenrelin.relaxingpiano.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.fenrelin.relaxingpiano.extra.AUTOPLAY", autoplay);
            // Tags the download with the cache it belongs to. If the user switches files before it
            // ends, the receiver can tell and passes the result to AudioCacheUpdater.
            intent.putExtra("com.fenrelin.relaxingpiano.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.fenrelin.relaxingpiano.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.fenrelin.relaxingpiano.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.fenrelin.relaxingpiano.extra.OVERWRITE", false);
            ArrayList<String> unacceptables = new ArrayList<>();
            unacceptables.add("text/html");
            intent.putStringArrayListExtra("com.fenrelin.relaxingpiano.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
            // Each started download raises foregroundCount once and is recorded as pending. Its
            // DOWNLOADED, CANCELLED or ERROR reply, or the updater's reply, lowers the count
            // again.
            Notification notification = getNotificationBuilder().setContentText("").build();
            startForegroundNotification(notification);
            startService(intent);
            addPending(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Returns true as soon as the URI is a cached entry, before the deletion finishes; the result
     * arrives later as DELETED or ERROR. If the file is already gone, the entry is only reset,
     * with no broadcast. Either way a successful path leaves the item in the map, marked not
     * downloaded with status READY.
     */
    @Override
    public final boolean deleteCachedFile(final String fromUri) {
        if ((currentCache != null) && (fromUri != null)
            && (fromUri.length() > 0)
            && currentCache.isCached(fromUri)) {
            String toFile = currentCache.getFilePath(fromUri);
            if ((toFile != null) && (toFile.length() > 0)) {
                if (new File(toFile).exists()) {
                    // The deletion is handed to FileDeleteTask, whose callback uses the captured
                    // fromUri and toFile to update the map and broadcast.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                            if (deleted) {
                                currentCache.setDownloaded(fromUri, false);
                                currentCache.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, toFile);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toFile));
                            }
                        }
                    }).execute(toFile);
                } else {
                    currentCache.setDownloaded(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends CANCEL to FileDownloader only for QUEUED or DOWNLOADING items. The resulting CANCELLED
     * broadcast, not this method, updates the status and the foreground count.
     */
    @Override
    public final void cancelDownload(String item) {
        if ( ( currentCache != null )
             && ( item != null )
             && ( item.length() > 0 ) ) {
            CacheItem.Status status = currentCache.getStatus(item);
            if ( ( status == CacheItem.Status.QUEUED )
                 || ( status == CacheItem.Status.DOWNLOADING ) ) {
                Intent intent = new Intent("com.fenrelin.relaxingpiano.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.fenrelin.relaxingpiano.extra.FROM_URI", item);
                intent.putExtra("com.fenrelin.relaxingpiano.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.fenrelin.relaxingpiano.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Falls back to CacheItem.empty() once onDestroy has cleared currentCache.
     */
    @Override
    public final CacheItem getCacheItem(String item) {
        if (currentCache != null) {
            return currentCache.getItem(item);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final void setItemFlag(String item, boolean flag) {
        if (currentCache != null) {
            currentCache.setDownloaded(item, flag);
        }
    }

    @Override
    public final void setItemIndex(String item, int index) {
        if (currentCache != null) {
            currentCache.setIndex(item, index);
        }
    }

    @Override
    public final void setItemStatus(String item, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(item, status);
        }
    }

    @Override
    public final void setItemStatusAt(String item, int index, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatusAt(item, index, status);
        }
    }

    /**
     * Answers from hasItem, that is, whether the map holds the item at all, not from the
     * downloaded flag that setItemFlag sets.
     */
    @Override
    public final boolean isDownloaded(String item) {
        if (currentCache != null) {
            return currentCache.hasItem(item);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String item) {
        if (currentCache != null) {
            return currentCache.isCached(item);
        } else {
            return false;
        }
    }

    /**
     * This and the next two path getters return an empty string rather than null when there is no
     * current map.
     */
    @Override
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        } else {
            return "";
        }
    }

    @Override
    public final String getFilePath(String item) {
        if (currentCache != null) {
            return currentCache.getFilePath(item);
        } else {
            return "";
        }
    }

    @Override
    public final String getFileName(String item) {
        if (currentCache != null) {
            return currentCache.getFileName(item);
        } else {
            return "";
        }
    }

    /**
     * Handles FileDownloader events for every download. An event is applied to the current map
     * when it is tagged with currentFilename or its URI is already an item of that map.
     * Completions tagged with another cache file are also forwarded to AudioCacheUpdater, which
     * records them in that file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.fenrelin.relaxingpiano.extra.AUDIO_CACHE_FILENAME");
            // A missing tag counts as not current.
            boolean isCurrent = ( ( filename != null ) && filename.equals(currentFilename) );
            if ( "com.fenrelin.relaxingpiano.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                String from = intent
                        .getStringExtra("com.fenrelin.relaxingpiano.extra.FROM_URI");
                if ( ( from != null )
                     && ( from.length() > 0 ) ) {
                    // Only track downloads that belong to the current cache.
                    if ( ( isCurrent ) || ( currentCache.hasItem(from) ) ) {
                        String to = intent.getStringExtra(
                                "com.fenrelin.relaxingpiano.extra.TO_PATH");
                        currentCache.setStatus(from, CacheItem.Status.DOWNLOADING);
                        // Marking the URI pending here means its later DOWNLOADED, CANCELLED or
                        // ERROR reply finds it pending.
                        addPending(from);
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.fenrelin.relaxingpiano.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.fenrelin.relaxingpiano.extra.FROM_URI", from);
                        localIntent.putExtra("com.fenrelin.relaxingpiano.extra.TO_PATH", to);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
            }
            if ( "com.fenrelin.relaxingpiano.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                String from = intent
                        .getStringExtra("com.fenrelin.relaxingpiano.extra.FROM_URI");
                if ( ( from != null )
                        && ( from.length() > 0 ) ) {
                    // Update the current cache if the download belongs to it.
                    boolean addToCache = ( isCurrent )
                                            || ( currentCache.hasItem(from) );
                    if ( ( addToCache ) ) {
                        String to = intent.getStringExtra(
                                "com.fenrelin.relaxingpiano.extra.TO_PATH");
                        // Sets both the flag and the status. The status change stamps
                        // modifiedTime, so the save at count zero below writes the result.
                        currentCache.setDownloaded(from, true);
                        currentCache.setStatus(from, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                                "com.fenrelin.relaxingpiano.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent travelled with the download request; a
                        // cancelled PendingIntent is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.fenrelin.relaxingpiano.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }
                        // Computed before the URI leaves the pending set, since isPending would be
                        // false afterwards.
                        boolean currentCount = ( ( isCurrent ) || ( isPending(from) ) );
                        // Dropping the set once it empties keeps the rule that null means nothing
                        // is pending.
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(from);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        // Example: with a count of 1, this completion brings it to 0, so changes
                        // are saved and the notification is removed. The clamp at 0 covers replies
                        // for downloads that never raised the count.
                        if ( currentCount ) {
                            foregroundCount--;
                            if ( foregroundCount <= 0 ) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Now add to the proper place(s) if necessary
                    if (!isCurrent) {
                        String to = intent.getStringExtra(
                                "com.fenrelin.relaxingpiano.extra.TO_PATH");
                        if ( ( filename != null )
                             && ( ! filename.isEmpty() )
                             && ( from != null )
                             && ( ! from.isEmpty() )
                             && ( to != null )
                             && ( ! to.isEmpty() ) ) {
                            Intent updateIntent = new Intent("com.fenrelin.relaxingpiano.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.fenrelin.relaxingpiano.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.fenrelin.relaxingpiano.extra.KEY", from);
                            updateIntent.putExtra("com.fenrelin.relaxingpiano.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.fenrelin.relaxingpiano.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent
                        .getStringExtra("com.fenrelin.relaxingpiano.extra.FROM_URI");
                if ( ( from != null )
                        && ( from.length() > 0 )
                        && ( ( isCurrent )
                        || (currentCache.hasItem(from))
                ) ) {
                    // Don't need to bother unless the from is listed in the cache...
                    long progressBytes = intent.getLongExtra(
                            "com.fenrelin.relaxingpiano.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra(
                            "com.fenrelin.relaxingpiano.extra.TOTAL_BYTES", 0);
                    String to = intent.getStringExtra(
                            "com.fenrelin.relaxingpiano.extra.TO_PATH");
                    // Shows only the last path segment of TO_PATH, trying '/' first and then '\'.
                    // Example: "/data/cache/a1.mp3" shows "a1.mp3"; a path with neither separator
                    // is shown whole, and a missing path shows nothing.
                    String displayName = "";
                    if (to != null ) {
                        int slashIndex = to.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = to.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            displayName = to.substring(slashIndex + 1);
                        } else {
                            displayName = to;
                        }
                    }
                    // Reusing the shared builder and the id used by startForeground updates the
                    // foreground notification in place. setProgress takes int values, so the byte
                    // counts are cast.
                    Notification notification = getNotificationBuilder().setContentText(displayName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.fenrelin.relaxingpiano.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent
                        .getStringExtra("com.fenrelin.relaxingpiano.extra.FROM_URI");
                if ( ( from != null )
                        && ( from.length() > 0 )
                        && ( ( isCurrent )
                        || (currentCache.hasItem(from))
                ) ) {
                    // Any matching event sets CANCELLED, but the pending set and counter change
                    // only for downloads that are tagged current or pending.
                    currentCache.setStatus(from, CacheItem.Status.CANCELLED);
                    if ( ( isCurrent ) || (isPending(from)) ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(from);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if ( foregroundCount <= 0 ) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.fenrelin.relaxingpiano.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent
                        .getStringExtra("com.fenrelin.relaxingpiano.extra.FROM_URI");
                if ( ( from != null )
                        && ( from.length() > 0 )
                        && ( ( isCurrent )
                        || (currentCache.hasItem(from))
                ) ) {
                    // The status is set before the error broadcast, so listeners see ERROR in the
                    // map when the broadcast arrives.
                    currentCache.setStatus(from, CacheItem.Status.ERROR);
                    String errorMessage = intent
                            .getStringExtra("com.fenrelin.relaxingpiano.extra.ERROR_MESSAGE");

                    // If we have a reason for this specific error, send it along.
                    // Otherwise, send a generic error broadcast.
                    if (errorMessage != null
                            && (errorMessage.length() > 0)) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.fenrelin.relaxingpiano.AudioCache.broadcast.ERROR");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.fenrelin.relaxingpiano.extra.ERROR_MESSAGE", errorMessage);
                        localIntent.putExtra("com.fenrelin.relaxingpiano.extra.FILE", from);
                        localBroadcastManager.sendBroadcast(localIntent);
                    } else {
                        broadcastError();
                    }
                    if ( ( isCurrent )
                         || (isPending(from) ) ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(from);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if ( foregroundCount <= 0 ) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only replies that name savingFilename count. SAVED, CANCELLED and ERROR each clear
     * savingFilename, so the same file can be saved again, and then start any load waiting in
     * pendingFilename. Only SAVED advances savedTime, so after a cancelled or failed save the
     * cache still counts as modified. Example: a save started at 1100 and a change at 1200 leave
     * savedTime 1100 and modifiedTime 1200, so the next saveIfChanged saves again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.fenrelin.relaxingpiano.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                String fileName = intent
                        .getStringExtra("com.fenrelin.relaxingpiano.extra.FILENAME");
                if ( ( fileName != null ) && fileName.equals(savingFilename) ) {
                    // Taking the time the save started means a status change while it ran marks
                    // the cache modified again.
                    savedTime = saveStartedTime;
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.fenrelin.relaxingpiano.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.fenrelin.relaxingpiano.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(localIntent);
                    savingFilename = "";
                    if ( ( pendingFilename != null ) && ( pendingFilename.length() > 0 ) ) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.fenrelin.relaxingpiano.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.fenrelin.relaxingpiano.extra.FILENAME");
                if ( ( fileName != null ) && ( fileName.equals(savingFilename) ) ) {
                    broadcastCancelled(fileName);
                    savingFilename = "";
                    if ( ( pendingFilename != null ) && ( pendingFilename.length() > 0 ) ) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.fenrelin.relaxingpiano.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.fenrelin.relaxingpiano.extra.FILENAME");
                if ( ( fileName != null ) && ( fileName.equals(savingFilename) ) ) {
                    broadcastError();
                    savingFilename = "";
                    if ( ( pendingFilename != null ) && ( pendingFilename.length() > 0 ) ) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE answers preloadFile; plain LOADED answers startLoader and is
     * applied only while that file is still current. For merge loads, FILE_NOT_FOUND and ERROR
     * send no broadcast; a missing file is only marked so that it is not preloaded again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.fenrelin.relaxingpiano.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                String filename = intent
                        .getStringExtra("com.fenrelin.relaxingpiano.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0) ) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.fenrelin.relaxingpiano.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // The current file is never merged into itself.
                        if ((filename.length() > 0) && (!filename.equals(currentFilename))) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteCallback;
                                cache.listener = statusListener;
                                if ((cache != currentCache) && (currentCache != null)) {
                                    cache.merge(currentCache);
                                }
                                // The loaded map becomes the current map and is registered under
                                // the current name, so the merged data is saved under
                                // currentFilename, not under the other file.
                                currentCache = cache;
                                registerCache(currentFilename, currentCache);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. That file is deleted because its entries now live in
                                // the current cache.
                                File jsonFile = getFileStreamPath(filename);
                                String jsonFileName = jsonFile.getAbsolutePath();

                                // Execute only if it exists!
                                if (jsonFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean deleted) {
                                        }
                                    }).execute(jsonFileName);
                                }
                                // Marking it not found and removing it from the registry stop
                                // preloadFile and getCache from bringing the merged file back.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping modifiedTime makes the next saveIfChanged write the merged
                            // result.
                            modifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Ignored if another file became current while this one loaded.
                        // switchCache adopts whatever map is now registered under the name and, if
                        // that map is not already current, merges the current entries into it.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            modifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Clearing the name allows the same file to be loaded again later.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.fenrelin.relaxingpiano.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.fenrelin.relaxingpiano.extra.FILENAME");
                if ( ( fileName != null ) && ( fileName.equals(loadingFilename) ) ) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            } else if ("com.fenrelin.relaxingpiano.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.fenrelin.relaxingpiano.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenrelin.relaxingpiano.extra.MERGE_AND_DELETE", false);
                // For a preload, a missing file is only remembered in preferences; for a current
                // load it is reported as a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.fenrelin.relaxingpiano.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.fenrelin.relaxingpiano.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenrelin.relaxingpiano.extra.MERGE_AND_DELETE", false);
                // Errors in preload loads are dropped silently.
                if (!mergeAndDelete && (fileName != null) && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads that finished for a cache
     * other than the current one. SAVED fires any autoplay intent, reports DOWNLOADED and, if the
     * key is pending, ends its foreground count. CANCELLED and ERROR only end the count for
     * pending keys and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.fenrelin.relaxingpiano.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                String key = intent
                        .getStringExtra("com.fenrelin.relaxingpiano.extra.KEY");
                if ( ( key != null ) && ( key.length() > 0 ) ) {
                    String path = intent.getStringExtra("com.fenrelin.relaxingpiano.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            "com.fenrelin.relaxingpiano.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.fenrelin.relaxingpiano.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }
                    // A key is still pending here only if the downloader receiver did not apply it
                    // to the current map. Example: with two pending downloads and one finished for
                    // another cache, the count goes from 2 to 1 and the notification stays.
                    if ( isPending(key) ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(key);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if ( foregroundCount <= 0 ) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.fenrelin.relaxingpiano.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent
                        .getStringExtra("com.fenrelin.relaxingpiano.extra.KEY");
                // Keys already cleared by the downloader receiver are ignored, so a download is
                // never counted down twice through this path.
                if ( ( key != null )
                        && ( key.length() > 0 )
                        && ( isPending(key) ) ) {
                    if ( pendingDownloads != null ) {
                        pendingDownloads.remove(key);
                        if ( pendingDownloads.isEmpty() ) {
                            pendingDownloads = null;
                        }
                    }
                     foregroundCount--;
                     if ( foregroundCount <= 0 ) {
                         foregroundCount = 0;
                         saveIfChanged();
                         stopForeground(true);
                     }
                }
            } else if ("com.fenrelin.relaxingpiano.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent
                        .getStringExtra("com.fenrelin.relaxingpiano.extra.KEY");
                if ( ( key != null )
                        && ( key.length() > 0 )
                        && ( isPending(key) ) ) {
                    if ( pendingDownloads != null ) {
                        pendingDownloads.remove(key);
                        if ( pendingDownloads.isEmpty() ) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if ( foregroundCount <= 0 ) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
