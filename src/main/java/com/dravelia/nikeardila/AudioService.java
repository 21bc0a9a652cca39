package com.dravelia.nikeardila;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The activity binds to it and sends it
 * PLAY, PAUSE, STOP, PREV and NEXT intents; every change is reported back through local
 * broadcasts. Asset tracks are read from the app's assets, remote tracks are streamed unless the
 * download cache holds a local copy.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** What the player is doing; the name is sent in STATE_CHANGED broadcasts. */
    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_START = "com.dravelia.nikeardila.audio.action.START";
    private static final String ACTION_PLAY = "com.dravelia.nikeardila.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dravelia.nikeardila.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dravelia.nikeardila.audio.action.STOP";
    private static final String ACTION_PREV = "com.dravelia.nikeardila.audio.action.PREV";
    private static final String ACTION_NEXT = "com.dravelia.nikeardila.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.dravelia.nikeardila.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.dravelia.nikeardila.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.dravelia.nikeardila.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.dravelia.nikeardila.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.dravelia.nikeardila.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.dravelia.nikeardila.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.dravelia.nikeardila.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.dravelia.nikeardila.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.dravelia.nikeardila.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.dravelia.nikeardila.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.dravelia.nikeardila.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.dravelia.nikeardila.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.dravelia.nikeardila.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.dravelia.nikeardila.broadcast.ERROR";

    /** The download cache whose local copies are played instead of streaming. */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /** How often a deferred play looks again for its expanded list before giving up. */
    private static final int PENDING_RETRIES = 20;
    private static final long PENDING_RETRY_MILLIS = 100;

    /** The live instance, reached by the playlist manager's static callbacks. */
    private static volatile AudioService instance;

    /** Consecutive playback errors; the activity clears it on every user request. */
    public int errorCount;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean prepared;
    private boolean streaming;
    /** Start the player as soon as it is prepared (false after a pause during preparing). */
    private boolean startWhenPrepared;
    private int playerType;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

    /** A deferred PLAY waits for the list with this id to be loaded or expanded. */
    private boolean pendingStart;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /** Releases the player and forgets any deferred play. */
    @Override
    public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /** Carries out one of the START, PLAY, PAUSE, STOP, PREV and NEXT actions. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        }
        if (ACTION_START.equals(action)) {
            // START only creates the service and records the player type.
            return START_NOT_STICKY;
        } else if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            pendingStart = false;
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                int index = playlist.previous();
                if (index >= 0) {
                    play(index);
                }
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                int index = playlist.next(Playlist.AdvanceReason.MANUAL);
                if (index >= 0) {
                    play(index);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the held list. A PLAY naming another list (PLAYLIST_ID) than the one
     * held sends PLAYLIST_LOAD_INTENT and waits for the manager to report that list. PLAY on the
     * current track resumes it when paused and leaves it alone while it plays.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || ! playlistId.equals(playlist.id))) {
            pendingStart = true;
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingStart = false;
                    broadcastError(getString(R.string.playback_playlist_not_loaded));
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (playlistId != null) {
            index = findTrack(playlist, index, intent.getStringExtra(EXTRA_TITLE));
        }
        if (! playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
            if (! playlist.isValidIndex(index)) {
                index = 0;
            }
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        if (state != State.Stopped && AudioItem.same(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                resume();
            }
            return;
        }
        play(index);
    }

    /**
     * The index of the track a deferred play asked for: the given index when its title agrees (or
     * no title was given), otherwise the first track with that title, otherwise the index itself.
     */
    private static int findTrack(Playlist list, int index, String title) {
        if (title == null || title.length() == 0) {
            return index;
        }
        AudioItem item = list.getItem(index);
        if (item != null && title.equals(item.title)) {
            return index;
        }
        for (int n = 0; n < list.size(); n++) {
            AudioItem candidate = list.getItem(n);
            if (candidate != null && title.equals(candidate.title)) {
                return n;
            }
        }
        return index;
    }

    /**
     * Called by the playlist manager on its worker thread when a list has been loaded; a deferred
     * play waiting for that list starts on the main thread.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        postPending(loaded);
    }

    /**
     * Called by the playlist manager on its worker thread with the list it has just expanded
     * (before it publishes the expanded copy); a deferred play waiting for that list starts on the
     * main thread.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        postPending(expanded);
    }

    private static void postPending(final Playlist reported) {
        final AudioService service = instance;
        if (service == null || reported == null) {
            return;
        }
        service.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                service.startPending(reported, PENDING_RETRIES);
            }
        });
    }

    /**
     * Adopts the reported list (or the manager's published copy of it, which holds the expanded
     * items) and plays the deferred track. While neither holds the track yet, it looks again a
     * little later.
     */
    private void startPending(final Playlist reported, final int retries) {
        if (! pendingStart || pendingPlaylistId == null || ! pendingPlaylistId.equals(reported.id)) {
            return;
        }
        Playlist list = reported;
        Playlist published = Audio448062_PlaylistManager.getCurrentPlaylist();
        if (published != null && pendingPlaylistId.equals(published.id) && published.size() > 0) {
            list = published;
        }
        int index = findTrack(list, pendingTrackIndex, pendingTitle);
        if (! list.isValidIndex(index)) {
            if (retries > 0) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startPending(reported, retries - 1);
                    }
                }, PENDING_RETRY_MILLIS);
            } else {
                pendingStart = false;
                broadcastError(getString(R.string.playback_playlist_not_loaded));
            }
            return;
        }
        pendingStart = false;
        if (list.repeatMode == null) {
            list.repeatMode = repeatMode;
        }
        if (list.shuffleMode == null) {
            list.shuffleMode = shuffleMode;
        }
        setPlaylist(list);
        errorCount = 0;
        play(index);
    }

    /**
     * Starts the track at index from its beginning: a cached local copy, an asset, or the remote
     * URL. A source that cannot be opened is reported and skipped like a player error.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        streaming = false;
        startWhenPrepared = true;
        sendLocal(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();
        setState(State.Preparing);

        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            String cachedPath = cachedPath(item);
            if (cachedPath != null) {
                mp.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                streaming = true;
                mp.setDataSource(item.uri);
            }
            mp.prepareAsync();
        } catch (Exception e) {
            // IOException for a missing or unreadable source; IllegalArgumentException,
            // IllegalStateException or SecurityException from the player for a bad one.
            onPlaybackError();
        }
    }

    /** The path of the download cache's copy of a remote item, or null when none exists. */
    private static String cachedPath(AudioItem item) {
        if (item.uri == null || ! item.isRemote()) {
            return null;
        }
        AudioCacheMap map = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
        if (map == null || ! map.isAvailable(item.uri)) {
            return null;
        }
        String path = map.getPath(item.uri);
        if (path == null || path.length() == 0 || ! new File(path).isFile()) {
            return null;
        }
        return path;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        if (startWhenPrepared) {
            mp.start();
            setState(State.Playing);
        } else {
            setState(State.Paused);
        }
    }

    /** At the end of a track the list's repeat mode picks the next one, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        errorCount = 0;
        int index = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (index >= 0) {
            play(index);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            onPlaybackError();
        }
        return true;
    }

    /**
     * Reports the failed track and moves on to the next one, until as many errors in a row as the
     * list has tracks (or the end of a non-repeating list) stop playback.
     */
    private void onPlaybackError() {
        errorCount++;
        String name = currentItem == null ? ""
                : (currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title
                        : currentItem.uri);
        releasePlayer();
        broadcastError(getString(R.string.playback_unable_to_play, name));
        int limit = playlist != null ? Math.max(1, playlist.size()) : 1;
        int index = -1;
        if (errorCount < limit && playlist != null) {
            index = playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        if (index >= 0) {
            play(index);
        } else {
            setState(State.Stopped);
        }
    }

    private void pause() {
        if (state == State.Playing) {
            if (player != null && prepared) {
                player.pause();
            }
            setState(State.Paused);
        } else if (state == State.Preparing) {
            startWhenPrepared = false;
            setState(State.Paused);
        }
    }

    private void resume() {
        if (player == null) {
            return;
        }
        if (prepared) {
            player.start();
            setState(State.Playing);
        } else {
            startWhenPrepared = true;
            setState(State.Preparing);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        MediaPlayer mp = player;
        player = null;
        prepared = false;
        if (mp != null) {
            mp.release();
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendLocal(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendLocal(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendLocal(intent);
    }

    private void sendLocal(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands the service the list that PLAY, PREV and NEXT refer to. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** False drops a deferred play that is still waiting for its list. */
    public void setPendingStart(boolean pendingStart) {
        this.pendingStart = pendingStart;
    }

    /** The position in milliseconds, or -1 while no track is prepared. */
    public int getCurrentPosition() {
        if (player != null && prepared) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /** The track's length in milliseconds, or -1 while no track is prepared. */
    public int getDuration() {
        if (player != null && prepared) {
            return player.getDuration();
        }
        return -1;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True while the current track plays from a remote URL rather than a local file. */
    public boolean isStreaming() {
        return streaming && state != State.Stopped;
    }

    /** The current track's title, or the "no track" text. */
    public String getNowPlayingText() {
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Seeks a prepared track and reports the new position. */
    public void seekTo(int millis) {
        if (player == null || ! prepared) {
            return;
        }
        player.seekTo(millis);
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, millis);
        sendLocal(intent);
    }

    public Playlist.RepeatMode getRepeatMode() {
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        if (playlist != null && playlist.shuffleMode != null) {
            return playlist.shuffleMode;
        }
        return shuffleMode;
    }

    /** Sets the list's order; switching to SHUFFLE draws a new shuffle order. */
    public void setShuffleMode(Playlist.ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
