/*
 * Shows the current playlist's tracks in a two-column grid and lets the user play a track or read
 * its info. On create it starts the audio cache service and asks the playlist manager to load
 * PLAYLIST_FILENAME, then listens for the manager's local broadcasts. A NOT_LOADED reply installs
 * a new playlist and requests an expand of the shipped resource arrays with saving; any other
 * reply refreshes the grid from the manager's current playlist. Track info races a background
 * metadata read against a delayed fallback on the main handler; cancelInfoFallback and endInfoTask
 * let only the first of them fill the info fields. The activity owns player and releases it when
 * it is replaced and in onDestroy.
 */
package com.fenrelin.relaxingpiano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The player screen: a grid of the current playlist's tracks. A tap plays a track, a long press
 * shows its info (dialog 3 while it is read, then dialog 2).
 */
public class Audioplayer_1610015474_9ba56cc63d extends Activity {

    /**
     * The same name is passed to the load request and to the expand-and-save request, so the
     * playlist saved on a first start is the one a later start loads.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * How long a track info read may take before TrackInfoFallback shows the item's own data
     * instead.
     */
    private static final long INFO_TIMEOUT_MILLIS = 10000;

    /**
     * Set by PlayTrackListener, cleared at each playTrack, and shown by playPreparedTrack when no
     * player comes back; it may still be null then.
     */
    String lastError;
    /**
     * The info fields are written on the main thread by TrackInfoShower or TrackInfoFallback;
     * infoComment is always set to "" and is not part of infoText.
     */
    String infoLocation;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    long infoDuration;
    /**
     * Set to false when a read starts, and set to true only after every info field and infoText
     * are filled.
     */
    boolean infoReady;

