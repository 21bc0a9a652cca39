/*
 * Drives playback the way a user does, through row taps, button clicks and menu picks, each
 * followed by app.pump so the service's queued work runs, while app.advance moves the player
 * clock. start launches the app and splits the service's local broadcasts into states and errors,
 * which tests compare as whole lists. Media sources come from ShadowMediaPlayer, whose info
 * provider and exceptions some tests set to make sources fail or prepare slowly.
 */
package com.dravelia.nikeardila;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback as a user drives it through the screen, and the player's rules: end of track by repeat
 * mode, sources that fail, and a track that is not prepared yet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaybackTest {

    /**
     * The podcast row's URI: the share and cache tests match against it, and
     * failingSourcesAreReportedAndSkipped makes this source fail.
     */
    private static final String PODCAST = "https://audio.example.com/podcast/episode1.mp3";

    private AppStart app;
    /**
     * Values of the state extra in arrival order, such as Preparing then Playing.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Holds the error message extra of each broadcast that has no state extra, or null when that
     * extra is absent.
     */
    private final List<String> errors = new ArrayList<>();

    /** Starts the app and records the service's state and error broadcasts. */
    private void start() {
        app = AppStart.start();
        // The default category is added for the same matching reason as in DownloadCacheTest's
        // filter.
        IntentFilter filter = new IntentFilter("com.dravelia.nikeardila.broadcast.STATE_CHANGED");
        filter.addAction("com.dravelia.nikeardila.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.dravelia.nikeardila.extra.STATE");
                if (state != null) {
                    states.add(state);
                } else {
                    errors.add(intent.getStringExtra("com.dravelia.nikeardila.extra.ERROR_MESSAGE"));
                }
            }
        }, filter);
    }

    private View view(int id) {
        return app.activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        app.pump();
    }

    private void menu(int id) {
        app.activity.onOptionsItemSelected(new RoboMenuItem(id));
        app.pump();
    }

    /**
     * getChildAt uses on-screen order, so row n is the nth laid-out row.
     */
    private void tapRow(int row) {
        ((RecyclerView) view(R.id.recycler)).getChildAt(row).performClick();
        app.pump();
    }

    private String playing() {
        return app.audio.getCurrentItem().title;
    }

    @Test
    public void tappedRowPlaysPausesResumesAndStops() {
        start();
        tapRow(0);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Morning Tone", app.text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());

        // These tracks last 10000 ms; after 3500 ms the clock shows 0:03 because part seconds are
        // dropped, while the bar is only required to have passed 2000.
        app.advance(3500);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        assertEquals(10000, bar.getMax());
        assertTrue(bar.getProgress() >= 2000);
        assertEquals("0:10", app.text(R.id.time_total));
        assertEquals("0:03", app.text(R.id.time_current));

        click(R.id.pause);
        // The position read right after the pause must hold through 2000 ms more of clock.
        int pausedAt = app.audio.getCurrentPosition();
        app.advance(2000);
        assertTrue(app.audio.isPaused());
        assertEquals(pausedAt, app.audio.getCurrentPosition());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(app.audio.isPlaying());
        assertEquals("Morning Tone", playing());
        // Resuming continues from the paused spot, not from the start.
        assertTrue(app.audio.getCurrentPosition() >= pausedAt);

        menu(R.id.stop);
        assertTrue(app.audio.isStopped());
        // Once stopped, the service reports position -1 while the bar and the clock show zero.
        assertEquals(-1, app.audio.getCurrentPosition());
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", app.text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
    }

    @Test
    public void nextPrevAndSeekBarMoveTheService() {
        start();
        tapRow(0);
        click(R.id.next);
        assertEquals("Evening Tone", playing());
        assertTrue(app.audio.isPlaying());
        assertEquals("Evening Tone", app.text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Tone", playing());

        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true; after the pump the service
        // has sought to 6000 ms and the screen shows 0:06.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
        app.pump();
        assertTrue(app.audio.getCurrentPosition() >= 6000);
        assertEquals("0:06", app.text(R.id.time_current));
        assertEquals(6000, bar.getProgress());
    }

    @Test
    public void shuffleAndRepeatButtonsToastPersistAndReachTheService() {
        start();
        tapRow(0);
        // One click of the repeat button gives ONE_TRACK; errorsOnEveryTrackStopAfterOneRound
        // shows that a second click gives ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(app.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, app.audio.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(app.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, app.audio.getShuffleMode());
        // Shuffle builds an order that holds all four tracks.
        assertEquals(4, app.audio.getPlaylist().shuffleOrder.size());

        // Both modes come back after a restart; REPEAT_MODE is stored by name in the activity's
        // preferences.
        app.restart();
        assertEquals("ONE_TRACK", app.activity.getSharedPreferences("com.dravelia.nikeardila.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, app.audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, app.audio.getShuffleMode());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        start();
        tapRow(0);
        // 10500 ms passes the 10000 ms end of the track by 500 ms, so each advance below crosses
        // exactly one end.
        app.advance(10500);
        assertEquals("OFF goes on to the next track", "Evening Tone", playing());
        assertTrue(app.audio.isPlaying());
        tapRow(3);
        app.advance(10500);
        // Row 3 is the last row, so OFF stops there and the cursor stays on 3.
        assertTrue("OFF stops after the last track", app.audio.isStopped());
        assertEquals(3, app.audio.getPlaylist().getCurrentIndex());

        click(R.id.indicator_repeat);
        tapRow(1);
        app.advance(10500);
        assertEquals("ONE_TRACK replays", "Evening Tone", playing());
        assertTrue(app.audio.isPlaying());
        // The replay starts over: less than a second in after the 500 ms overshoot.
        assertTrue(app.audio.getCurrentPosition() < 1000);

        click(R.id.indicator_repeat);
        tapRow(3);
        app.advance(10500);
        // A second click moves to ALL_TRACKS, so the end of the last row wraps to row 0.
        assertEquals("ALL_TRACKS wraps", "Morning Tone", playing());
        assertTrue(app.audio.isPlaying());
    }

    @Test
    public void shareSendsTheNowPlayingTextOfAStream() {
        start();
        tapRow(2);
        // Nothing is cached yet, so row 2 plays its remote URI.
        assertTrue(app.audio.isStreaming());
        menu(R.id.share);
        Intent sent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the formatted listening line, a space, then the stream URI.
        assertEquals(app.activity.getString(R.string.listening_to, "Podcast Episode 1") + " " + PODCAST,
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aDownloadedCopyPlaysInsteadOfTheStream() throws IOException {
        start();
        File copy = new File(app.activity.getFilesDir(), "episode1.mp3");
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        // The map marks the URI available with a path, but the file is only created after the
        // first tap, and until it exists the service streams.
        map.setPath(PODCAST, copy.getPath());
        map.setAvailable(PODCAST, true);
        tapRow(2);
        assertTrue("no file yet: streamed", app.audio.isStreaming());
        menu(R.id.stop);
        assertTrue(copy.createNewFile());
        tapRow(2);
        assertFalse(app.audio.isStreaming());
        assertTrue(app.audio.isPlaying());
    }

    @Test
    public void failingSourcesAreReportedAndSkipped() {
        start();
        // Every source reports 10000 ms with no prepare delay; the podcast also fails 2000 ms into
        // playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
            if (source.equals(DataSource.toDataSource(PODCAST))) {
                info.scheduleErrorAtOffset(2000, 1, 0);
            }
            return info;
        });
        // A missing asset fails as soon as it is tapped, so its error is reported and play moves
        // on to row 1.
        app.audio.getPlaylist().getItem(0).uri = "missing.wav";
        tapRow(0);
        assertEquals(Arrays.asList(app.activity.getString(R.string.playback_unable_to_play, "Morning Tone")), errors);
        assertEquals("Evening Tone", playing());
        assertTrue(app.audio.isPlaying());

        tapRow(2);
        // 3000 ms passes the error at 2000 ms; the second error names the podcast, and play skips
        // to row 3.
        app.advance(3000);
        assertEquals(app.activity.getString(R.string.playback_unable_to_play, "Podcast Episode 1"), errors.get(1));
        assertEquals("Live Radio", playing());
        assertTrue(app.audio.isPlaying());
    }

    @Test
    public void errorsOnEveryTrackStopAfterOneRound() {
        start();
        click(R.id.indicator_repeat);
        // Two clicks from OFF reach ALL_TRACKS, under which the end of the list wraps.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, app.audio.getRepeatMode());
        Playlist list = app.audio.getPlaylist();
        for (AudioItem item : list.items) {
            // Each remote URI fails through the shadow's exception, and each asset row gets a file
            // name that does not exist.
            ShadowMediaPlayer.addException(DataSource.toDataSource(item.uri), new IOException("offline"));
            if (item.isAsset()) {
                item.uri = "missing.wav";
            }
        }
        tapRow(1);
        // Four tracks give four errors: after one failure per track the service stops instead of
        // wrapping again, and errorCount matches.
        assertEquals(4, errors.size());
        assertEquals(4, app.audio.errorCount);
        assertTrue(app.audio.isStopped());
    }

    @Test
    public void beforeItIsPreparedATrackHasNoPositionAndPauseHoldsIt() {
        start();
        // A 1000 ms prepare delay keeps the track in Preparing until the clock moves.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 1000));
        tapRow(0);
        assertEquals(AudioService.State.Preparing, app.audio.getState());
        assertFalse(app.audio.isPrepared());
        // Until the track is prepared, position and duration are both -1, and a seek changes
        // nothing on screen.
        assertEquals(-1, app.audio.getCurrentPosition());
        assertEquals(-1, app.audio.getDuration());
        app.audio.seekTo(5000);
        app.pump();
        assertEquals("0:00", app.text(R.id.time_current));

        // A pause given during Preparing is kept: once prepared at 1500 ms the track stays paused
        // at 0 instead of starting.
        click(R.id.pause);
        app.advance(1500);
        assertTrue(app.audio.isPrepared());
        assertTrue(app.audio.isPaused());
        assertEquals(0, app.audio.getCurrentPosition());
        click(R.id.play);
        assertTrue(app.audio.isPlaying());
    }

    @Test
    public void aPlayForAnotherListLoadsThatListFirst() {
        start();
        Playlist list = app.audio.getPlaylist();
        // The service drops its list, so the play intent names a list the service does not hold.
        app.audio.setPlaylist(null);
        Intent load = Audio448062_PlaylistManager.createLoadIntent(app.activity, "Audio448062_playlist.json");
        Intent play = new Intent(app.audio.getPlayAction(), null, app.activity, AudioService.class);
        play.putExtra("com.dravelia.nikeardila.extra.TRACK_INDEX", 0);
        play.putExtra("com.dravelia.nikeardila.extra.PLAYLIST_ID", list.id);
        play.putExtra("com.dravelia.nikeardila.extra.TITLE", "Evening Tone");
        // The manager's load intent travels inside the play intent as a service PendingIntent.
        play.putExtra("com.dravelia.nikeardila.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app.activity, 7, load, PendingIntent.FLAG_IMMUTABLE));
        app.activity.startService(play);
        app.pump();
        // The loaded list matches the original, and the track named by TITLE plays, even though
        // index 0 of this list is Morning Tone.
        assertTrue(list.matches(app.audio.getPlaylist()));
        assertEquals("Evening Tone", playing());
        assertTrue(app.audio.isPlaying());
    }
}
