/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches by action. Load reads a file through
 * Loader and checks its age. Expand builds a new playlist from string-array resources through
 * Expander. Save writes the static current playlist through Loader. A successful load or expand
 * replaces the shared static currentPlaylist, which expand and save then read; each status change
 * is also stored in private shared preferences so the static query helpers can read it from any
 * context, and cancel requests are caught in onStartCommand before queueing.
 */
package com.dravelia.nikeardila;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.dravelia.nikeardila.Playlist.Expander;
import com.dravelia.nikeardila.Playlist.Loader;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, intents reach onHandleIntent one at a time on a single worker thread, so
 * load, expand and save never overlap within an instance.
 */
public class Audio448062_PlaylistManager extends IntentService {

    // Intent action to load a playlist (from the playlist file)
    private static final String ACTION_LOAD = "com.dravelia.nikeardila.Audio448062.PlaylistManager.action.LOAD";

    // Intent action to expand a playlist (from the app's resources)
    private static final String ACTION_EXPAND = "com.dravelia.nikeardila.Audio448062.PlaylistManager.action.EXPAND";

    // Intent action for saving
    private static final String ACTION_SAVE = "com.dravelia.nikeardila.Audio448062.PlaylistManager.action.SAVE";

    // Intent action for cancelling the current operation
    private static final String ACTION_CANCEL = "com.dravelia.nikeardila.Audio448062.PlaylistManager.action.CANCEL";

    // Parameters for ACTION_LOAD
    // file name
    private static final String EXTRA_FILENAME = "com.dravelia.nikeardila.PlaylistManager.extra.FILENAME";

    // max age in milliseconds
    //
    // The maximum age of the playlist file; an older file is not loaded.
    //
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dravelia.nikeardila.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Parameters for ACTION_EXPAND
    // Extra for the resource id of the string array with the files
    private static final String EXTRA_FILES_RES_ID =
            "com.dravelia.nikeardila.PlaylistManager.extra.FILES_RES_ID";

    // Extra for the resource id of the string array with the titles
    private static final String EXTRA_TITLES_RES_ID =
            "com.dravelia.nikeardila.PlaylistManager.extra.TITLES_RES_ID";

    // Extra for the resource id of the string array with the descriptions
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dravelia.nikeardila.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Extra for the resource id of the string array with the track types
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dravelia.nikeardila.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Extra for the boolean flag indicating whether to save the playlist file after expanding
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dravelia.nikeardila.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast extras
    private static final String EXTRA_STATUS = "com.dravelia.nikeardila.PlaylistManager.extra.STATUS";

    /**
     * Carries the playlist id on the loaded and expanded broadcasts, and on error broadcasts when
     * one is known.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.dravelia.nikeardila.PlaylistManager.extra.PLAYLIST_ID";

    // broadcast prefix
    public static String getPrefix() {
        // Every broadcast action below is built from this prefix, so changing it changes the
        // action strings that receivers must match.
        return "com.dravelia.nikeardila.Audio448062.PlaylistManager.";
    }

    // Local broadcast when playlist has been loaded
    static final String BROADCAST_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";

    // Local broadcast when playlist was not loaded
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // Local broadcast when playlist has been expanded
    static final String BROADCAST_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // Local broadcast when playlist has been saved
    static final String BROADCAST_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";

    // Local broadcast when an operation failed or was cancelled
    static final String BROADCAST_ERROR =
            getPrefix() + "broadcast.ERROR";

    //
    // Broadcast types
    //
    // Local, app-internal broadcasts - only received by this app
    private LocalBroadcastManager broadcastManager;

    // Class attributes
    private static Playlist currentPlaylist;

    /**
     * Static, so it outlives a single service instance; the worker thread replaces it only after a
     * load or expand that succeeds and is not cancelled.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio448062_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Instance attributes

    private volatile Loader loader;
    /**
     * Loader and expander are volatile because the worker thread creates them while onStartCommand
     * and onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Expander expander;

    /**
     * In-memory copy used for broadcast extras; the static helpers read the persisted copy
     * instead, since they have no instance.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * Returns UNKNOWN when the STATUS key has never been written; otherwise it maps the stored
     * name, written by setStatus, back to its enum constant.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper ctx) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.dravelia.nikeardila.Audio448062.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Reads preferences once so both comparisons test the same value.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistManagerStatus status = getStatus(ctx);
        return status == PlaylistManagerStatus.SAVING
                || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistManagerStatus status = getStatus(ctx);
        return status == PlaylistManagerStatus.LOADING
                || status == PlaylistManagerStatus.EXPANDING;
    }
    /**
     * Updates the field first, then persists with commit(), which writes synchronously, so a
     * getStatus call made right after this returns sees the new value.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.dravelia.nikeardila.Audio448062.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    /**
     * Callers set the status before calling, so the STATUS extra names the cause (for example
     * ERROR_SAVING or CANCELLED_EXPANDING); filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Set only by a cancel intent and not reset afterwards, so it stays true for the rest of this
     * service instance and affects later requests too.
     */
    private volatile boolean cancelled;

