/*
 * Drives the Audioplayer_1610015474_9ba56cc63d screen under Robolectric through first start, taps,
 * long presses and a width change. Each test first calls start. It builds the activity and waits
 * until the manager's persisted playlist status reaches the expected value. It then gives the main
 * looper a little time and returns the text of each row in the grid. The activity and grid fields
 * are set by start and read afterwards, so start must run before any action on them. setUp clears
 * the static current playlist before every test, so one test's playlist is never present when the
 * next screen starts.
 */
package com.fenrelin.relaxingpiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * idleUntil's result is asserted at every wait, so a condition it never sees true fails the
     * test.
     */
    private final Host host = new Host();
    /**
     * Set by start; tests then read the activity's player, lastError and info fields directly.
     */
    private Audioplayer_1610015474_9ba56cc63d activity;
    private RecyclerView grid;

    @Before
    public void setUp() {
        Audioplayer_1610015474_9ba56cc63d_PlaylistManager.setCurrentPlaylist(null);
        // Runs before each test, after the playlist is cleared, so every test starts from the same
        // shipped media.
        Launcher.registerShippedMedia();
    }

    /** Starts the screen and waits until its playlist job ends in the given status. */
    private List<String> start(PlaylistStatus settled) throws Exception {
        // setup() drives the activity through create, start, resume and visible before the status
        // wait begins.
        activity = Robolectric.buildActivity(Audioplayer_1610015474_9ba56cc63d.class).setup().get();
        assertTrue(host.idleUntil(() -> Audioplayer_1610015474_9ba56cc63d_PlaylistManager.readStatus(app) == settled));
        // The extra 100 ms lets work posted to the main thread after the status change run before
        // the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        grid = (RecyclerView) activity.findViewById(R.id.tracks);
        List<String> shown = new ArrayList<>();
        // Only rows attached as children are read, so the list reflects what the grid has laid
        // out.
        for (int i = 0; i < grid.getChildCount(); i++) {
            shown.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return shown;
    }

    @Test
    public void firstStartExpandsAndSavesTheShippedTracksAndTheNextLoadsThem() throws Exception {
        List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.track_titles));
        // The first start has no saved file, so it ends SAVED with every shipped title in order
        // and writes the playlist file.
        assertEquals(titles, start(PlaylistStatus.SAVED));
        assertTrue(app.getFileStreamPath(Audioplayer_1610015474_9ba56cc63d.PLAYLIST_FILENAME).exists());

        // With the in-memory playlist cleared, the second start must read the file written above,
        // ending FRESH with the same titles.
        Audioplayer_1610015474_9ba56cc63d_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(titles, start(PlaylistStatus.FRESH));
    }

    @Test
    public void tapPlaysTheTrackOrShowsWhyItCannot() throws Exception {
        String[] files = app.getResources().getStringArray(R.array.track_files);
        // Only the second track's data source throws, so the first tap plays and the second
        // reports the exception's message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(files[1]), new IOException("no such track"));
        start(PlaylistStatus.SAVED);
        grid.getChildAt(0).performClick();
        assertTrue(host.idleUntil(() -> activity.player != null && activity.player.isPlaying()));

        grid.getChildAt(1).performClick();
        // The toast shows the IOException message verbatim, and the activity keeps the same text
        // in lastError.
        assertTrue(host.idleUntil(() -> "no such track".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("no such track", activity.lastError);
    }

    @Test
    public void longPressShowsTrackInfoOrItsFallbackOrAFailure() throws Exception {
        String[] files = app.getResources().getStringArray(R.array.track_files);
        start(PlaylistStatus.SAVED);
        grid.getChildAt(0).performLongClick();
        assertTrue(host.idleUntil(() -> activity.infoReady));
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        // startsWith checks only the first three lines of the first track's message.
        assertTrue(shadowOf(info).getMessage().toString().startsWith("Morning Calm\nRelaxing Piano\nRelaxing Piano\n"));

        // another track, tagged with its artist alone: its own info, the missing tags as empty lines
        ShadowMediaMetadataRetriever.addMetadata(files[2], MediaMetadataRetriever.METADATA_KEY_TITLE, null);
        ShadowMediaMetadataRetriever.addMetadata(files[2], MediaMetadataRetriever.METADATA_KEY_ALBUM, null);
        info.dismiss();
        grid.getChildAt(2).performLongClick();
        assertTrue(host.idleUntil(() -> activity.infoReady));
        // Five lines: empty title, artist, empty album, then the file location and 00:00.
        assertEquals("\nRelaxing Piano\n\n" + files[2] + "\n00:00",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // a read held back past the timeout: the item's own data, and the late result is dropped
        CountDownLatch slow = new CountDownLatch(1);
        // Occupies AsyncTask's serial executor with a task blocked on the latch, so work queued
        // behind it cannot start until slow is counted down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                slow.await();
            } catch (InterruptedException e) {
            }
        });
        grid.getChildAt(1).performLongClick();
        // Eleven seconds of main-looper time pass the read timeout while the read is still
        // blocked, so the screen falls back to the item's empty title and its file location.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("", activity.infoTitle);
        assertEquals(files[1], activity.infoLocation);
        CountDownLatch readEnded = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in queue order (slow, then the read, then
        // this marker), so the marker finishing proves the late read has ended and posted its
        // result.
        AsyncTask.SERIAL_EXECUTOR.execute(readEnded::countDown);
        slow.countDown();
        assertTrue(readEnded.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // The title is still empty after the late result is delivered, so that result was not
        // applied.
        assertEquals("", activity.infoTitle);

        // A retriever exception for the third track's file turns the long press into the
        // unable_to_get_track_info toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[2]), new IllegalArgumentException());
        grid.getChildAt(2).performLongClick();
        String failed = app.getString(R.string.unable_to_get_track_info);
        assertTrue(host.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void gridColumnsFollowTheWidth() throws Exception {
        start(PlaylistStatus.SAVED);
        ColumnGridLayoutManager manager = (ColumnGridLayoutManager) grid.getLayoutManager();
        // At the test display width the manager chooses 2 columns.
        assertEquals(2, manager.getSpanCount());
        grid.layout(0, 0, 2 * DisplayUtils.getScreenWidth(activity), 400);
        // After laying the grid out at twice the screen width, re-attaching makes the manager
        // recompute, and the column count doubles to 4.
        manager.onAttachedToWindow(grid);
        assertEquals(4, manager.getSpanCount());
    }
}
