/*
 * Runs playlist file work (load, expand and save) on a background worker and reports each outcome
 * as a local broadcast. Callers start it with an intent whose action picks the branch in
 * onHandleIntent. Load reads a file through Playlist.PlaylistFile and checks its age. Expand
 * builds a new playlist from the loaded one plus four string-array resources, and save writes the
 * loaded playlist out. The current playlist sits in a static field, so it outlives each service
 * instance. Every state change is also written to private SharedPreferences, so other components
 * can query progress through the static is... helpers without binding to the service.
 */
package com.fenrelin.relaxingpiano;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, it handles one queued intent at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread.
 */
public class Audioplayer_1610015474_3e6757ed98_PlaylistManager extends IntentService {
    // actions
    private static final String ACTION_CANCEL = "com.fenrelin.relaxingpiano.Audioplayer_1610015474_3e6757ed98.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.fenrelin.relaxingpiano.Audioplayer_1610015474_3e6757ed98.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.fenrelin.relaxingpiano.Audioplayer_1610015474_3e6757ed98.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.fenrelin.relaxingpiano.Audioplayer_1610015474_3e6757ed98.PlaylistManager.action.SAVE";
    
    // broadcasts
    private static final String ACTION_PLAYLIST_EXPANDED = "com.fenrelin.relaxingpiano.Audioplayer_1610015474_3e6757ed98.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_LOADED = "com.fenrelin.relaxingpiano.Audioplayer_1610015474_3e6757ed98.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenrelin.relaxingpiano.Audioplayer_1610015474_3e6757ed98.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.fenrelin.relaxingpiano.Audioplayer_1610015474_3e6757ed98.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.fenrelin.relaxingpiano.Audioplayer_1610015474_3e6757ed98.PlaylistManager.broadcast.ERROR";
    
    // parameters
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenrelin.relaxingpiano.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.fenrelin.relaxingpiano.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.fenrelin.relaxingpiano.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenrelin.relaxingpiano.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.fenrelin.relaxingpiano.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenrelin.relaxingpiano.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.fenrelin.relaxingpiano.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.fenrelin.relaxingpiano.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenrelin.relaxingpiano.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Key under which saveStatus stores the enum name and readStatus reads it back.
     */
    private static final String STATUS_KEY = "STATUS";
    
    // Broadcaster
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    /**
     * Written by the worker thread and read on the main thread in onDestroy; volatile makes each
     * new value visible there.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private static final String PREFS_NAME = "com.fenrelin.relaxingpiano.Audioplayer_1610015474_3e6757ed98.PlaylistManager";
    /**
     * Holds the file task for loads and also for saves, because savePlaylist reuses this field,
     * which is why onDestroy checks for SAVING before aborting it.
     */
    private volatile Playlist.PlaylistFile loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set on the main thread by onStartCommand and never reset in the code shown, so once set it
     * marks every later load or expand on this instance as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Static so the playlist survives after the service stops; the LOAD and EXPAND branches
     * replace it, and the EXPAND and SAVE branches read it.
     */
    private static Playlist loadedPlaylist;
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1610015474_3e6757ed98_PlaylistManager() {
        super("Audioplayer_1610015474_3e6757ed98_PlaylistManager");
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610015474_3e6757ed98_PlaylistManager.class);
        // A max age of 0 takes the "no limit" path in loadPlaylist, so a playlist started this way
        // is accepted whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }
    
    /**
     * Works from any component, so callers can poll progress without a reference to the service;
     * with no stored key the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (prefs != null
                && prefs.contains(STATUS_KEY)) {
            // Enums are singletons!
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * Shared prefix of every ACTION_ action and broadcast string, though not of the EXTRA_ keys,
     * so receivers can match or build this service's actions.
     */
    public static String getActionPrefix() {
        return "com.fenrelin.relaxingpiano.Audioplayer_1610015474_3e6757ed98.PlaylistManager.";
    }
    
    /**
     * Lets other code supply the playlist that later EXPAND and SAVE intents work on.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audioplayer_1610015474_3e6757ed98_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    
    /**
     * Returns null unless the file opened, was not cancelled or failed, and passed the age test;
     * each null path leaves its reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        
        loadTask = new Playlist.PlaylistFile();
        
        if (loadTask != null) {
            try {
                // The time is taken before opening, so the time spent reading does not count
                // toward the playlist's age.
                long timeBeforeRead = System.currentTimeMillis();
                loadTask.open(this, filename);
                
                if (loadTask.isCancelled()) {
                    // Canceled. Don't do anything
                } else if (loadTask.hasFailed()) {
                    // Failed reading playlist from file. Don't do anything.
                } else {
                    // Example: maxAgeMillis 3600000 and a timestamp 5000 ms before timeBeforeRead
                    // give age 5000, which is accepted; a timestamp later than timeBeforeRead
                    // gives a negative age and ends as STALE.
                    long playlistAge = timeBeforeRead - loadTask.timestamp;
                    if (maxAgeMillis <= 0
                            || // No specified maxAge
                            (playlistAge >= 0
                                    && playlistAge <= maxAgeMillis)) {
                        result = loadTask.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // Update sibling service:
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // playlist file is older than desired
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so listeners
                // can tell it apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }
    
    /**
     * Save a playlist to a file
     * 
     * @param filename
     *            Use this filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty name or playlist never reaches PlaylistFile; it is reported as an error
        // with whatever filename was given.
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        // Assigning loadTask lets onStartCommand reach the save task, while onDestroy leaves it
        // alone because status is SAVING.
        loadTask = new Playlist.PlaylistFile(playlist);
        
        if (loadTask != null) {
            try {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The SAVED status is persisted before the broadcast goes out, so a receiver
                // calling readStatus sees SAVED.
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * Keeps the in-memory field and the stored copy in step; every status change goes through
     * here.
     */
    private void setStatus(PlaylistStatus status) {
        saveStatus(this.status = status);
    }
    
