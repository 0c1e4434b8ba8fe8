/*
 * Runs download requests one at a time on the IntentService worker thread. onStartCommand records
 * each CANCEL on the main thread as it arrives, and onHandleIntent hands requests without an
 * action to download. The two share cancelTimes, which download checks before it connects and
 * after each read. Each reply echoes the request's URI, path and cache filename, so a receiver can
 * match it to its request. The final broadcast carries the autoplay extras on success and an error
 * message otherwise.
 */
package com.fenrelin.relaxingpiano;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time on its worker thread, and reports on
 * LocalBroadcastManager: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. A failed or
 * cancelled download leaves no file.
 */
public class FileDownloader extends IntentService {

    /**
     * Time of the last CANCEL for each URI. A download requested up to that time is cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Takes a CANCEL on arrival, on the main thread, so it reaches the download that is running or
     * queued ahead of it: that download stops before it starts or after its next read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL without TIMESTAMP takes its arrival time, so it covers every request stamped up
        // to now. Only the latest cancel for each URI is kept, because a later put overwrites the
        // earlier one.
        if ("com.fenrelin.relaxingpiano.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra("com.fenrelin.relaxingpiano.extra.FROM_URI"),
                    intent.getLongExtra("com.fenrelin.relaxingpiano.extra.TIMESTAMP",
                            System.currentTimeMillis()));
        }
        // A CANCEL is still queued like any other intent, and onHandleIntent ignores it because
        // its action is set.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are download requests.
        if (intent.getAction() == null) {
            download(intent);
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // For example, a cancel at 1500 cancels a request stamped 1000 but not one stamped 2000,
        // so an old cancel does not block a later retry of the same URI.
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    /**
     * A reply carrying FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME as the request gave them.
     */
    private Intent reply(Intent request, String broadcast) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.fenrelin.relaxingpiano.FileDownloader.broadcast." + broadcast);
        // IntentFilter matches only when every category of the intent is in the filter, so
        // receivers must list CATEGORY_DEFAULT to get these replies.
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.fenrelin.relaxingpiano.extra.FROM_URI",
                request.getStringExtra("com.fenrelin.relaxingpiano.extra.FROM_URI"));
        localIntent.putExtra("com.fenrelin.relaxingpiano.extra.TO_PATH",
                request.getStringExtra("com.fenrelin.relaxingpiano.extra.TO_PATH"));
        localIntent.putExtra("com.fenrelin.relaxingpiano.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.fenrelin.relaxingpiano.extra.AUDIO_CACHE_FILENAME"));
        return localIntent;
    }

    private void download(Intent intent) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        String fromUri = intent.getStringExtra("com.fenrelin.relaxingpiano.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.fenrelin.relaxingpiano.extra.TO_PATH"));
        long timestamp = intent.getLongExtra("com.fenrelin.relaxingpiano.extra.TIMESTAMP", 0);
        // Starts as CANCELLED, so a request cancelled before it connects reports CANCELLED with no
        // error message.
        String result = "CANCELLED";
        String errorMessage = null;
        if (!isCancelled(fromUri, timestamp)) {
            localBroadcastManager.sendBroadcast(reply(intent, "DOWNLOADING"));
            HttpURLConnection connection = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setRequestProperty("Accept",
                        intent.getStringExtra("com.fenrelin.relaxingpiano.extra.ACCEPT_HEADER"));
                // This call connects. A failed connection or a malformed URI throws IOException,
                // which ends in ERROR with e.toString() as the message.
                int code = connection.getResponseCode();
                String contentType = connection.getContentType();
                ArrayList<String> unacceptables = intent.getStringArrayListExtra(
                        "com.fenrelin.relaxingpiano.extra.UNACCEPTABLE_MIME_TYPES");
                // Any status outside 2xx is an error. For example, 404 with the message Not Found
                // gives "404 Not Found".
                if ((code < 200) || (code > 299)) {
                    result = "ERROR";
                    errorMessage = code + " " + connection.getResponseMessage();
                } else if ((contentType != null) && (unacceptables != null)
                        && unacceptables.contains(contentType.split(";")[0].trim())) {
                    // Parameters are dropped before the lookup, so "text/html; charset=utf-8" is
                    // checked as "text/html".
                    result = "ERROR";
                    errorMessage = "Unacceptable content type: " + contentType;
                } else {
                    // This is -1 when the server sends no length, and it is passed on unchanged in
                    // TOTAL_BYTES.
                    long totalBytes = connection.getContentLength();
                    long progressBytes = 0;
                    // Starting at zero makes the first chunk always send a PROGRESS.
                    long progressTime = 0;
                    in = connection.getInputStream();
                    out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int n;
                    // The cancel check runs after each read. A chunk read after a cancel is
                    // dropped and n stays positive. Once read returns -1 the check is skipped, so
                    // a finished stream counts as DOWNLOADED even if a cancel has just arrived. A
                    // blocked read delays the cancel until it returns.
                    while (((n = in.read(buffer)) != -1) && !isCancelled(fromUri, timestamp)) {
                        out.write(buffer, 0, n);
                        progressBytes += n;
                        // At most two PROGRESS broadcasts a second: each one redraws the
                        // notification.
                        if (System.currentTimeMillis() - progressTime >= 500) {
                            progressTime = System.currentTimeMillis();
                            localBroadcastManager.sendBroadcast(reply(intent, "PROGRESS")
                                    .putExtra("com.fenrelin.relaxingpiano.extra.PROGRESS_BYTES", progressBytes)
                                    .putExtra("com.fenrelin.relaxingpiano.extra.TOTAL_BYTES", totalBytes));
                        }
                    }
                    // Only a stream read to its end counts as success. A cancel leaves the result
                    // as CANCELLED.
                    if (n == -1) {
                        result = "DOWNLOADED";
                    }
                }
            } catch (IOException e) {
                result = "ERROR";
                errorMessage = e.toString();
            } finally {
                // The streams are closed before the final broadcast, so the file is complete when
                // DOWNLOADED goes out.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        Intent localIntent = reply(intent, result);
        if ("DOWNLOADED".equals(result)) {
            // The autoplay extras go back only on success.
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.fenrelin.relaxingpiano.extra.AUTOPLAY_INTENT");
            localIntent.putExtra("com.fenrelin.relaxingpiano.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.fenrelin.relaxingpiano.extra.AUTOPLAY", false));
            localIntent.putExtra("com.fenrelin.relaxingpiano.extra.AUTOPLAY_INTENT", autoplayIntent);
        } else {
            // On CANCELLED or ERROR, whatever is at TO_PATH is deleted, including a partial
            // download. errorMessage is null for a cancel.
            file.delete();
            localIntent.putExtra("com.fenrelin.relaxingpiano.extra.ERROR_MESSAGE", errorMessage);
        }
        localBroadcastManager.sendBroadcast(localIntent);
    }
}
