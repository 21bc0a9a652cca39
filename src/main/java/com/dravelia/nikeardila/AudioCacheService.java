/*
 * Holds one in-memory audio cache map for the current cache filename. It hands the work on that
 * map to other services: downloads go to FileDownloader, reads to AudioCacheLoader and writes to
 * AudioCacheSaver, while downloads stamped for another cache file go to AudioCacheUpdater. Each of
 * those services reports back by local broadcast to one of four receivers registered in onCreate.
 * The receivers update the map, the pending-download set and the active-download counter, then
 * re-broadcast the outcome under this service's own AudioCache actions. A download raises the
 * counter and puts the service in the foreground; each terminal broadcast lowers it, and the last
 * one saves a changed map and leaves the foreground. A static registry keyed by filename holds
 * maps put there before a save and looked up after a load, and a shared-preferences flag records
 * cache files that a merge load found missing or deleted.
 */
package com.dravelia.nikeardila;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach these methods through the binder from onBind, and started clients use the
 * actions in onStartCommand. Both paths act on currentCache, which onDestroy sets to null, so each
 * accessor checks it first.
 */
@SuppressWarnings("FieldCanBeLocal")
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Given to every map this service creates or adopts, so a map's own delete result goes out
     * with the same broadcasts deleteItem uses: DELETED with URI and path, or ERROR with a message
     * naming the path. It is declared before currentCache because that field's initializer passes
     * it in, and field initializers run in declaration order.
     */
    private final AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean success) {
            if(success) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Ends a save started by startSave. Broadcasts naming any file other than savingFilename are
     * ignored, so the result of an earlier, replaced save cannot clear the guard. Whatever the
     * outcome, savingFilename is reset so the same file can be saved again, and a non-empty
     * pendingLoad is started only then, after the saver has reported.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.dravelia.nikeardila.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra(EXTRA.FILENAME);
                if(audioCacheFilename != null && audioCacheFilename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime. hasChanged compares it with
                    // lastActivityTime, so activity logged before this moment no longer counts as
                    // unsaved; a cancelled or failed save leaves it as it was, and the next
                    // saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(audioCacheFilename);
                    savingFilename = "";
                    if(pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            else if("com.dravelia.nikeardila.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra(EXTRA.FILENAME);
                if(audioCacheFilename != null && audioCacheFilename.equals(savingFilename)) {
                    broadcastCancelled(audioCacheFilename);
                    savingFilename = "";
                    if(pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            else if("com.dravelia.nikeardila.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String audioCacheFilename = intent.getStringExtra(EXTRA.FILENAME);
                if(audioCacheFilename != null && audioCacheFilename.equals(savingFilename)) {
                    // The saver's error reaches clients only as the generic ERROR, with an empty
                    // file extra and no message.
                    broadcastGenericError();
                    savingFilename = "";
                    if(pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }
    /**
     * Applies downloader reports to the current map. A report counts as the current file's when
     * its AUDIO_CACHE_FILENAME equals currentFilename, which download() stamped at request time;
     * after a switch to another file it is still applied if the current map holds the URI.
     * DOWNLOADED, CANCELLED and ERROR remove the URI from pendingDownloads and lower
     * activeDownloads, and the last one saves and leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra(EXTRA.AUDIO_CACHE_FILENAME);
            boolean usingCurrentCache = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            if("com.dravelia.nikeardila.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA.FROM_URI);
                // DOWNLOADING records the URI as pending without raising the counter, which
                // download() has already done. Adding a URI that is already in the set changes
                // nothing.
                if(fromUri != null && fromUri.length() > 0 && (usingCurrentCache || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA.TO_PATH);
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    trackDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if("com.dravelia.nikeardila.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA.FROM_URI);
                if(fromUri != null && fromUri.length() > 0) {
                    if(usingCurrentCache || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA.TO_PATH);
                        currentCache.setAvailable(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // The autoplay intent is sent as soon as the file is marked available. A
                        // PendingIntent cancelled in the meantime throws CanceledException, which
                        // is dropped so the bookkeeping below still runs.
                        if(intent.getBooleanExtra(EXTRA.AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA.AUTOPLAY_INTENT);
                            if(pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Pending state is read before the URI is removed from the set just below;
                        // read afterwards it would be false for every non-current file and the
                        // counter would stay raised. A report for the current file counts as
                        // pending whatever the set holds.
                        boolean wasPending = usingCurrentCache || isPending(fromUri);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                // The set is dropped to null once it is emptied. isPending and
                                // trackDownload both accept null, so null and empty mean the same
                                // thing.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if(wasPending) {
                            // Example: two downloads started give a count of 2. The first
                            // DOWNLOADED brings it to 1 and the notification stays; the second
                            // brings it to 0, which saves a changed map and removes the
                            // notification. The clamp to 0 keeps extra terminal reports from
                            // driving it negative.
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download stamped with another cache file is finished in that file: the
                    // report's extras, the file name, the URI as KEY and the path go to
                    // AudioCacheUpdater, whose SAVED broadcast reaches AudioCacheUpdaterReceiver.
                    // If the current map also held the URI, the block above has already removed it
                    // from pendingDownloads, so that later SAVED only re-broadcasts DOWNLOADED.
                    if(!usingCurrentCache) {
                        //
                        // call AudioCacheUpdater
                        //
                        String toPath = intent.getStringExtra(EXTRA.TO_PATH);
                        if(audioCacheFilename != null && audioCacheFilename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0)  {
                            Intent updaterIntent = new Intent("com.dravelia.nikeardila.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA.AUDIO_CACHE_FILENAME, audioCacheFilename);
                            updaterIntent.putExtra(EXTRA.KEY, fromUri);
                            updaterIntent.putExtra(EXTRA.PATH, toPath);
                            // startForegroundService obliges the started service to enter the
                            // foreground promptly on Android O and later; on older versions it
                            // acts as a plain startService.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if("com.dravelia.nikeardila.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA.FROM_URI);
                if(fromUri != null && fromUri.length() > 0 && (usingCurrentCache || currentCache.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra(EXTRA.PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA.TOTAL_BYTES, 0);
                    String toPath = intent.getStringExtra(EXTRA.TO_PATH);
                    // Only the last path segment is shown. Example: "/music/a/b.mp3" gives
                    // "b.mp3"; a path with only backslashes, "x\y.mp3", gives "y.mp3"; "song.mp3"
                    // has no separator and is shown whole. A null path gives empty text.
                    String fileName = "";
                    if(toPath != null) {
                        int slashPos = toPath.lastIndexOf('/');
                        if(slashPos < 0) {
                            slashPos = toPath.lastIndexOf('\\');
                        }
                        fileName = (slashPos >= 0) ? toPath.substring(slashPos + 1) : toPath;
                    }
                    // Progress updates only the notification and sends no broadcast. The builder
                    // is shared, so the text and progress set here stay in later builds until they
                    // are set again. Both byte counts are cast to int for setProgress.
                    Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if("com.dravelia.nikeardila.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA.FROM_URI);
                if(fromUri != null && fromUri.length() > 0 && (usingCurrentCache || currentCache.contains(fromUri))) {
                    // A cancel sets the item's status and settles the counter but sends no
                    // AudioCache broadcast of its own.
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if(usingCurrentCache || isPending(fromUri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.dravelia.nikeardila.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA.FROM_URI);
                if(fromUri != null && fromUri.length() > 0 && (usingCurrentCache || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA.ERROR_MESSAGE);
                    // A non-empty error message from the downloader is passed on with the URI as
                    // the file extra. Without one, a generic error with an empty file extra is sent.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(fromUri, errorMessage);
                    }
                    else {
                        broadcastGenericError();
                    }
                    if(usingCurrentCache || isPending(fromUri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles the results of loads started by loadFile and of merge loads flagged
     * MERGE_AND_DELETE. A plain load is acted on only when it names currentFilename or
     * loadingFilename. A merge load folds another file's map into the current one and then removes
     * that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.dravelia.nikeardila.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra(EXTRA.FILENAME);
                if(audioCacheFilename != null && audioCacheFilename.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA.MERGE_AND_DELETE, false)) {
                        //
                        // merge the loaded cache into the current one and delete its file
                        //
                        if(audioCacheFilename.length() > 0 && !audioCacheFilename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(audioCacheFilename);
                            if (cache != null) {
                                cache.deleteCallback = deleteCallback;
                                cache.statusListener = internalStatusListener;
                                if (cache != currentCache && currentCache != null) {
                                    cache.merge(currentCache);
                                }
                                currentCache = cache;
                                // The map is registered under the current name before the merged
                                // name is removed below. The two names differ, so that removal
                                // cannot drop the map just registered.
                                registerCache(currentFilename, currentCache);
                                //
                                // delete the merged cache file and mark it as not found
                                //
                                File mergedFile = getFileStreamPath(audioCacheFilename);
                                String mergedFilePath = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onFinished(boolean deleted) {
                                            // nothing to do
                                        }
                                    });
                                    task.execute(mergedFilePath);
                                }
                                markNotFound(AudioCacheService.this, audioCacheFilename);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(audioCacheFilename);
                                }
                                // Counts as activity, so hasChanged turns true and the merged map
                                // is written by the next saveIfChanged.
                                lastActivityTime = System.currentTimeMillis();
                                broadcastLoaded(audioCacheFilename);
                            }
                        }
                    }
                    else if (audioCacheFilename.equals(currentFilename)) {
                        // loadingFilename is cleared only after switchCache. If the registry has
                        // no map for this name, switchCache calls loadFile, which sees the same
                        // name still loading and starts no second loader, so LOADED cannot start
                        // another load. With the flag true, merge is called on the loaded map with
                        // the one already in memory.
                        switchCache(audioCacheFilename, true);
                        if (audioCacheFilename.equals(pendingLoad)) {
                            pendingLoad = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(audioCacheFilename);
                        loadingFilename = "";
                    }
                    else if (audioCacheFilename.equals(loadingFilename)) {
                        // Another file's map is registered by the loader, ready for a switch.
                        broadcastLoaded(audioCacheFilename);
                        loadingFilename = "";
                    }
                }
            }
            else if("com.dravelia.nikeardila.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra(EXTRA.FILENAME);
                if(audioCacheFilename != null && audioCacheFilename.equals(loadingFilename)) {
                    broadcastCancelled(audioCacheFilename);
                    loadingFilename = "";
                }
            }
            else if("com.dravelia.nikeardila.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String audioCacheFilename = intent.getStringExtra(EXTRA.FILENAME);
                // For a merge load a missing file only gets its not-found flag; the current map is
                // untouched and nothing is broadcast. A plain load reports a generic error, and
                // only for the file being loaded.
                if (intent.getBooleanExtra(EXTRA.MERGE_AND_DELETE, false)) {
                    //
                    // nothing to merge, just mark as not found
                    //
                    markNotFound(AudioCacheService.this, audioCacheFilename);
                }
                else {
                    if (audioCacheFilename != null && audioCacheFilename.equals(loadingFilename)) {
                        broadcastGenericError();
                        loadingFilename = "";
                    }
                }
            }
            else if("com.dravelia.nikeardila.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String audioCacheFilename = intent.getStringExtra(EXTRA.FILENAME);
                if (intent.getBooleanExtra(EXTRA.MERGE_AND_DELETE, false)) {
                    //
                    // merge failed; the file is not marked as not found
                    //
                }
                else {
                    if (audioCacheFilename != null && audioCacheFilename.equals(loadingFilename)) {
                        broadcastGenericError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads that FileDownloaderReceiver handed to AudioCacheUpdater for a cache file
     * other than the current one. SAVED always re-broadcasts DOWNLOADED with KEY as the URI and
     * PATH as the path, and settles the counter only for a key that is still pending. CANCELLED
     * and ERROR send nothing and act only on pending keys.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.dravelia.nikeardila.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA.KEY);
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA.PATH);
                    if(intent.getBooleanExtra(EXTRA.AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA.AUTOPLAY_INTENT);
                        if(pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if(isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if("com.dravelia.nikeardila.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA.KEY);
                if(key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if("com.dravelia.nikeardila.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA.KEY);
                if(key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Static, so registered maps outlive a service instance and can be found by filename from the
     * rest of the process. It is created on first registration as a ConcurrentHashMap, which
     * allows concurrent access but rejects null keys and values; registerCache filters both out.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Stores the map under the filename, or removes the entry when the map is null; a null or
     * empty filename is ignored. Example: registerCache("a", m) then registerCache("a", null)
     * leaves no entry for "a", and getCache("a") then returns null.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        boolean ok = true;
        if(filename == null || filename.length() <= 0) {
            ok = false;
        }
        if(ok && cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
            if(cacheRegistry == null) {
                ok = false;
            }
        }
        if(ok) {
            if(cache != null) {
                cacheRegistry.put(filename, cache);
            }
            else {
                cacheRegistry.remove(filename);
            }
        }
    }
    /**
     * Returns null for a null or empty name, before any registration, or for an unknown name.
     * switchCache takes null to mean that the map must be read from file.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if(filename != null && filename.length() > 0) {
            if(cacheRegistry != null) {
                result = cacheRegistry.get(filename);
            }
        }
        return result;
    }
    /**
     * Reads the flag markNotFound writes, under "notfound_" plus the filename in the private
     * "AudioCacheService" preferences. It gives false when the flag was never set or the name is
     * empty, and the name must not be null.
     */
    static boolean isNotFound(Context context, String audioCacheFilename) {
        boolean result = false;
        if(audioCacheFilename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + audioCacheFilename, false);
            }
        }
        return result;
    }
    /**
     * Example: "old.cache" sets key "notfound_old.cache" to true. apply() writes to disk in the
     * background, but reads in this process see the new value at once. Null or empty names are
     * skipped.
     */
    private static void markNotFound(Context context, String audioCacheFilename) {
        if(audioCacheFilename != null && audioCacheFilename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + audioCacheFilename, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Actions this service sends through the local broadcast manager. The receivers here listen
     * only to other services' actions and never to these.
     */
    public final static String BROADCAST_SAVED = "com.dravelia.nikeardila.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_DELETED = "com.dravelia.nikeardila.AudioCache.broadcast.DELETED";
    public final static String BROADCAST_DOWNLOADING = "com.dravelia.nikeardila.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_DOWNLOADED = "com.dravelia.nikeardila.AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_ALREADY_IN_CACHE = "com.dravelia.nikeardila.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String BROADCAST_STATUS_CHANGE = "com.dravelia.nikeardila.AudioCache.broadcast.STATUS_CHANGE";
    public final static String BROADCAST_ERROR = "com.dravelia.nikeardila.AudioCache.broadcast.ERROR";
    public final static String BROADCAST_LOADED = "com.dravelia.nikeardila.AudioCache.broadcast.LOADED";
    public final static String BROADCAST_CANCELLED = "com.dravelia.nikeardila.AudioCache.broadcast.CANCELLED";
    /**
     * Extra keys sent with those broadcasts. The ones shared with EXTRA hold the same strings as
     * the matching EXTRA entries, so either constant reads the same value.
     */
    public final static String EXTRA_STATUS = "com.dravelia.nikeardila.extra.STATUS";
    public final static String EXTRA_FILE = "com.dravelia.nikeardila.extra.FILE";
    public final static String EXTRA_FROM_URI = "com.dravelia.nikeardila.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "com.dravelia.nikeardila.extra.TO_PATH";
    public final static String EXTRA_ERROR_MESSAGE = "com.dravelia.nikeardila.extra.ERROR_MESSAGE";
	public final static String EXTRA_FILENAME = "com.dravelia.nikeardila.extra.FILENAME";
	
	/**
	 * Intents started with these actions are dispatched in onStartCommand; an intent with any
	 * other action does nothing there.
	 */
	public final static String ACTION = "com.dravelia.nikeardila.AudioCache.action";
    public final static String ACTION_DOWNLOAD = ACTION + ".DOWNLOAD";
    public final static String ACTION_DELETE = ACTION + ".DELETE";
    public final static String ACTION_SET_ITEM = ACTION + ".SET_ITEM";
    public final static String ACTION_LOAD_CACHE = ACTION + ".LOAD_CACHE";
    public final static String ACTION_SAVE_CACHE = ACTION + ".SAVE_CACHE";
    public final static String ACTION_START = ACTION + ".START";
    /**
     * Download requests that raised the foreground count and have not yet been settled; it is
     * never left below 0. Every stopForeground call and the save at the end of a batch are gated
     * on it reaching 0.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds. A save is owed while lastActivityTime is later than lastSaveTime;
     * both start at 0, so a new instance owes none.
     */
    private long lastActivityTime, lastSaveTime;
    /**
     * Names of the save and the load in flight, or empty. They stop a second request for the same
     * file, and result broadcasts are matched against them. onCreate sets both to empty.
     */
    private String savingFilename, loadingFilename;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs of downloads that were started or seen starting and have not ended, or null when there
     * are none.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name the current map is saved under, stamped on every download request and compared with
     * incoming reports. While it is empty, saveIfChanged does nothing.
     */
    String currentFilename="";
    /**
     * A file to load once the running save ends. It is cleared when that load starts or when that
     * file's LOADED arrives.
     */
    private String pendingLoad = "";

	/*package*/ final void broadcastError(String fn) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, fn);
        localBroadcastManager.sendBroadcast(intent);
    }
	/*package*/ final void broadcastError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }
	/*package*/ final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }
	/*package*/ final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
	/*package*/ final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastSaved(String audioCacheFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, audioCacheFilename);
        localBroadcastManager.sendBroadcast(intent);
    }
	/*package*/ final void broadcastLoaded(String audioCacheFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, audioCacheFilename);
        localBroadcastManager.sendBroadcast(intent);
    }
	/*package*/ final void broadcastCancelled(String audioCacheFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, audioCacheFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

	LocalBroadcastManager localBroadcastManager;
    /**
     * The map that every API method and receiver works on. It is created here with only the delete
     * callback; the status listener is declared further down and is attached in onCreate.
     * onDestroy sets it to null, which is why readers check for null.
     */
    AudioCacheMap currentCache = new AudioCacheMap(deleteCallback);

    private AudioCacheApi.StatusListener externalStatusListener;

	/*package*/ final void loadFile(String audioCacheFilename) {
		if(audioCacheFilename != null && audioCacheFilename.length() > 0) {
            if(!audioCacheFilename.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA.FILENAME, audioCacheFilename);
                loadingFilename = audioCacheFilename;
                startService(loaderIntent);
                if(audioCacheFilename.equals(pendingLoad)) {
                    pendingLoad = "";
                }
            }
		}
	}
	/*package*/ final void saveCacheFile(String audioCacheFilename) {
		startSave(audioCacheFilename, currentCache);
	}
    /**
     * The map is registered under the name before the saver starts, since the saver intent carries
     * only the name. A second save of the same file while one runs is dropped. Saving another file
     * replaces savingFilename, and the saver receiver then ignores the earlier save's result.
     */
    private void startSave(String audioCacheFilename, AudioCacheMap audioCache) {
		if(audioCacheFilename != null && audioCacheFilename.length() > 0) {
			if(audioCache != null) {
                if (!audioCacheFilename.equals(savingFilename)) {
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    registerCache(audioCacheFilename, audioCache);
                    saverIntent.putExtra(EXTRA.FILENAME, audioCacheFilename);
                    savingFilename = audioCacheFilename;
                    ContextCompat.startForegroundService(this, saverIntent);
                }
			}
        }
	}
	/*package*/ final void switchCache(String audioCacheFilename, boolean autoSave) {
        AudioCacheMap audioCache = getCache(audioCacheFilename);
		if(audioCache == null) {
            currentCache = new AudioCacheMap(deleteCallback);
            currentCache.statusListener = internalStatusListener;
            registerCache(audioCacheFilename, currentCache);
            loadFile(audioCacheFilename);
		}
		else {
            audioCache.deleteCallback = deleteCallback;
            audioCache.statusListener = internalStatusListener;
            if(autoSave) {
                if (currentCache != null && audioCache != currentCache) {
                    audioCache.merge(currentCache);
                }
            }
            currentCache = audioCache;
		}
		currentFilename = audioCacheFilename;
	}
    /**
     * These readers consult only the current map. With no map, as after onDestroy, they return an
     * empty path, an empty item or false.
     */
    public final String getItemPath(String uri) {
        if(currentCache != null) {
		    return currentCache.getPath(uri);
		}
		return "";

	}
	public final CacheItem getItem(String uri) {
        if (currentCache != null) {
            return currentCache.get(uri);
        }
        return CacheItem.empty();

	}
	public final boolean isCached(String uri) {
        if(currentCache != null) {
            return currentCache.contains(uri);
        }
        return false;

	}
	public final boolean isAvailable(String uri) {
        if(currentCache != null) {
            return currentCache.isAvailable(uri);
        }
        return false;

	}
	/**
	 * Returns false with no map, an empty URI, no connection, or an item not marked available;
	 * otherwise true, whether or not a file is removed. An existing file is deleted in the
	 * background, a missing file resets the item to unavailable and READY, and an empty path
	 * changes nothing.
	 */
	public final boolean deleteItem(String uri) {
		if(currentCache != null && uri != null && uri.length() > 0) {
            if(ConnectionChecker.isConnected()) {
                if(currentCache.isAvailable(uri)) {
                    String path = currentCache.getPath(uri);
                    if(path != null && path.length() > 0) {
                        File f = new File(path);
                        if(f.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onFinished(boolean deleted) {
                                    // Runs when the background delete ends. Only then does the
                                    // item lose its available flag, so until then it still reads
                                    // as available.
                                    if(deleted) {
                                        currentCache.setAvailable(uri, false);
                                        currentCache.setStatus(uri, CacheItem.Status.READY);
                                        broadcastDeleted(uri, path);
                                    }
                                    else {
                                        broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                            return true;
                        }
                        else {
                            currentCache.setAvailable(uri, false);
                            currentCache.setStatus(uri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
		return false;

	}
    @Override
    public final boolean requestDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }
	/*package*/ final static class EXTRA {
	    private EXTRA() {}
	    public final static String PROGRESS_BYTES = "com.dravelia.nikeardila.extra.PROGRESS_BYTES";
	    public final static String TOTAL_BYTES = "com.dravelia.nikeardila.extra.TOTAL_BYTES";
        public final static String FILENAME = "com.dravelia.nikeardila.extra.FILENAME";
        public final static String KEY = "com.dravelia.nikeardila.extra.KEY";
        public final static String MERGE_AND_DELETE = "com.dravelia.nikeardila.extra.MERGE_AND_DELETE";
        public final static String PATH = "com.dravelia.nikeardila.extra.PATH";
        public final static String ONLY_IF_CHANGED = "com.dravelia.nikeardila.extra.ONLY_IF_CHANGED";
		public final static String STATUS = "com.dravelia.nikeardila.extra.STATUS";
		public final static String FILE = "com.dravelia.nikeardila.extra.FILE";
		public final static String FROM_URI = "com.dravelia.nikeardila.extra.FROM_URI";
		public final static String TO_PATH = "com.dravelia.nikeardila.extra.TO_PATH";
		public final static String ERROR_MESSAGE = "com.dravelia.nikeardila.extra.ERROR_MESSAGE";
		public final static String AUDIO_CACHE_FILENAME = "com.dravelia.nikeardila.extra.AUDIO_CACHE_FILENAME";
		public final static String AUTOPLAY = "com.dravelia.nikeardila.extra.AUTOPLAY";
		public final static String AUTOPLAY_INTENT = "com.dravelia.nikeardila.extra.AUTOPLAY_INTENT";
		public final static String OVERWRITE = "com.dravelia.nikeardila.extra.OVERWRITE";
		public final static String ACCEPT_HEADER = "com.dravelia.nikeardila.extra.ACCEPT_HEADER";
		public final static String TIMESTAMP = "com.dravelia.nikeardila.extra.TIMESTAMP";
		public final static String UNACCEPTABLE_MIME_TYPES = "com.dravelia.nikeardila.extra.UNACCEPTABLE_MIME_TYPES";
    }
	/**
	 * Works while pendingDownloads is still null and gives false for a null URI.
	 */
	final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }
    /**
     * Creates the set on first use. Adding a URI already present changes nothing, so the
     * DOWNLOADING report that follows download() adds nothing new.
     */
    private void trackDownload(String fromUri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }
    /**
     * Built once and reused for the start notification and every progress update, on the
     * "audio_cache" channel that onCreate creates on Android O and later. Ongoing and alert-once,
     * so the user cannot swipe it away and progress updates make no sound.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
			    .setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
					;
        }
        return notificationBuilder;
    }
	/**
	 * Returns true when the file is already present, when a downloader was started, or when the
	 * URI is already pending, which starts nothing and leaves the counter alone. Returns false
	 * with no map, an empty URI or no connection. Those paths, like the already-cached one, give
	 * the counter back through releaseForeground.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
	    if(isPending(fromUri)) {
	        return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The counter is raised and the service is put in the foreground before any other check.
        // A request that starts no downloader lowers it again before it returns.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if(currentCache != null && fromUri != null && fromUri.length() > 0) {
            // Skipped when overwrite is set or when the stored path points to no file; both fall
            // through to a fresh download. Otherwise the item becomes READY and ALREADY_IN_CACHE
            // carries the existing path.
            if (!overwrite && currentCache.isAvailable(fromUri)) {
				String path = currentCache.getPath(fromUri);
			    File f = new File(path);
			    if(f.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    localBroadcastManager.sendBroadcast(intent);
                    releaseForeground();
                    return true;
                }
            }
			// Each download gets a new file name from createFileName, stored as the item's path
			// before the downloader starts, so TO_PATH is read back from the map. The directory is
			// created first; mkdirs simply returns false when it already exists.
			if(ConnectionChecker.isConnected()) {
				currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
				(new File(currentCache.getDirectory())).mkdirs();
				String outputFile = currentCache.createFileName(fromUri);
				currentCache.setPath(fromUri, outputFile);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA.FROM_URI, fromUri);
				intent.putExtra(EXTRA.TO_PATH, currentCache.getPath(fromUri));
				intent.putExtra(EXTRA.ACCEPT_HEADER, "audio/*");
				intent.putExtra(EXTRA.AUTOPLAY, autoplay);
				// The current file name at request time. FileDownloaderReceiver compares it with
				// currentFilename to tell whether the map has been switched since.
				intent.putExtra(EXTRA.AUDIO_CACHE_FILENAME, currentFilename);
				intent.putExtra(EXTRA.TIMESTAMP, System.currentTimeMillis());
				if(autoplayIntent != null) {
					intent.putExtra(EXTRA.AUTOPLAY_INTENT, autoplayIntent);
				}
				// The overwrite argument only decides the already-cached check above; the
				// downloader is always told not to overwrite.
				intent.putExtra(EXTRA.OVERWRITE, false);
				// prohibit text/html files
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra(EXTRA.UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                startService(intent);
                // Tracked right after the start, so isPending turns away later requests for this
                // URI until a terminal report removes it. The counter raised above stays raised
                // until then.
                trackDownload(fromUri);
                return true;
			}
        }
        releaseForeground();
        return false;
	}
    /**
     * Lowers the counter that download() raised for a request that started no downloader. The
     * last one saves the map and leaves the foreground.
     */
    private void releaseForeground() {
        activeDownloads--;
        if(activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }
    /**
     * Each call counts as activity: it moves lastActivityTime, so hasChanged becomes true. The
     * change then goes out as STATUS_CHANGE, with the status name and the URI in EXTRA_FILE, and
     * to the external listener when one is set.
     */
    private AudioCacheApi.StatusListener internalStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, uri);
            localBroadcastManager.sendBroadcast(intent);
			if(externalStatusListener != null) {
                externalStatusListener.onStatusChanged(uri, status);
            }
        }
    };

    @SuppressWarnings("SameParameterValue")
    private void saveIfChanged() {
        if(hasChanged()) {
            startSave(currentFilename, currentCache);
        }
    }
    private boolean hasChanged() {
        return lastActivityTime > lastSaveTime;
    }

    public final void setItemProgress(String uri, int value) {
        if(currentCache != null) {
            currentCache.setProgress(uri, value);
        }
    }
    public final void setItemStatus(String uri, CacheItem.Status value) {
        if(currentCache != null) {
            currentCache.setStatus(uri, value);
        }
    }
    public final void setItemFlag(String uri, boolean on) {
        if(currentCache != null) {
            currentCache.setAvailable(uri, on);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance. Returning true from onUnbind
        // asks the system to call onRebind instead of onBind when clients bind again after all
        // have unbound.
        return new ServiceBinder<AudioCacheService>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    public AudioCacheService() {
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // ConnectionChecker is set up before any download or delete checks the connection.
        ConnectionChecker.init(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. The id matches the builder's
        // "audio_cache"; the channel has low importance, no badge, light or vibration, and is
        // hidden from the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map made during field initialization is kept. A null or the shared EMPTY map is
        // replaced, so item changes do not go into EMPTY.
        if(currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(deleteCallback);
        }
        currentCache.statusListener = internalStatusListener;
        // Each receiver is created and registered once per instance and unregistered in onDestroy.
        // Setting savingFilename and loadingFilename to empty marks no save or load in flight.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravelia.nikeardila.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dravelia.nikeardila.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dravelia.nikeardila.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dravelia.nikeardila.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dravelia.nikeardila.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravelia.nikeardila.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dravelia.nikeardila.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dravelia.nikeardila.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravelia.nikeardila.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dravelia.nikeardila.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dravelia.nikeardila.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dravelia.nikeardila.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravelia.nikeardila.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dravelia.nikeardila.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dravelia.nikeardila.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results of work still running are no longer seen.
        // The save is started before currentCache is set to null, because startSave needs a
        // non-null map to register; the saver's result then reaches no receiver here.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if(currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if(action.equals(ACTION_START)) {
			// nothing to do, the service is running
		}
		else if(action.equals(ACTION_SAVE_CACHE)) {
			String audioCacheFilename = intent.getStringExtra(AudioCacheService.EXTRA.FILENAME);
			if(audioCacheFilename == null || audioCacheFilename.length() == 0) {
				audioCacheFilename = currentFilename;
			}
			if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
			    boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.EXTRA.ONLY_IF_CHANGED, false);
                if(!onlyIfChanged || hasChanged()) {
                    saveCacheFile(audioCacheFilename);
                }
            }
		}
		else if(action.equals(ACTION_LOAD_CACHE)) {
			String audioCacheFilename = intent.getStringExtra(AudioCacheService.EXTRA.FILENAME);
			if(audioCacheFilename == null || audioCacheFilename.length() == 0) {
				audioCacheFilename = currentFilename;
			}
			if(audioCacheFilename != null && audioCacheFilename.length() > 0) {
				loadFile(audioCacheFilename);
			}
		}
		else if(action.equals(ACTION_SET_ITEM)) {
			// not handled
		}
		else if(action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(AudioCacheService.EXTRA.FROM_URI);
			// Same path as requestDownload, with overwrite, autoplay and the autoplay intent taken
			// from the start intent; the result is discarded.
			download(fromUri, intent.getBooleanExtra(EXTRA.OVERWRITE, false), intent.getBooleanExtra(EXTRA.AUTOPLAY, false), (PendingIntent)intent.getParcelableExtra(EXTRA.AUTOPLAY_INTENT));
		}
		else if(action.equals(ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(AudioCacheService.EXTRA.FROM_URI);
			deleteItem(fromUri);
		}
        return START_NOT_STICKY;
    }
}
