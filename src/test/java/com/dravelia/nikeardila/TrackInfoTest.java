/*
 * Opens the track info dialog through the activity's context menu under Robolectric and reads its
 * fields from the activity's trackInfoView. Asset tags come from ShadowMediaMetadataRetriever once
 * every file descriptor maps to one data source. Live status comes from a local HTTP server that
 * serves a status page at /7.html and counts each fetch; serveRemoteTracksFrom points the app at
 * it. parseStatusPage is also tested on its own, and stopServer shuts down whatever server a test
 * started.
 */
package com.dravelia.nikeardila;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The "Track info" context menu entry: file tags for assets, SHOUTcast status for live streams.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Track indexes used as menu item ids: 0 is an asset read for tags, and 3 is the live stream
     * whose status page is fetched.
     */
    private static final int ASSET_TRACK = 0;
    private static final int LIVE_TRACK = 3;

    private HttpServer server;
    /**
     * Incremented by the server handler on each request, so tests can count status fetches.
     */
    private final AtomicInteger fetches = new AtomicInteger();

    @After
    public void stopServer() {
        // Null when the test started no server.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTrackShowsItsTags() {
        AppStart app = AppStart.start();
        // Every file descriptor now names the same data source, so the asset's one carries these.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource source = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE,
                "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                "The Tones");

        openTrackInfo(app, ASSET_TRACK);

        assertEquals("Sunrise", text(app, R.id.title_text));
        assertEquals("The Tones", text(app, R.id.artist_text));

        // The title must survive rotation, so the dialog content comes back with the recreated
        // activity.
        app.rotate();
        assertEquals("Sunrise", text(app, R.id.title_text));
    }

    /**
     * Cancelling the progress dialog stops the fetch: nothing is fetched and no info is shown.
     */
    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        AppStart app = AppStart.start();
        pointLiveTrackAt(app, "<html><body>1,1,1,1,1,128,Song</body></html>");
        RoboMenuItem item = new RoboMenuItem(LIVE_TRACK);
        item.setGroupId(6);
        app.activity.onContextItemSelected(item);
        // Cancelled before pump, so the queued fetch never reaches the server.
        ShadowDialog.getLatestDialog().cancel();
        app.pump();
        assertEquals(0, fetches.get());
        // Null means no info view was ever built.
        assertNull(app.activity.trackInfoView);
    }

    @Test
    public void liveStreamShowsServerStatus() throws Exception {
        AppStart app = AppStart.start();
        // Fields in order: current listeners, status, peak, max, unique, bitrate, then the song
        // title, which keeps its own commas.
        pointLiveTrackAt(app, "<html><body>12,1,30,100,9,128,Band - Song, Part 2</body></html>");

        openTrackInfo(app, LIVE_TRACK);

        String nl = System.getProperty("line.separator");
        // The title is the track name, a blank line and then the song, joined with the platform
        // line separator.
        assertEquals("Live Radio" + nl + nl + "Band - Song, Part 2", text(app, R.id.title_text));
        String status = text(app, R.id.shoutcast_text);
        assertTrue(status, status.contains("Stream is online"));
        assertTrue(status, status.contains("Listeners: 12 (9 unique)"));
        assertTrue(status, status.contains("Peak listeners: 30"));
        assertTrue(status, status.contains("Max listeners: 100"));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void badStatusPageShowsDefaultsAndIsNotFetchedAgain() throws Exception {
        AppStart app = AppStart.start();
        // A body without the comma list cannot be parsed, so the dialog falls back to the track
        // name alone.
        pointLiveTrackAt(app, "<html><body>Server is busy</body></html>");

        openTrackInfo(app, LIVE_TRACK);
        assertEquals("Live Radio", text(app, R.id.title_text));
        assertEquals(1, fetches.get());

        // Removing dialog 2 makes the second open rebuild it from the start.
        app.activity.removeDialog(2);
        openTrackInfo(app, LIVE_TRACK);
        assertEquals("Live Radio", text(app, R.id.title_text));
        assertEquals("", text(app, R.id.shoutcast_text));
        // Still one fetch: the failed result is kept and not requested again, and the status view
        // reads as empty.
        assertEquals(1, fetches.get());
    }

    @Test
    public void statusPageParsing() {
        // Tags and the trailing newline are stripped, and the first six fields are trimmed
        // integers. The rest, "A, B ,C", is the title with its inner commas and spaces kept.
        TrackMetadata m = MetadataDownloadTask.parseStatusPage(
                "<HTML><meta x></head><body> 3, 0 ,4,5,6,64,A, B ,C</body></HTML>\n");
        assertEquals(3, m.currentListeners);
        assertEquals(0, m.streamStatus);
        assertEquals(4, m.peakListeners);
        assertEquals(5, m.maxListeners);
        assertEquals(6, m.uniqueListeners);
        assertEquals(64, m.bitrate);
        assertEquals("A, B ,C", m.getSongTitle());
        // An empty seventh field gives an empty title. Six fields, or a non-number in them, gives
        // null.
        assertEquals("", MetadataDownloadTask.parseStatusPage("1,1,1,1,1,1,").getSongTitle());
        assertNull(MetadataDownloadTask.parseStatusPage("1,1,1,1,1,128"));
        assertNull(MetadataDownloadTask.parseStatusPage("1,1,x,1,1,128,Song"));
    }

    private void pointLiveTrackAt(AppStart app, String page) throws Exception {
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, and each hit bumps fetches before answering.
        server.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            // Closing the exchange ends the response after the body is written.
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        app.serveRemoteTracksFrom("http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * The group 6 item with the track index as id, pumped so the fetch and dialog finish.
     */
    private static void openTrackInfo(AppStart app, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        app.activity.onContextItemSelected(item);
        app.pump();
    }

    /**
     * The text of a view in the info dialog, which must be showing; empty when the view is hidden.
     */
    private static String text(AppStart app, int id) {
        // Fails first if the dialog is not showing, so stale views are never read.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        View view = app.activity.trackInfoView.findViewById(id);
        // A hidden view reads as empty, so tests can assert "" for it.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }
}
