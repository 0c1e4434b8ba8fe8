/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one queued intent at
 * a time, and reports each outcome to in-process receivers through LocalBroadcastManager. Every
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so static
 * helpers such as isLoading can answer from any component without binding to the service. A
 * successful load or expand replaces the static currentPlaylist, which a later expand or save then
 * reads, so expanding or saving with no current playlist ends in an error status. Cancel intents
 * are intercepted in onStartCommand on the main thread, where they flag the running job through
 * volatile fields.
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

public class Audioplayer_1610015474_9ba56cc63d_PlaylistManager extends IntentService {


    /**
     * Intent actions this service accepts; each starts with the string returned by
     * getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.fenrelin.relaxingpiano.Audioplayer_1610015474_9ba56cc63d.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.fenrelin.relaxingpiano.Audioplayer_1610015474_9ba56cc63d.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.fenrelin.relaxingpiano.Audioplayer_1610015474_9ba56cc63d.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.fenrelin.relaxingpiano.Audioplayer_1610015474_9ba56cc63d.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent to local receivers; each is sent with CATEGORY_DEFAULT added.
     */
    private final static String BROADCAST_PREFIX = "com.fenrelin.relaxingpiano.Audioplayer_1610015474_9ba56cc63d.PlaylistManager.broadcast.";
    private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so they do not start with the
     * getActionPrefix string.
     */
    private static final String EXTRA_FILENAME = "com.fenrelin.relaxingpiano.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.fenrelin.relaxingpiano.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RESID = "com.fenrelin.relaxingpiano.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "com.fenrelin.relaxingpiano.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = "com.fenrelin.relaxingpiano.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = "com.fenrelin.relaxingpiano.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenrelin.relaxingpiano.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum age of the stored playlist for a load; a value of zero or below turns the age check
     * off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenrelin.relaxingpiano.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carries the PlaylistStatus name in error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = "com.fenrelin.relaxingpiano.PlaylistManager.extra.STATUS";


    /**
     * Set by a cancel intent on the main thread and read by the worker thread after a load or
     * expand, hence volatile; it is never reset, so it holds for the rest of this service
     * instance.
     */
    private volatile boolean cancelled = false;

    /**
     * The file and expander of the running job; onStartCommand and onDestroy reach them from the
     * main thread to abort work in progress.
     */
    private volatile Playlist.PlaylistFile playlistFile = null;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Mirrors the last status written by setStatus; broadcasts read it to report why a job ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // the currently loaded playlist, shared app-wide
    private static Playlist currentPlaylist = null;

