/*
 * Runs downloads of one remote track end to end against a loopback HTTP server, which the tests
 * steer through shared fields: the content type, whether to cancel halfway, and a hit counter.
 * setUp starts the server, starts the app through newProcess and records the cache service's
 * broadcasts for the track's URI in events, so each test can assert the exact sequence of statuses
 * and actions it caused. Menu picks go through choose, and the work a pick queues only runs on
 * app.pump, so assertions come after a pump.
 */
package com.dravelia.nikeardila;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads of the playlist's remote track into the cache, through the app's start and its track
 * context menu, from a loopback server the track is pointed at.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {

    /**
     * Row index of the remote track; choose passes it as the menu item id.
     */
    private static final int TRACK = 2;
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * 60000 bytes, filled with 7 in setUp, so the response splits into two halves of 30000 and a
     * cached file can be compared byte for byte.
     */
    private static final byte[] BODY = new byte[60000];

    private HttpServer server;
    /**
     * Set by the test thread and read by the server's handler thread, hence volatile; hits is
     * atomic for the same reason.
     */
    private volatile String contentType = "audio/mpeg";
    private volatile String accept;
    private volatile boolean cancelMidway;
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Holds, in arrival order, either a status as sent (such as QUEUED) or the lowercased last
     * part of another action's name (such as downloaded).
     */
    private final List<String> events = new ArrayList<>();
    private AppStart app;
    private String uri;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(BODY, (byte) 7);
        // Port 0 lets the system pick a free port; the real port is read back from getAddress when
        // the track URI is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            // Kept so a test can check which media type the downloader asked for.
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Declares the full length up front, then sends the body in two writes, which leaves a
            // point between them where a cancel can arrive while the download is half done.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY, 0, BODY.length / 2);
                out.flush();
                if (cancelMidway) {
                    // Runs on the server's thread between the two halves, so the cancel lands
                    // during the download.
                    cancelFromMenu();
                }
                out.write(BODY, BODY.length / 2, BODY.length - BODY.length / 2);
            }
        });
        server.start();
        uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/podcast/episode1.mp3";
        newProcess();
        LocalBroadcastManager.getInstance(app.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Status changes name the track in EXTRA_FILE, and the other broadcasts name it in
                // EXTRA_FROM_URI; broadcasts for any other URI are dropped.
                if (uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                    events.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
                }
                else if (uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
                    // Keeps the text after the last dot, lowercased; an action with no dot is kept
                    // whole, since lastIndexOf gives -1 and the substring then starts at 0.
                    events.add(action.substring(action.lastIndexOf('.') + 1).toLowerCase());
                }
            }
        }, filter(AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_DOWNLOADED));
    }

    @After
    public void tearDown() {
        // Ends the cache service before the server goes; stop(0) closes the server without waiting
        // for open exchanges.
        app.cache.onDestroy();
        server.stop(0);
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent that has categories only matches a filter listing all of them, so adding the
        // default category lets broadcasts that carry it through; an intent with no category
        // matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Starts the app in a new process (no local broadcast receivers of earlier services, no cache
     * registry; files stay) and points its remote track at the server.
     */
    private void newProcess() throws Exception {
        AudioCacheService.registerCache(CACHE_FILE, null);
        app = AppStart.start();
        // Uses the running server's port, so newProcess only works once setUp has started the
        // server.
        app.serveRemoteTracksFrom("http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void choose(int group) {
        RoboMenuItem item = new RoboMenuItem(TRACK);
        item.setGroupId(group);
        app.activity.onContextItemSelected(item);
    }

    /**
     * The pick only queues work and pump runs it, so when download returns, the exchange with the
     * server and its broadcasts are over.
     */
    private void download() {
        choose(12);
        app.pump();
    }

    /**
     * Cancel from the menu while the body is half sent. The app's start runs the downloader's
     * work on the test thread, so the system's delivery of the cancel to onStartCommand, which
     * on a device happens on the main thread during the download, is done here.
     */
    private void cancelFromMenu() {
        choose(13);
        // Takes the cancel intent that the menu pick started, since nothing else delivers it here.
        Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Delivered straight to the running FileDownloader while its download is half done.
        app.service(FileDownloader.class).onStartCommand(cancel, 0, 1000);
    }

    private File cached() {
        // The cache gives a path for the URI whether or not the file exists, so tests can also
        // assert that it is absent.
        return new File(app.cache.getItemPath(uri));
    }

    @Test
    public void downloadLandsAndIsLoadedAgainInANewProcess() throws Exception {
        download();
        // Three statuses from the status broadcasts, then one downloaded action for the finished
        // file.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "downloaded"), events);
        assertEquals("audio/*", accept);
        String path = cached().getPath();
        assertTrue(path, path.endsWith("episode1.mp3"));
        assertArrayEquals(BODY, Files.readAllBytes(cached().toPath()));
        // A finished download leaves no .part file beside the cached one.
        assertFalse(new File(path + ".part").exists());

        // The process ends: the cache service saves and goes.
        app.stop();
        app.cache.onDestroy();
        app.pump();
        // The fresh start must find the item again from what was saved, with the same path and
        // DOWNLOADED status.
        newProcess();
        assertTrue(app.cache.isAvailable(uri));
        assertEquals(path, app.cache.getItemPath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, app.cache.getItem(uri).status);
    }

    @Test
    public void offlineRefusedTypeAndAlreadyInCache() {
        ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the pick must not reach the server, must send no status, and must
        // leave the cache service out of the foreground.
        shadowOf(cm).setActiveNetworkInfo(null);
        download();
        assertEquals(0, hits.get());
        assertEquals(CacheItem.Status.NONE, app.cache.getItem(uri).status);
        assertEquals(0, events.size());
        assertTrue(shadowOf(app.cache).isForegroundStopped());

        shadowOf(cm).setActiveNetworkInfo(online);
        // A non-audio content type is refused after the download starts: an ERROR status, and
        // neither the file nor a .part is left.
        contentType = "text/html; charset=utf-8";
        download();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), events);
        assertFalse(cached().exists());
        assertFalse(new File(cached() + ".part").exists());

        contentType = "audio/mpeg";
        download();
        events.clear();
        // hits is 0 while offline, 1 for the refused answer and 2 for the download above; this
        // pick for the same URI is answered from the cache without a request, so hits stays 2.
        download();
        assertEquals(2, hits.get());
        assertEquals(Arrays.asList("READY", "already_in_cache"), events);
        assertTrue(shadowOf(app.cache).isForegroundStopped());
    }

    @Test
    public void cancelMidwayThenDownloadAndDelete() {
        // The handler cancels between the two halves, so the run ends CANCELLED and leaves no
        // partial file.
        cancelMidway = true;
        download();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), events);
        assertFalse(cached().exists());
        assertFalse(new File(cached() + ".part").exists());

        // With the cancel off, a retry of the same URI downloads in full.
        cancelMidway = false;
        events.clear();
        download();
        File file = cached();
        assertTrue(file.exists());
        events.clear();
        // The delete pick reports READY as its status and then the deleted action, and leaves the
        // URI unavailable.
        choose(19);
        app.pump();
        assertFalse(file.exists());
        assertFalse(app.cache.isAvailable(uri));
        assertEquals(Arrays.asList("READY", "deleted"), events);
    }

    /**
     * Another caller drives the cache service by its intents: download, save, load, delete.
     */
    @Test
    public void cacheServiceIntentsServeAnotherCaller() {
        cacheIntent(AudioCacheService.ACTION_DOWNLOAD);
        File file = cached();
        assertTrue(file.exists());
        // Removing the saved file first shows that ACTION_SAVE_CACHE writes it again.
        File saved = RuntimeEnvironment.getApplication().getFileStreamPath(CACHE_FILE);
        saved.delete();
        cacheIntent(AudioCacheService.ACTION_SAVE_CACHE);
        assertTrue(saved.exists());

        // After setItemFlag(uri, false), availability comes back only through the load from the
        // saved file.
        app.cache.setItemFlag(uri, false);
        cacheIntent(AudioCacheService.ACTION_LOAD_CACHE);
        assertTrue(app.cache.isAvailable(uri));
        cacheIntent(AudioCacheService.ACTION_DELETE);
        assertFalse(file.exists());
    }

    private void cacheIntent(String action) {
        Context context = RuntimeEnvironment.getApplication();
        // Starts the service directly rather than through the menu, naming the track in
        // EXTRA_FROM_URI.
        context.startService(new Intent(action, null, context, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        app.pump();
    }

    /**
     * Download & Play: when the download is done the service plays the downloaded copy.
     */
    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy() {
        // After the pump the file is cached and the player is on the track without streaming, so
        // it plays the local copy.
        choose(11);
        app.pump();
        assertTrue(cached().exists());
        assertEquals(AudioService.State.Playing, app.audio.getState());
        assertTrue(app.audio.getPlaylist().isCurrentIndex(TRACK));
        assertFalse(app.audio.isStreaming());
    }

    /**
     * The download ends after the app moved to another cache file: AudioCacheUpdater records it
     * in the file it was started for, here read from storage as no map of it is in memory.
     */
    @Test
    public void downloadForACacheFileNoLongerCurrent() {
        // The pick is only queued here; the cache switch and the registry reset both happen before
        // pump runs the download.
        choose(12);
        app.cache.switchCache("other_cache.dat", false);
        AudioCacheService.registerCache(CACHE_FILE, null);
        app.pump();
        // The current cache is other_cache.dat, so the URI is not in it, even though the download
        // reported downloaded.
        assertFalse(app.cache.isCached(uri));
        assertTrue(events.contains("downloaded"));

        // Switching back reads CACHE_FILE from storage, where the finished download was recorded.
        app.cache.switchCache(CACHE_FILE, false);
        app.pump();
        assertTrue(app.cache.isAvailable(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, app.cache.getItem(uri).status);
        assertTrue(cached().exists());
    }
}