    //
    // Constructor and lifecycle methods
    //
    public Audio448062_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio448062_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it has to exist before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While the status is SAVING the loader is left as it is, so the save finishes its write;
     * otherwise a loader in LOADING or SAVING is marked CANCELLED. A running or waiting expander
     * is cancelled in either case.
     */
    @Override
    public void onDestroy() {

        // Cleanup
        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null
                    && (loader.state == Loader.LoaderState.LOADING
                    || loader.state == Loader.LoaderState.SAVING)) {
                loader.state = Loader.LoaderState.CANCELLED;
            }
        }

        if (expander != null
                && (expander.state == Expander.ExpanderState.RUNNING
                || expander.state == Expander.ExpanderState.WAITING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued, so a cancel can
     * reach work already running on the worker thread; the cancel intent is still handed to super,
     * and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)  {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Loader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    //
    // Methods
    //

    // Loads a playlist from file if it is less than {maxAgeMillisecs} old
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Returns null on cancellation, load error, stale file, missing file or I/O failure; only
        // a fresh file yields a playlist.
        Playlist playlist = null;
        loader = new Loader();

        if (loader == null) {
            return playlist;
        }

        // Local outcome for the paths that fall through to the setStatus call at the end; it
        // shadows the field.
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

        try {
            // Taken before reading, so the file's age is measured from the start of the load and
            // excludes the time spent loading.
            long startTimeMillisecs = System.currentTimeMillis();
            loader.load(this, filename);

            // A cancelled load returns null without changing the status, leaving the value set by
            // the caller. A failed one sets ERROR_LOADING.
            if (loader.isCancelled() || loader.state == Loader.LoaderState.ERROR) {
                if (!loader.isCancelled()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
                return playlist;
            }
            else {
                long createdTimeMillisecs = loader.createdTimeMillisecs;
                long ageMillisecs = startTimeMillisecs - createdTimeMillisecs;

                // If the playlist file is too old
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    status = PlaylistManagerStatus.STALE;
                }
                else {
                    playlist = new Playlist(loader, this);
                    // FRESH is persisted before the AudioService callback runs.
                    setStatus(PlaylistManagerStatus.FRESH);

                    // CALLBACK - loading done
                    AudioService.onPlaylistLoaded(playlist);

                    return playlist;
                }
            }
        }
        catch (FileNotFoundException e) {
            // This catch has to come before the IOException one because FileNotFoundException is a
            // subclass; in this order a missing file is reported as NOT_FOUND, not ERROR_LOADING.
            status = PlaylistManagerStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            status = PlaylistManagerStatus.ERROR_LOADING;
        }
        // Reached for a stale file, a missing file and an I/O error; the cancel, error and fresh
        // paths return earlier.
        setStatus(status);
        return playlist;
    } // End of private method loadPlaylist

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        Resources resources;
        if (intent != null)  {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before reading, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default: one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING and no file access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over the result: even a loaded playlist is dropped here,
                    // and the status becomes CANCELLED_LOADING. A leftover expander from an
                    // earlier expand in this instance also counts.
                    if (cancelled || loader != null && loader.isCancelled()
                            || this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        Intent broadcastIntent;
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only on an uncancelled, successful load.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id
                            );

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // this.status is what loadPlaylist stored: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);

                // Expansion needs an existing current playlist; without one the request ends in
                // ERROR_EXPANDING with no id.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;

                    // A missing resource-id extra gives 0, which is not a valid resource id, so
                    // getStringArray for it would throw.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // filename (if we're saving after expanding)
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);

                    // Trace: an empty filename turns saving off. A null filename with the flag
                    // true still gives true, because "".equals(null) is false, and savePlaylist
                    // then rejects the null with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that came before expansion starts skips creating the expander, so
                    // playlist stays null.
                    if (cancelled) {
                        // Do nothing, playlist is still null
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null
                            && (resources = this.getResources()) != null) {
                        // The expander takes the id and name, then the title, author, description
                        // and artwork below, so the expanded playlist keeps the current playlist's
                        // identity and metadata.
                        expander = new Expander(playlistToExpand.id,
                                playlistToExpand.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles =
                                    resources.getStringArray(titlesResId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                            expander.title = playlistToExpand.title;
                            expander.author = playlistToExpand.author;
                            expander.description = playlistToExpand.description;
                            expander.artwork = playlistToExpand.artwork;
                            playlist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }

                    // Cancellation during expansion is checked before the result, so a playlist
                    // built after a cancel is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // The callback receives the playlist that was expanded, while
                        // currentPlaylist becomes the newly built one just below.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread after the expanded broadcast,
                        // and its SAVING and then SAVED or ERROR_SAVING status replaces EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // CALLBACK - expanding problems
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is handled; if it is null,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);
                final Playlist playlistToSave = currentPlaylist;
                // filename
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    // Saves a playlist to file
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        // A null playlist, or a null or empty filename, fails with ERROR_SAVING before any file is
        // opened.
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // Set again here because the expand path calls this method directly, without going
            // through ACTION_SAVE.
            setStatus(PlaylistManagerStatus.SAVING);
            loader = new Loader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                // SAVING on the loader and SAVING as the service status lead onDestroy to leave
                // this loader uncancelled.
                loader.state = Loader.LoaderState.SAVING;
                DataOutputStream dos = null;
                try {
                    // openFileOutput with MODE_PRIVATE writes to the app's private files directory
                    // and replaces any existing file of that name.
                    dos = new DataOutputStream(
                            new BufferedOutputStream(
                                    this.openFileOutput(filename, Context.MODE_PRIVATE)));

                    loader.write(dos);
                    loader.state = Loader.LoaderState.SAVED;
                }
                catch (IOException e) {
                    // The loader is marked ERROR, then the exception is rethrown so the outer
                    // catch sets the status and broadcasts the error.
                    loader.state = Loader.LoaderState.ERROR;
                    throw e;
                }
                finally {
                    if (dos != null) {
                        try {
                            // The nested finally makes close run even when flush throws; an
                            // exception thrown here replaces one already in flight.
                            dos.flush();
                        }
                        finally {
                            dos.close();
                        }
                    }
                }
                // Reached only after write, flush and close all succeed.
                setStatus(PlaylistManagerStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    } // End of private method savePlaylist

    //
    // Static methods (package-visible)
    //
    // Creates an intent to load the playlist file.
    static Intent createLoadIntent(final Context context, final String filename) {
        // Sets a max age of 0, which turns off the age check, so a file of any age loads; an
        // intent without the extra gets the one-day default in onHandleIntent instead.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio448062_PlaylistManager.class);
        // filename
        intent.putExtra(EXTRA_FILENAME, filename);
        // maximum age of the playlist file (0: no limit)
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    } // End of package-visible static method createLoadIntent

} // End of Audio448062_PlaylistManager class