    /**
     * Created in onCreate, so no broadcast can be sent before the service is created.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    public Audioplayer_1610015474_9ba56cc63d_PlaylistManager() {
        super("Audioplayer_1610015474_9ba56cc63d_PlaylistManager");
    }


    /**
     * Sets a max age of 0, which turns off the staleness check in loadPlaylist, so the file is
     * read however old its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610015474_9ba56cc63d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens filename, rejects it when stale, and otherwise reads it, marks the status FRESH and
     * hands the playlist to AudioService; returns null on cancel, failure, staleness, or a missing
     * or unreadable file.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // now is taken before open, so time spent opening does not count toward the age.
                final long now = System.currentTimeMillis();

                playlistFile.open(this,filename);

                // nothing to read if the file was cancelled or failed
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // Returns without touching the status, leaving the LOADING set by
                    // onHandleIntent, which then checks the cancel flags.
                    return null;
                }

                // look at the provided criteria (MAX_AGE_MILLISECS)
                final long age = now - playlistFile.timestamp;
                // Worked example: with maxAge 86400000 and a timestamp 90000000 ms old, age
                // exceeds the limit and the result is STALE; a timestamp in the future gives a
                // negative age and is STALE too.
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = playlistFile.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent replaces currentPlaylist and
                // broadcasts the load.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a loading error;
                // onHandleIntent then sends the not-loaded broadcast carrying this status.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Reads the status last written by saveStatusPref from the same preferences file; gives
     * UNKNOWN when nothing was stored yet. A stored string that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = context.getSharedPreferences("com.fenrelin.relaxingpiano.Audioplayer_1610015474_9ba56cc63d.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;

    }

    public static String getActionPrefix() {
        return "com.fenrelin.relaxingpiano.Audioplayer_1610015474_9ba56cc63d.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist directly, so a later expand or save works on it without a load.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes newPlaylist to filename and broadcasts PLAYLIST_SAVED; a null playlist, a null or
     * empty filename, or an IOException all end in ERROR_SAVING and an error broadcast that
     * carries the filename when it is not null.
     */
    private void savePlaylist(final Playlist newPlaylist, final String filename) {

        if (newPlaylist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(newPlaylist);
            if (playlistFile == null) return;
            try {
                playlistFile.save(this,filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // The early return keeps a successful save from falling through to the error path
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so the field and the persisted value stay in step.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        saveStatusPref("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus newStatus) {
        SharedPreferences sharedPref = getSharedPreferences("com.fenrelin.relaxingpiano.Audioplayer_1610015474_9ba56cc63d.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();

            if (editor != null) {

                editor.putString(key, newStatus.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }

    }


    /**
     * The status extra is taken from the field at send time, so callers must call setStatus first;
     * a null filename or playlistId leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast an error message
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they report the last status written even when the
     * service is no longer running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving; an expand can end with
        // a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before onHandleIntent, which sends every result through this manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    /**
     * Runs on the main thread, possibly while the worker thread still uses playlistFile or
     * playlistExpander, which is why those fields are volatile.
     */
    @Override
    public void onDestroy() {
        // if loading, cancel loading
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isOpening() || playlistFile.isReading())) {
                playlistFile.cancelMode = Playlist.PlaylistFile.LoadCancelMode.ABORT;
            }
        }
        // if saving, continue to save

        if (playlistExpander != null && (playlistExpander.isPreparing() || playlistExpander.isExpanding())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Handles one queued intent on the worker thread; intents are processed one after another, so
     * a load, expand and save never overlap within this service.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // The status is persisted before the filename is checked, so isLoading is true for
                // the whole job.
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename stops the job here; when it is null the error broadcast
                // has no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }

                playlist = loadPlaylist(filename,maxAge);

                // Any cancel flag turns the result, even a loaded playlist, into
                // CANCELLED_LOADING, and currentPlaylist is left unchanged.
                if (cancelled || (playlistFile!=null && playlistFile.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }

                // notify receivers about the result
                if (playlist != null) {
                    Intent intentBroadCast = new Intent();

                    intentBroadCast.setAction(BROADCAST_PLAYLIST_LOADED);
                    intentBroadCast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast is sent, so receivers
                    // calling getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    intentBroadCast.putExtra(EXTRA_FILENAME, filename);
                    intentBroadCast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intentBroadCast);
                } else {
                    Intent intentBroadCast = new Intent();

                    intentBroadCast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentBroadCast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra tells receivers why nothing was loaded, for example STALE
                    // or NOT_FOUND.
                    intentBroadCast.putExtra(EXTRA_STATUS, status.name());
                    intentBroadCast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentBroadCast);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // Builds a new playlist from the current one plus tracks from four string-array
                // resources, announces it and may save it.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;

                // The shared playlist is read once, so a setCurrentPlaylist call during the expand
                // does not change which playlist is expanded.
                final Playlist oldPlaylist = currentPlaylist;
                String oldPlaylistId = null;
                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.id;

                    // get preferences set by calling activity
                    int files_resid = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    int titles_resid = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    int descriptions_resid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    int types_resid = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);


                    // get filename for intermediate saving after expanding
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test here; with the save flag set,
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,oldPlaylist.id);
                        return;

                    } else if (oldPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {

                            // Stored in the field so onStartCommand or onDestroy can cancel it
                            // while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id,oldPlaylist.name);


                            if (playlistExpander != null) {
                                // An id left at its default of 0 makes getStringArray throw
                                // Resources.NotFoundException, so callers must supply all four
                                // arrays.
                                String[] files = res.getStringArray(files_resid);
                                String[] titles = res.getStringArray(titles_resid);
                                String[] descriptions = res.getStringArray(descriptions_resid);
                                String[] types = res.getStringArray(types_resid);
                                // carry the old playlist's metadata over to the expanded one
                                playlistExpander.title = oldPlaylist.title;
                                playlistExpander.details = oldPlaylist.details;
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.extras = oldPlaylist.extras;
                                // expand runs on this thread and its result is read at once; a
                                // cancel from the main thread is detected afterwards through
                                // isCancelled.
                                newPlaylist = playlistExpander.expand(files, titles, descriptions, types).getResult();
                            }
                        }
                    }

                    // A cancelled expander discards whatever expand returned, leaving
                    // currentPlaylist as the old playlist.
                    if (playlistExpander!=null && playlistExpander.isCancelled()) {
                        // broadcast cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,oldPlaylistId);

                        // nothing is saved
                        return;
                    }

                    // A null result without cancellation is reported as ERROR_EXPANDING with the
                    // old playlist id.
                    if (newPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent intentBroadCast = new Intent();
                            intentBroadCast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentBroadCast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            intentBroadCast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(intentBroadCast);
                        }


                        // Saving comes after the EXPANDED broadcast, so receivers see the new
                        // playlist before it is on disk, and a failed save adds a separate error
                        // broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }


                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,oldPlaylistId);

                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null currentPlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist,filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Cancel intents act here on the main thread, since onHandleIntent runs queued intents one at
     * a time and would only reach the cancel after the running job ended; the intent is still
     * passed to super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.cancelMode = Playlist.PlaylistFile.LoadCancelMode.ABORT;
            }
            if (playlistExpander!=null) {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which aborts the file and cancels the expander again
            // when either is still in progress.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
