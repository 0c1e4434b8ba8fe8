/*
 * Runs the two playlist managers, Audioplayer_1610015474_9ba56cc63d_PlaylistManager and
 * Audioplayer_1610015474_3e6757ed98_PlaylistManager, through identical intents and expects
 * identical broadcasts from each. A test builds an intent from the manager's action prefix, with a
 * FILENAME extra. start creates the service and queues the intent, and finish idles the worker
 * looper and then the main looper so the local broadcasts arrive. A receiver registered before
 * every test records each broadcast as a short string in received. run clears that list first, so
 * it holds only one run's output. prefix, current and setCurrent hide the differing static APIs of
 * the two managers, so each test is a loop over m.
 */
package com.fenrelin.relaxingpiano;

import static com.fenrelin.relaxingpiano.PlaylistStatus.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test runs both managers (m = 0: 9ba56cc63d, m = 1: 3e6757ed98) as the system does:
 * onStartCommand queues the intent for the IntentService's worker thread.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Both managers use the same extra keys, so this one prefix builds FILENAME, STATUS,
     * PLAYLIST_ID and the resource-id extras for either.
     */
    private static final String EXTRA = "com.fenrelin.relaxingpiano.PlaylistManager.extra.";
    private static final List<Class<? extends IntentService>> MANAGERS = List.of(
            Audioplayer_1610015474_9ba56cc63d_PlaylistManager.class,
            Audioplayer_1610015474_3e6757ed98_PlaylistManager.class);
    /**
     * Order matches the fields compared in assertTracks (location, title, description, type) and
     * the four resource-id extras of an EXPAND intent.
     */
    private static final int[] TRACK_ARRAYS = {R.array.track_files, R.array.track_titles,
            R.array.track_descriptions, R.array.track_types};

    private final Application app = RuntimeEnvironment.getApplication();
    /** Broadcasts received: name[:status][:playlist id]. */
    private final List<String> received = new ArrayList<>();

    /**
     * Actions are this prefix plus "action." plus a name; broadcasts are the prefix plus
     * "broadcast." plus a name.
     */
    private static String prefix(int m) {
        return m == 0 ? Audioplayer_1610015474_9ba56cc63d_PlaylistManager.getActionPrefix()
                : Audioplayer_1610015474_3e6757ed98_PlaylistManager.getActionPrefix();
    }

    /**
     * The two managers expose their static playlist under different method names; current and
     * setCurrent pick the right one for m.
     */
    private static Playlist current(int m) {
        return m == 0 ? Audioplayer_1610015474_9ba56cc63d_PlaylistManager.getCurrentPlaylist()
                : Audioplayer_1610015474_3e6757ed98_PlaylistManager.getLoadedPlaylist();
    }

    private static void setCurrent(int m, Playlist playlist) {
        if (m == 0) Audioplayer_1610015474_9ba56cc63d_PlaylistManager.setCurrentPlaylist(playlist);
        else Audioplayer_1610015474_3e6757ed98_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Before
    public void listen() {
        // One filter covers the five broadcast names for both managers, ten actions in all.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (int m = 0; m < 2; m++) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(prefix(m) + "broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after "broadcast." and appends STATUS before PLAYLIST_ID. For
                // example, ERROR with STATUS ERROR_LOADING becomes "ERROR:ERROR_LOADING".
                String name = intent.getAction().replaceFirst(".*broadcast\\.", "");
                for (String extra : new String[] {"STATUS", "PLAYLIST_ID"}) {
                    if (intent.hasExtra(EXTRA + extra)) name += ":" + intent.getStringExtra(EXTRA + extra);
                }
                received.add(name);
            }
        }, filter);
    }

    private Intent intent(int m, String action, String filename) {
        // An explicit intent aimed at manager m's class. FILENAME may be null, as for CANCEL, or
        // empty, as in the load test.
        return new Intent(prefix(m) + "action." + action, null, app, MANAGERS.get(m)).putExtra(EXTRA + "FILENAME", filename);
    }

    private IntentService start(int m, Intent intent) {
        // create() only runs onCreate, so onStartCommand is called here to queue the intent, with
        // startId 1.
        IntentService service = Robolectric.buildService(MANAGERS.get(m), intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /** Waits until the worker has handled every queued intent, then delivers the broadcasts. */
    private List<String> finish(IntentService service) {
        // mServiceLooper is the IntentService's private worker looper. Idling it runs every queued
        // intent, and idling the main looper afterwards delivers the local broadcasts those
        // handlers sent.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    private List<String> run(int m, Intent intent) {
        received.clear();
        return finish(start(m, intent));
    }

    private void assertTracks(Playlist playlist) {
        // Checks the track count, then that each track's four fields equal the same index in the
        // four resource arrays.
        assertEquals(app.getResources().getStringArray(R.array.track_files).length, playlist.tracks.size());
        for (int i = 0; i < playlist.tracks.size(); i++) {
            AudioItem t = playlist.tracks.get(i);
            String[] got = {t.location, t.title, t.description, t.type};
            for (int k = 0; k < 4; k++) assertEquals(app.getResources().getStringArray(TRACK_ARRAYS[k])[i], got[k]);
        }
    }

    private Playlist playlist(int tracks) {
        // The id p1 appears in the PLAYLIST_ID of loaded and expanded broadcasts. The description
        // lets EXPAND be checked for keeping existing fields.
        Playlist playlist = new Playlist("p1", "Piano");
        playlist.description = "calm";
        for (int i = 0; i < tracks; i++) {
            playlist.tracks.add(new AudioItem("https://example.com/" + i + ".mp3", "Track " + i, "Piano " + i, "remote"));
        }
        return playlist;
    }

    @Test
    public void loadsSavedFileAsFresh() throws Exception {
        // Saved just before the loads, so the file's timestamp is recent; both managers load the
        // same file.
        new Playlist.PlaylistFile(playlist(2)).save(app, "list.json");
        for (int m = 0; m < 2; m++) {
            setCurrent(m, null);
            assertEquals(List.of("PLAYLIST_LOADED:p1"), run(m, intent(m, "LOAD", "list.json")));
            assertEquals("Track 1", current(m).tracks.get(1).title);
        }
    }

    @Test
    public void loadRejectsStaleMissingEmptyAndUnreadableFiles() throws Exception {
        new Playlist.PlaylistFile(playlist(1)).save(app, "old.json");
        Path old = app.getFileStreamPath("old.json").toPath();
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        // Rewrites the saved timestamp to two days back, which makes the load report STALE.
        Files.writeString(old, Files.readString(old).replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo));
        Files.writeString(app.getFileStreamPath("empty.json").toPath(), "{}");
        Files.writeString(app.getFileStreamPath("bad.json").toPath(), "not json");
        // Cases are a stale file, a missing file, an empty filename, a JSON object with no fields,
        // and non-JSON text. Only the empty filename yields an ERROR broadcast; the rest yield
        // PLAYLIST_NOT_LOADED with their status.
        String[][] cases = {{"old.json", "PLAYLIST_NOT_LOADED:STALE"}, {"none.json", "PLAYLIST_NOT_LOADED:NOT_FOUND"},
                {"", "ERROR:ERROR_LOADING"}, {"empty.json", "PLAYLIST_NOT_LOADED:LOADING"},
                {"bad.json", "PLAYLIST_NOT_LOADED:ERROR_LOADING"}};
        for (int m = 0; m < 2; m++) {
            setCurrent(m, null);
            for (String[] c : cases) assertEquals(c[0], List.of(c[1]), run(m, intent(m, "LOAD", c[0])));
            // None of the five failed loads leaves a playlist in memory.
            assertNull(current(m));
        }
    }

    @Test
    public void expandsFromArraysAndSavesAfter() throws Exception {
        for (int m = 0; m < 2; m++) {
            // EXPAND adds to the current in-memory playlist, so an empty p1 is set first.
            // SAVE_AFTER_EXPANDING also writes it to the file, hence two broadcasts in that order.
            setCurrent(m, playlist(0));
            Intent expand = intent(m, "EXPAND", "expanded" + m + ".json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(EXTRA + "FILES_RES_ID", TRACK_ARRAYS[0]).putExtra(EXTRA + "TITLES_RES_ID", TRACK_ARRAYS[1])
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", TRACK_ARRAYS[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", TRACK_ARRAYS[3]);
            assertEquals(List.of("PLAYLIST_EXPANDED:p1", "PLAYLIST_SAVED"), run(m, expand));
            assertTracks(current(m));
            assertEquals("calm", current(m).description);
            // AudioService is told of the expanded playlist
            assertSame(current(m), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

            setCurrent(m, null);
            // Reloading from the file with nothing in memory shows the expanded tracks were
            // written out.
            assertEquals(List.of("PLAYLIST_LOADED:p1"), run(m, intent(m, "LOAD", "expanded" + m + ".json")));
            assertTracks(current(m));

            setCurrent(m, null);
            // The same EXPAND intent with no current playlist fails with ERROR_EXPANDING.
            assertEquals(List.of("ERROR:ERROR_EXPANDING"), run(m, expand));
        }
    }

    @Test
    public void savesCurrentPlaylist() {
        for (int m = 0; m < 2; m++) {
            setCurrent(m, playlist(1));
            // SAVE writes the in-memory playlist to the named file; with none set it broadcasts
            // ERROR_SAVING instead.
            assertEquals(List.of("PLAYLIST_SAVED"), run(m, intent(m, "SAVE", "saved" + m + ".json")));
            assertTrue(app.getFileStreamPath("saved" + m + ".json").isFile());

            setCurrent(m, null);
            assertEquals(List.of("ERROR:ERROR_SAVING"), run(m, intent(m, "SAVE", "unsaved.json")));
        }
    }

    @Test
    public void cancelStopsLoadInProgress() throws Exception {
        // Ten thousand tracks keep the load running long enough for the cancel to arrive mid-load.
        new Playlist.PlaylistFile(playlist(10000)).save(app, "big.json");
        for (int m = 0; m < 2; m++) {
            setCurrent(m, null);
            received.clear();
            IntentService service = start(m, intent(m, "LOAD", "big.json"));
            // the manager's file field is set once the load is under way
            while (ReflectionHelpers.getField(service, m == 0 ? "playlistFile" : "loadTask") == null) Thread.sleep(1);
            // Sent to the same service instance while its worker is still in the load, with
            // startId 2 after the LOAD's 1.
            service.onStartCommand(intent(m, "CANCEL", null), 0, 2);
            // CANCELLED_LOADING is the only broadcast: no PLAYLIST_LOADED follows, and nothing is
            // left in memory.
            assertEquals(List.of("ERROR:CANCELLED_LOADING"), finish(service));
            assertNull(current(m));
        }
    }

    @Test
    public void statusQueriesFollowPersistedStatus() {
        for (int m = 0; m < 2; m++) {
            for (PlaylistStatus s : PlaylistStatus.values()) {
                // Writes each status under STATUS in preferences named by the action prefix
                // without its trailing dot; the static queries read it from there.
                app.getSharedPreferences(prefix(m).replaceFirst("\\.$", ""), 0).edit().putString("STATUS", s.name()).commit();
                boolean[] got = m == 0 ? new boolean[] {Audioplayer_1610015474_9ba56cc63d_PlaylistManager.isLoading(app),
                        Audioplayer_1610015474_9ba56cc63d_PlaylistManager.isSaving(app), Audioplayer_1610015474_9ba56cc63d_PlaylistManager.isExpanding(app)}
                        : new boolean[] {Audioplayer_1610015474_3e6757ed98_PlaylistManager.isLoadingOrExpanding(app),
                        Audioplayer_1610015474_3e6757ed98_PlaylistManager.isSavingOrExpanding(app), Audioplayer_1610015474_3e6757ed98_PlaylistManager.isExpanding(app)};
                boolean expanding = s == EXPANDING;
                // EXPANDING is true for all three queries, LOADING only for the first, SAVING only
                // for the second, and every other status for none. For example, SAVING gives
                // {false, true, false}.
                assertArrayEquals(s.name(), new boolean[] {expanding || s == LOADING, expanding || s == SAVING, expanding}, got);
            }
        }
    }
}
