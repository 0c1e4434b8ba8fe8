/*
 * Drives AudioCacheService under Robolectric through the manager taken from its binder and through
 * onStartCommand. A local HttpServer stands in for the remote host: each path answers with the
 * body "tune <path>". A LocalBroadcastManager receiver collects the AudioCache broadcasts into
 * got, and last and extra read from it newest first. Host runs the services that were started and
 * idles until a condition holds. Each test waits for that condition instead of sleeping.
 */
package com.fenrelin.relaxingpiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The audio cache, driven through AudioCacheService; the test plays the host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The package prefix shared by every action and extra name used here.
     */
    private static final String X = "com.fenrelin.relaxingpiano.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in order of arrival. Some tests clear it so that last sees only what comes
     * afterwards.
     */
    private final List<Intent> got = new ArrayList<>();
    private final Host host = new Host();
    /**
     * Holds back the second half of each /slow body. tearDown counts it down so that a handler
     * still waiting returns before the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private AudioCacheManager manager;

    @Before
    public void setUp() throws Exception {
        // "/slow..." holds back the rest of its body until release; "*.html" answers text/html.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("tune " + path).getBytes();
            boolean slow = path.startsWith("/slow");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // A slow path declares twice its body length, so the client keeps reading after the
            // first half. For example, "tune /slow.mp3" is 14 bytes and is declared as 28.
            exchange.sendResponseHeaders(200, body.length * (slow ? 2 : 1));
            exchange.getResponseBody().write(body);
            // The flush pushes the first half out, so the client can write part of the file while
            // the handler waits.
            exchange.getResponseBody().flush();
            try {
                // If the latch is not released within 5 seconds, the second half is never written.
                if (slow && release.await(5, TimeUnit.SECONDS)) {
                    exchange.getResponseBody().write(body);
                }
            } catch (InterruptedException e) {
            }
            exchange.close();
        });
        server.start();
        // Port 0 lets the system pick a free port, so base is built from the port actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // The test calls the manager's methods directly, as a bound client would.
        manager = (AudioCacheManager) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
        IntentFilter filter = new IntentFilter();
        // Needed because the broadcasts carry CATEGORY_DEFAULT, and a filter without it would
        // match none of them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the manager's AudioCache broadcasts are collected, not the downloader's own
        // DOWNLOADING or PROGRESS.
        for (String b : "DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED STATUS_CHANGE".split(" ")) {
            filter.addAction(X + "AudioCache.broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    private void await(BooleanSupplier done) throws Exception {
        // Fails the test when the condition never becomes true.
        assertTrue(host.idleUntil(done));
    }

    private Intent last(String broadcast) {
        for (int i = got.size() - 1; i >= 0; i--) {
            // Matching on "." plus the name keeps "LOADED" from picking up a "DOWNLOADED" action.
            if (got.get(i).getAction().endsWith("." + broadcast)) {
                return got.get(i);
            }
        }
        return null;
    }

    private String extra(String broadcast, String name) {
        // Throws NullPointerException when no such broadcast arrived, which fails the test.
        return last(broadcast).getStringExtra(X + "extra." + name);
    }

    private String fetch(String name) throws Exception {
        String uri = base + name;
        // The manager must accept the request, and the helper returns only once the URI is cached.
        assertTrue(manager.download(uri));
        await(() -> manager.isCached(uri));
        return uri;
    }

    private void command(String action, String extra, String value) throws Exception {
        // Calls onStartCommand directly with startId 0, then runs any service it started.
        service.onStartCommand(new Intent(X + "AudioCache.action." + action).putExtra(X + "extra." + extra, value), 0, 0);
        host.runStartedServices();
    }

    @Test
    public void downloadLeavesFileThenIsAlreadyInCache() throws Exception {
        String uri = fetch("rain.mp3");
        String path = manager.getFilePath(uri);
        // The cache file keeps the extension of the URI.
        assertTrue(path.endsWith(".mp3"));
        assertEquals("tune /rain.mp3", new String(Files.readAllBytes(new File(path).toPath())));
        assertEquals(CacheItem.Status.DOWNLOADED, manager.getCacheItem(uri).status);
        assertEquals(path, extra("DOWNLOADED", "TO_PATH"));
        assertOutOfForeground();
        // A repeat request for a cached URI is accepted, but the assertion below checks that it
        // starts no service.
        assertTrue(manager.download(uri));
        assertNull(shadowOf(app).getNextStartedService());
        host.runStartedServices();
        assertEquals(path, extra("ALREADY_IN_CACHE", "TO_PATH"));
        // requests that start no download leave the service out of the foreground
        assertOutOfForeground();
        // An empty URI is refused.
        assertFalse(manager.download(""));
        assertOutOfForeground();
    }

    private void assertOutOfForeground() {
        // Passes when stopForeground was recorded and no notification is posted.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void htmlAnswerEndsInErrorWithItsMessageAndNoFile() throws Exception {
        String uri = base + "portal.html";
        assertTrue(manager.download(uri));
        await(() -> last("ERROR") != null);
        // The ERROR broadcast names the URI in FILE, and its message must mention the refused
        // type.
        assertEquals(uri, extra("ERROR", "FILE"));
        assertTrue(extra("ERROR", "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, manager.getCacheItem(uri).status);
        assertFalse(new File(manager.getFilePath(uri)).exists());
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloadsWithoutFiles() throws Exception {
        String slow = base + "slow.mp3", queued = base + "next.mp3";
        manager.download(slow);
        manager.download(queued);
        File partial = new File(manager.getFilePath(slow));
        // Waits until the first half of the slow body has reached the cache file.
        await(() -> partial.length() > 0);
        manager.cancelDownload(slow);
        manager.cancelDownload(queued);
        // Runs the started services so that both cancels are handled.
        host.runStartedServices();
        // Lets the blocked read return, since the downloader checks for a cancel only after a
        // read.
        release.countDown();
        await(() -> manager.getCacheItem(queued).status == CacheItem.Status.CANCELLED
                && manager.getCacheItem(slow).status == CacheItem.Status.CANCELLED);
        // Both the partial file and the never-started one must be gone.
        assertFalse(partial.exists());
        assertFalse(new File(manager.getFilePath(queued)).exists());
    }

    @Test
    public void deleteRemovesFileOrOnlyClearsFlagWhenFileIsGone() throws Exception {
        String a = fetch("a.mp3"), b = fetch("b.mp3");
        String path = manager.getFilePath(a);
        command("DELETE", "FROM_URI", a);
        await(() -> last("DELETED") != null);
        assertEquals(path, extra("DELETED", "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(manager.isCached(a));
        // Cleared so that last("DELETED") can only come from the second delete.
        got.clear();
        // The file is removed behind the manager's back.
        assertTrue(new File(manager.getFilePath(b)).delete());
        command("DELETE", "FROM_URI", b);
        assertFalse(manager.isCached(b));
        // With the file already gone, the flag is cleared but no DELETED is sent.
        assertNull(last("DELETED"));
    }

    @Test
    public void statusThroughBinderIsBroadcastAndOverflowDeletesLeastRecentlyUsed() throws Exception {
        String kept = fetch("kept.mp3"), dropped = fetch("dropped.mp3");
        String path = manager.getFilePath(dropped);
        // Sets the index and the status in one call, and the call is reported as one
        // STATUS_CHANGE.
        manager.setItemStatusAt("item", 3, CacheItem.Status.QUEUED);
        host.runStartedServices();
        assertEquals("item", extra("STATUS_CHANGE", "FILE"));
        assertEquals("QUEUED", extra("STATUS_CHANGE", "STATUS"));
        assertEquals(3, manager.getCacheItem("item").index);
        got.clear();
        manager.setItemIndex("item", 4);
        manager.setItemFlag("item", true);
        host.runStartedServices();
        // Two separate changes produce two broadcasts.
        assertEquals(2, got.size());
        assertTrue(manager.isCached("item"));
        // Reads kept so that the test can expect dropped to be the least recently used entry.
        manager.getCacheItem(kept);
        // Starting at 2 adds one entry too many. For example, with a size of 10, n2 to n9 give 8
        // names, plus kept, dropped and item, for 11 in all.
        for (int i = 2; i < AudioCacheService.getDefaultCacheSize(); i++) {
            manager.setItemStatus("n" + i, CacheItem.Status.READY);
        }
        await(() -> last("DELETED") != null);
        assertEquals(dropped, extra("DELETED", "FROM_URI"));
        assertEquals(path, extra("DELETED", "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(manager.isDownloaded(dropped));
        assertTrue(manager.isCached(kept));
    }

    @Test
    public void saveCacheWritesFileAndOnlyIfChangedSkipsUnchanged() throws Exception {
        manager.setItemStatus("item", CacheItem.Status.READY);
        service.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.FILENAME", "j7.json"), 0, 0);
        // The saver intent that the service started. It is run by hand so the test controls when
        // it finishes.
        Intent save = shadowOf(app).getNextStartedService();
        // a change made after the saver wrote the file, before its reply arrives, is saved next time
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // Makes sure the late change falls after the save in millisecond time.
        Thread.sleep(2);
        manager.setItemStatus("late", CacheItem.Status.READY);
        await(() -> last("SAVED") != null);
        assertEquals("j7.json", extra("SAVED", "FILENAME"));
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("j7.json").toPath())).contains("item"));
        Intent onlyIfChanged = new Intent(X + "AudioCache.action.SAVE_CACHE")
                .putExtra(X + "extra.FILENAME", "j7.json").putExtra(X + "extra.ONLY_IF_CHANGED", true);
        got.clear();
        service.onStartCommand(onlyIfChanged, 0, 0);
        await(() -> last("SAVED") != null);
        // ONLY_IF_CHANGED still saves, because late came after the last save.
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("j7.json").toPath())).contains("late"));
        service.onStartCommand(onlyIfChanged, 0, 0);
        // Nothing changed since then, so no saver is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loadCacheRegistersSavedFileAndMissingFileIsError() throws Exception {
        manager.selectFile("j8.json");
        // j8.json does not exist yet, so selecting it reports ERROR.
        await(() -> last("ERROR") != null);
        manager.setItemStatusAt("item", 7, CacheItem.Status.READY);
        // An empty FILENAME refers to the selected file, which is j8.json.
        command("SAVE_CACHE", "FILENAME", "");
        await(() -> last("SAVED") != null);
        AudioCacheMap before = AudioCacheService.getCache("j8.json");
        command("LOAD_CACHE", "FILENAME", "");
        await(() -> last("LOADED") != null);
        assertEquals("j8.json", extra("LOADED", "FILENAME"));
        // Loading replaces the registered map with a new one, read back from the file.
        assertNotSame(before, AudioCacheService.getCache("j8.json"));
        assertEquals(7, manager.getCacheItem("item").index);
    }

    @Test
    public void selectFileSavesFirstLoadsSecondAndFindsFirstAgain() throws Exception {
        manager.setItemStatus("prelude", CacheItem.Status.READY);
        manager.selectFile("j9a.json");
        manager.setItemStatus("a", CacheItem.Status.READY);
        manager.selectFile("j9b.json");
        // Switching files saves the one being left.
        await(() -> last("SAVED") != null);
        assertEquals("j9a.json", extra("SAVED", "FILENAME"));
        assertTrue(app.getFileStreamPath("j9a.json").exists());
        // The second file starts without a.
        assertFalse(manager.isDownloaded("a"));
        manager.selectFile("j9a.json");
        // No wait is needed here, because the first file's entries are found again at once.
        assertTrue(manager.isDownloaded("a"));
        // set before any file was chosen, kept in the first one
        assertTrue(manager.isDownloaded("prelude"));
    }

    @Test
    public void preloadMergesOlderFileKeepingNewerEntriesOnce() throws Exception {
        manager.selectFile("j10old.json");
        manager.setItemStatusAt("old", 1, CacheItem.Status.READY);
        manager.setItemStatusAt("both", 1, CacheItem.Status.READY);
        manager.selectFile("j10.json");
        await(() -> last("SAVED") != null);
        manager.setItemStatusAt("both", 2, CacheItem.Status.READY);
        manager.preloadFile("j10old.json");
        // Waits both for LOADED and for the merged file's removal.
        await(() -> last("LOADED") != null && !app.getFileStreamPath("j10old.json").exists());
        assertTrue(manager.isDownloaded("old"));
        // The newer in-memory index wins over the older file's 1.
        assertEquals(2, manager.getCacheItem("both").index);
        manager.preloadFile("j10old.json");
        // A file already merged is not loaded again.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadEndingAfterSwitchIsRecordedInItsOwnFile() throws Exception {
        manager.selectFile("j11a.json");
        String uri = base + "late.mp3";
        manager.download(uri);
        manager.selectFile("j11b.json");
        await(() -> last("DOWNLOADED") != null);
        assertEquals(uri, extra("DOWNLOADED", "FROM_URI"));
        // The download ended after the switch, so it is not recorded in j11b.json.
        assertFalse(manager.isDownloaded(uri));
        // As in a later run: nothing registered, so going back reads j11a.json.
        AudioCacheService.registerCache("j11a.json", null);
        manager.selectFile("j11a.json");
        // Going back reads j11a.json from disk, which records the download.
        await(() -> manager.isCached(uri));
    }
}