    /**
     * Dialog 2 copies this text when it is created, so it must be composed before the dialog is
     * built.
     */
    private String infoText = "";
    /**
     * Non-null only while a fallback is pending; cancelInfoFallback removes it from the handler
     * and clears it.
     */
    private Runnable infoFallback;
    /**
     * The read whose result is still wanted; onPostExecute checks for itself here, so clearing it,
     * or starting a newer read, drops a late result.
     */
    private AsyncTask<Void, Void, TrackInfo> infoTask;
    /**
     * Created with the activity, so the delayed fallback runs on the main thread, like
     * onPostExecute.
     */
    private final Handler handler = new Handler();
    MediaPlayer player;
    /**
     * The adapter's backing list; showTracks replaces its contents as a whole.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The check is by suffix; PLAYLIST_LOADED and PLAYLIST_EXPANDED do not end with this
            // text, so both of them refresh the grid.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandShippedTracks();
            } else {
                showTracks();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.tracks);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);

        // Started before the playlist load request is sent.
        startService(new Intent("com.fenrelin.relaxingpiano.AudioCache.action.START", null,
                this, AudioCacheService.class));

        // The actions are built from the manager's own prefix so that they match what it
        // broadcasts; the default category lets replies that carry it pass the filter.
        String broadcast = Audioplayer_1610015474_9ba56cc63d_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request goes out, so an early reply is not
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1610015474_9ba56cc63d_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Unregistered here so that a reply arriving after destruction does not touch the views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    /**
     * No saved playlist: a new one is made of the tracks that ship with the app, and saved.
     */
    private void expandShippedTracks() {
        // A fresh playlist replaces the current one before the expand request is sent.
        Audioplayer_1610015474_9ba56cc63d_PlaylistManager.setCurrentPlaylist(
                new Playlist("relaxingpiano", getString(R.string.app_name)));
        Intent intent = new Intent(Audioplayer_1610015474_9ba56cc63d_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1610015474_9ba56cc63d_PlaylistManager.class);
        // Only resource ids travel in the intent; the four arrays are parallel, one entry per
        // track.
        intent.putExtra("com.fenrelin.relaxingpiano.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
        intent.putExtra("com.fenrelin.relaxingpiano.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
        intent.putExtra("com.fenrelin.relaxingpiano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra("com.fenrelin.relaxingpiano.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra("com.fenrelin.relaxingpiano.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Saving writes the expanded playlist to PLAYLIST_FILENAME, which the next start loads.
        intent.putExtra("com.fenrelin.relaxingpiano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showTracks() {
        Playlist playlist = Audioplayer_1610015474_9ba56cc63d_PlaylistManager.getCurrentPlaylist();
        // A null current playlist leaves the grid empty; notifyDataSetChanged rebinds every row.
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    final void playTrack(AudioItem item) {
        // Cleared so that a message left over from an earlier play is not shown for this one.
        lastError = null;
        new TrackTask(item, new PlayTrackListener(this, item)).execute();
    }

    /**
     * Shows dialog 3 and reads the track's metadata off the main thread; TrackInfoShower gets what
     * was read, TrackInfoFallback stands in when the read takes too long, TrackInfoFailure reports
     * a read that failed.
     */
    final void showTrackInfo(final AudioItem item) {
        // Reset before anything else, so infoReady reads false until this read or its fallback
        // fills the fields.
        infoReady = false;
        showDialog(3);
        infoFallback = new TrackInfoFallback(this, item);
        // Scheduled before the read starts, so a fallback is pending for the whole read; after
        // 10000 ms it takes over.
        handler.postDelayed(infoFallback, INFO_TIMEOUT_MILLIS);
        final TrackInfoListener listener = new TrackInfoShower(this, item);
        infoTask = new AsyncTask<Void, Void, TrackInfo>() {
            private boolean failed;

            @Override
            protected TrackInfo doInBackground(Void... params) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(item.location, new HashMap<String, String>());
                    String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    // Null here means the file has no title, artist or album; it is not a failure,
                    // and TrackInfoShower shows empty strings for it.
                    if (title == null && artist == null && album == null) {
                        return null;
                    }
                    return new TrackInfo(title, artist, album);
                } catch (RuntimeException e) {
                    failed = true;
                    return null;
                } finally {
                    // An exception from release is swallowed, so it cannot replace the value being
                    // returned.
                    try {
                        retriever.release();
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            protected void onPostExecute(TrackInfo track) {
                // a read that the fallback has already ended is dropped
                if (infoTask != this) {
                    return;
                }
                // TrackInfoFailure only closes dialog 3 and shows a toast, so the fallback and the
                // task are ended here first; the info fields and infoReady stay as they were.
                if (failed) {
                    cancelInfoFallback(Audioplayer_1610015474_9ba56cc63d.this);
                    endInfoTask(Audioplayer_1610015474_9ba56cc63d.this);
                    new TrackInfoFailure(Audioplayer_1610015474_9ba56cc63d.this).run();
                } else {
                    // TrackInfoShower itself cancels the fallback and ends the task.
                    listener.onTrackInfo(track);
                }
            }
        }.execute();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the progress dialog shown during a read, and dialog 2 shows the info text.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        } else if (id == 2) {
            // The message is fixed when the dialog is built, which is why composeInfoText removes
            // dialog 2 after changing infoText.
            return new AlertDialog.Builder(this).setMessage(infoText).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Plays the prepared track, or shows why it could not be prepared.
     */
    static void playPreparedTrack(Audioplayer_1610015474_9ba56cc63d activity, AudioItem item, TrackResult result) {
        if (result == null) {
            Toast.makeText(activity, activity.lastError, Toast.LENGTH_LONG).show();
            return;
        }
        // The previous player is released before the reference is replaced; the activity now owns
        // the new one.
        if (activity.player != null) {
            activity.player.release();
        }
        activity.player = result.player;
        // The item keeps its duration, so a later info dialog shows it; before a track is first
        // played its duration is still 0, shown as "00:00".
        item.duration = result.player.getDuration();
        result.player.start();
    }

    /**
     * Takes back the pending fallback of a track info read.
     */
    static void cancelInfoFallback(Audioplayer_1610015474_9ba56cc63d activity) {
        if (activity.infoFallback != null) {
            activity.handler.removeCallbacks(activity.infoFallback);
            activity.infoFallback = null;
        }
    }

    /**
     * Composes dialog 2's text from the info fields, and drops dialog 2 so that the next
     * showDialog(2) builds it anew with that text.
     */
    static void composeInfoText(Audioplayer_1610015474_9ba56cc63d activity) {
        // formatElapsedTime takes seconds: 180000 ms becomes 180 s, which shows as "03:00".
        activity.infoText = activity.infoTitle + "\n" + activity.infoArtist + "\n" + activity.infoAlbum
                + "\n" + activity.infoLocation + "\n"
                + DateUtils.formatElapsedTime(activity.infoDuration / 1000);
        activity.removeDialog(2);
    }

    /**
     * Ends the track info read in progress: its result, if it still comes, is dropped.
     */
    static void endInfoTask(Audioplayer_1610015474_9ba56cc63d activity) {
        activity.infoTask = null;
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Listeners are set again at every bind, because views are recycled; each one captures
            // the item at this position.
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playTrack(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showTrackInfo(item);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    static final class PlayTrackListener implements TrackTask.Listener {

        final Audioplayer_1610015474_9ba56cc63d outer;
        final AudioItem item;

        PlayTrackListener(Audioplayer_1610015474_9ba56cc63d audioplayer,
                AudioItem audioitem) {
            outer = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onResult(TrackResult result) {
            playPreparedTrack(outer, item, result);
        }

        @Override
        public final void onMessage(String message, int code) {
            // Only codes -3 and -1 are kept, as lastError. Every other code is ignored.
            switch(code) {
            case -3:
            case -1:
                outer.lastError = message;
                break;
            }
        }
    }

    static final class TrackInfoShower implements TrackInfoListener {

        final Audioplayer_1610015474_9ba56cc63d outer;
        final AudioItem item;

        TrackInfoShower(Audioplayer_1610015474_9ba56cc63d audioplayer,
                AudioItem audioitem) {
            outer = audioplayer;
            item = audioitem;
        }

        /**
         * A null track leaves title, artist and album as empty strings rather than null. infoReady is
         * set only after all info fields, and dialog 3 is removed before dialog 2 is shown.
         */
        @Override
        public final void onTrackInfo(TrackInfo track) {
            // Runs on the main thread from onPostExecute, and only for the read that is still
            // current.
            outer.removeDialog(3);
            cancelInfoFallback(outer);
            outer.infoLocation = item.location;
            if (track != null) {
                outer.infoTitle = track.title;
                outer.infoArtist = track.artist;
                outer.infoAlbum = track.album;
            }
            else {
                outer.infoTitle = "";
                outer.infoArtist = "";
                outer.infoAlbum = "";
            }
            outer.infoComment = "";
            outer.infoDuration = item.duration;
            composeInfoText(outer);
            outer.infoReady = true;
            // Ending the task after the fields are set is harmless here, since this result is the
            // current one.
            endInfoTask(outer);
            outer.showDialog(2);
        }
    }

    static final class TrackInfoFallback implements Runnable {

        final Audioplayer_1610015474_9ba56cc63d outer;
        final AudioItem item;

        TrackInfoFallback(Audioplayer_1610015474_9ba56cc63d audioplayer,
                AudioItem audioitem) {
            outer = audioplayer;
            item = audioitem;
        }

        /**
         * Gives the same result as a null track in TrackInfoShower: empty text fields plus the
         * item's location and duration. Here endInfoTask runs before the fields are filled, not
         * after infoReady.
         */
        @Override
        public final void run() {
            // Runs on the main thread from the handler; the callback has already fired, so
            // cancelInfoFallback here only clears the field.
            outer.removeDialog(3);
            cancelInfoFallback(outer);
            // Ending the task first makes the read's onPostExecute drop its result if that result
            // comes in later.
            endInfoTask(outer);
            outer.infoLocation = item.location;
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoComment = "";
            outer.infoDuration = item.duration;
            composeInfoText(outer);
            outer.infoReady = true;
            outer.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {

        final Audioplayer_1610015474_9ba56cc63d outer;

        TrackInfoFailure(Audioplayer_1610015474_9ba56cc63d audioplayer) {
            outer = audioplayer;
        }

        @Override
        public final void run() {
            // Dialog 3 is closed before the message.
            outer.removeDialog(3);
            // A long toast with the unable_to_get_track_info text; no info dialog is shown.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
