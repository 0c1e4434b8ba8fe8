package com.fenrelin.relaxingpiano;

import android.media.MediaPlayer;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Prepares a track's location for playing off the main thread. A failure goes to onMessage, with
 * -1 for a location that can't be read and -3 for one the player refuses, before a null result.
 */
final class TrackTask extends AsyncTask<Void, Void, TrackResult> {

    interface Listener {
        void onResult(TrackResult result);

        void onMessage(String message, int code);
    }

    private final AudioItem item;
    private final Listener listener;
    private String message;
    private int code;

    TrackTask(AudioItem item, Listener listener) {
        this.item = item;
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(Void... params) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(item.location);
            player.prepare();
            return new TrackResult(player);
        } catch (IOException e) {
            code = -1;
            message = e.getMessage();
        } catch (RuntimeException e) {
            code = -3;
            message = e.getMessage();
        }
        player.release();
        return null;
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (result == null) {
            listener.onMessage(message, code);
        }
        listener.onResult(result);
    }
}