    /**
     * Broadcast a message telling that a new playlist file has been saved
     * with the passed filename
     * 
     * @param filename
     *            Filename of the newly saved Playlist file
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        broadcaster.sendBroadcast(playlistSavedIntent);
    }
    
    private void saveStatus(PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                // Save status to shared prefs:
                // store an enum as string
                editor.putString(STATUS_KEY, status.name());
                // commit() writes synchronously on the worker thread, so the stored status is
                // current before any broadcast that follows.
                editor.commit();
            }
        }
    }
    
    /**
     * The status name tells receivers which failure or cancellation happened; either id extra is
     * added only when it is non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(errorIntent);
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * These three checks read the stored status, so they reflect the last state written even when
     * no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be created before any intent is handled, since every broadcast method uses it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only an opening or reading load is aborted.
        if (status != PlaylistStatus.SAVING) {
            // Don't cancel saving.
            if (loadTask != null
                    && (loadTask.isOpening()
                            || loadTask.isReading())) {
                // Aborting works by setting the file task's cancel mode; the running open or read
                // is what acts on it.
                loadTask.cancelMode = Playlist.PlaylistFile.LoadCancelMode.ABORT;
            }
        }
        
        if (expandTask != null
                && (expandTask.isPreparing()
                        || expandTask.isExpanding())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work starts, so isLoadingOrExpanding is true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = null;
                
                // With no extra, the age limit defaults to one day (86400000 ms); createLoadIntent
                // always puts 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                
                if (filename != null
                        && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // Note that cancelation should have priority over
                    // success/failure
                    if (cancelled
                            || (loadTask != null
                                    && loadTask.isCancelled())
                            || (expandTask != null
                                    && expandTask.isCancelled())) {
                        // Canceled. Don't continue.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The static field is set before broadcasting, so a receiver that calls
                        // getLoadedPlaylist gets this playlist.
                        loadedPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(playlistLoadedIntent);
                    } else {
                        // broadcast failed to load playlist
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status left by loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING)
                        // tells the receiver why nothing was loaded.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        
                        broadcaster.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    // A null or empty filename never starts a load and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = null;
                // A local copy is taken so that a concurrent setLoadedPlaylist cannot swap the
                // source partway through expanding.
                Playlist sourcePlaylist = loadedPlaylist;
                String sourcePlaylistId = null;
                
                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;
                    
                    // Each id defaults to 0 when its extra is missing, and getStringArray is
                    // called on all four, so callers must supply every array id.
                    int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    
                    // A null filename passes this check, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    
                    // Catches a cancel that arrived before expansion began, so no expander is
                    // created.
                    if (this.cancelled) {
                        // Reported here, and nothing more is done
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        if (sourcePlaylist == null) {
                            playlist = null;
                        } else {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander starts from the source id and name, and the
                                // assignments that follow copy its remaining metadata, so the
                                // result keeps the source's identity.
                                expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                                if (expandTask != null) {
                                    String[] filenames = res.getStringArray(filenamesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    
                                    expandTask.description = sourcePlaylist.description;
                                    expandTask.created = sourcePlaylist.created;
                                    expandTask.author = sourcePlaylist.author;
                                    expandTask.artwork = sourcePlaylist.artwork;
                                    
                                    // expand combines the four arrays with the source metadata;
                                    // getResult yields the new playlist, or null, which is then
                                    // reported as ERROR_EXPANDING.
                                    playlist = expandTask.expand(filenames, titles, descriptions, trackTypes).getResult();
                                }
                            }
                        }
                    }
                    
                    // A cancel during expansion is reported as CANCELLED_EXPANDING even if a
                    // result was produced.
                    if (expandTask != null
                            && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        if (playlist != null) {
                            // AudioService is given the expanded playlist, and it is told before
                            // loadedPlaylist is replaced by it.
                            setStatus(PlaylistStatus.EXPANDED);
                            // Inform service running concurrently.
                            AudioService.onPlaylistExpanded(playlist);
                            
                            if (playlist != null) {
                                Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                loadedPlaylist = playlist;
                                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(playlistExpandedIntent);
                            }
                            // Saving happens only after the expanded broadcast, and a failed save
                            // changes status to ERROR_SAVING and sends its own error broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored at once, so isSavingOrExpanding turns true before savePlaylist
                // validates its inputs.
                setStatus(PlaylistStatus.SAVING);
                
                Playlist sourcePlaylist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(sourcePlaylist, filename);
                
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // a load or expand is still busy on the worker thread.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Cancel:
            if (loadTask != null) {
                loadTask.cancelMode = Playlist.PlaylistFile.LoadCancelMode.ABORT;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            
            // Stopping the service also runs onDestroy, which aborts any task still opening,
            // reading, preparing or expanding.
            stopSelf();
        }
        // The cancel intent is still queued by super, but its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
