/*
 * Covers how the playlist manager gets the list the screen shows: it expands the list from
 * resources and saves it on a first start, loads the saved file on later starts, expands again
 * when the file is stale or broken, and refreshes or cancels on request. listen records every
 * manager broadcast as a short string, so tests compare whole sequences. The last tests check the
 * screen's marked row and the Playlist cursor rules that Prev, Next and the end of a track use.
 */
package com.dravelia.nikeardila;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Stripped from each action so only the last part is recorded.
     */
    private static final String PREFIX = "com.dravelia.nikeardila.Audio448062.PlaylistManager.broadcast.";
    private final List<String> broadcasts = new ArrayList<>();
    private Context context;

    /**
     * Records the manager's broadcasts by their last name part, with the status they carry.
     */
    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        // Runs before any start in the test, so the recorded broadcasts begin from a first start.
        AppStart.clearEarlierProcess();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra("com.dravelia.nikeardila.PlaylistManager.extra.STATUS");
                // An action ending in PLAYLIST_NOT_LOADED with status NOT_FOUND becomes
                // "PLAYLIST_NOT_LOADED NOT_FOUND"; without a status, only the last part is kept.
                broadcasts.add(intent.getAction().substring(PREFIX.length()) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    private File playlistFile() {
        // The same file name that PlaybackTest passes to createLoadIntent.
        return context.getFileStreamPath("Audio448062_playlist.json");
    }

    private String status() {
        // Reads the status the manager last stored, by its enum name.
        return Audio448062_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()).name();
    }

    /**
     * The first start expands the resource arrays and saves the file; the next start loads it.
     */
    @Test
    public void firstStartExpandsAndSavesThenTheNextStartLoads() {
        AppStart app = AppStart.start();
        // Only the first three are compared, since more broadcasts may follow.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                broadcasts.subList(0, 3));
        assertTrue(playlistFile().exists());
        assertEquals("SAVED", status());

        app.stop();
        broadcasts.clear();
        app.launch();
        // The second start reads the file, so no expand is broadcast and the four rows come from
        // the saved list.
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(4, app.rows().size());
    }

    /**
     * A file over a day old, and a broken file, are not used; the list is expanded again.
     */
    @Test
    public void aStaleOrBrokenFileIsExpandedAgain() throws Exception {
        AppStart app = AppStart.start();
        app.stop();
        String json = new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8);
        // Two days is 2 × 86400000 = 172800000 ms, past the one-day limit.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        // Replaces only the first created number, so the rest of the saved JSON stays intact.
        write(json.replaceFirst("\"created\":\\d+", "\"created\":" + twoDaysAgo));
        broadcasts.clear();
        app.launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                broadcasts.subList(0, 3));

        app.stop();
        // Cut-off JSON that cannot be parsed, reported as ERROR_LOADING.
        write("{\"id\": ");
        broadcasts.clear();
        app.launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED"),
                broadcasts.subList(0, 2));
        assertEquals(4, app.rows().size());
    }

    private void write(String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(playlistFile())) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Refresh re-expands with the spinner shown until the manager answers.
     */
    @Test
    public void refreshShowsTheSpinnerUntilExpanded() {
        AppStart app = AppStart.start();
        android.view.MenuItem refresh = shadowOf(app.activity).getOptionsMenu().findItem(R.id.refresh);
        broadcasts.clear();
        app.activity.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the expand is pending; once the pump
        // delivers EXPANDED and SAVED it is collapsed.
        assertTrue(refresh.isActionViewExpanded());
        app.pump();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertFalse(refresh.isActionViewExpanded());
    }

    /**
     * A CANCEL stops the manager's expand, reported as an error with its status.
     */
    @Test
    public void cancelStopsTheExpand() {
        AppStart app = AppStart.start();
        broadcasts.clear();
        // The CANCEL is started before the refresh, and both run only at the pump.
        app.activity.startService(new Intent("com.dravelia.nikeardila.Audio448062.PlaylistManager.action.CANCEL",
                null, context, Audio448062_PlaylistManager.class));
        app.activity.onOptionsItemSelected(shadowOf(app.activity).getOptionsMenu().findItem(R.id.refresh));
        app.pump();
        assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
        // The cancel ends the sequence as an ERROR carrying CANCELLED_EXPANDING, which the manager
        // also keeps as its status.
        assertEquals("ERROR CANCELLED_EXPANDING", broadcasts.get(broadcasts.size() - 1));
        assertEquals("CANCELLED_EXPANDING", status());
    }

    /**
     * With the service on another list, Prev/Next move this list's cursor and the marked row.
     */
    @Test
    public void prevAndNextMoveTheListCursorWhenTheServicePlaysAnotherList() {
        AppStart app = AppStart.start();
        // The service now holds a different list, so Prev and Next move the screen's list cursor
        // instead.
        app.audio.setPlaylist(new Playlist.Expander("another", "another").build());
        app.activity.findViewById(R.id.next).performClick();
        app.activity.findViewById(R.id.next).performClick();
        app.pump();
        // Two Next clicks from the start land on row 1, which is shown in bold.
        assertEquals(Typeface.BOLD, row(app, 1).getTypeface().getStyle());
        app.activity.findViewById(R.id.prev).performClick();
        app.pump();
        assertEquals(Typeface.BOLD, row(app, 0).getTypeface().getStyle());
        // An unmarked row has either no typeface or a normal one.
        assertTrue(row(app, 1).getTypeface() == null || row(app, 1).getTypeface().getStyle() == Typeface.NORMAL);
    }

    private TextView row(AppStart app, int n) {
        return (TextView) ((RecyclerView) app.activity.findViewById(R.id.recycler)).getChildAt(n);
    }

    /**
     * After a rotation the playing track's title and the service's list come back.
     */
    @Test
    public void rotationKeepsTheScreenState() {
        AppStart app = AppStart.start();
        // Plays row 1 before the rotation, so the title, the service cursor and the bold row must
        // survive the rebuilt activity.
        app.activity.onTrackClick(1);
        app.pump();
        app.rotate();
        assertEquals("Evening Tone", app.text(R.id.track_title));
        assertTrue(app.audio.getPlaylist().isCurrentIndex(1));
        assertEquals(Typeface.BOLD, row(app, 1).getTypeface().getStyle());
    }

    /**
     * The cursor rules that Prev, Next and the end of a track rest on: the end of the list by
     * repeat mode, and shuffle walking every track once.
     */
    @Test
    public void cursorFollowsRepeatAndShuffleRules() {
        String[] files = {"a", "b", "c"};
        String[] types = {"asset", "asset", "asset"};
        Playlist list = new Playlist.Expander("id", "name").expand(files, files, files, types).build();
        list.setCurrentIndex(2);
        // At the last index under OFF, a manual next returns -1 and leaves the cursor on 2.
        assertEquals(-1, list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK gives the same index again when the track ends.
        assertEquals(2, list.next(Playlist.AdvanceReason.TRACK_ENDED));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps 2 to 0, and previous from 0 wraps back to 2.
        assertEquals(0, list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, list.previous());

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.OFF;
        // The new shuffle order starts with the current index, 2.
        list.shuffle();
        assertEquals(Integer.valueOf(2), list.shuffleOrder.get(0));
        // Arrays.asList evaluates its arguments left to right, so the current index is read before
        // the two next calls; three distinct indexes mean shuffle visited each track once.
        HashSet<Integer> seen = new HashSet<>(Arrays.asList(list.getCurrentIndex(),
                list.next(Playlist.AdvanceReason.MANUAL), list.next(Playlist.AdvanceReason.MANUAL)));
        assertEquals(3, seen.size());
        // Under OFF, a step past the end of the shuffle order gives -1.
        assertEquals(-1, list.next(Playlist.AdvanceReason.MANUAL));
    }
}
