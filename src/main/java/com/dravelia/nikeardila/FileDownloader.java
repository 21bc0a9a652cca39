package com.dravelia.nikeardila;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one remote file per request into the cache, as an IntentService: requests run one at
 * a time in onHandleIntent on its worker thread (under the app's start in tests, the test host
 * calls onHandleIntent). A request carries FROM_URI and TO_PATH plus optional ACCEPT_HEADER,
 * UNACCEPTABLE_MIME_TYPES and TIMESTAMP. The file is written to TO_PATH + ".part" and renamed to
 * TO_PATH once complete. Each step is broadcast locally (DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED, ERROR) with all extras of the request copied in.
 * <p>
 * The CANCEL action is handled in onStartCommand on the main thread, since onHandleIntent only
 * sees it after the running download: it cancels every download of its FROM_URI that was
 * requested no later than its TIMESTAMP, the running one at its next read and queued ones when
 * they come up.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.dravelia.nikeardila.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.dravelia.nikeardila.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.dravelia.nikeardila.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.dravelia.nikeardila.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.dravelia.nikeardila.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.dravelia.nikeardila.FileDownloader.broadcast.ERROR";

    /** Least time between two PROGRESS broadcasts. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** Per URI, the time of the latest cancel request. */
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();
    /** Set by onDestroy, so a running download stops when the service is stopped. */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Records a CANCEL at once; every intent is still passed on to the queue, where
     * onHandleIntent ignores CANCEL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA.FROM_URI);
            if (fromUri != null) {
                long time = intent.getLongExtra(AudioCacheService.EXTRA.TIMESTAMP, System.currentTimeMillis());
                Long earlier = cancelRequests.get(fromUri);
                cancelRequests.put(fromUri, (earlier != null) ? Math.max(earlier, time) : time);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA.FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA.TO_PATH);
        long requestTime = intent.getLongExtra(AudioCacheService.EXTRA.TIMESTAMP, System.currentTimeMillis());
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(intent, getString(R.string.download_error, fromUri));
            return;
        }
        if (isCancelled(fromUri, requestTime)) {
            cancelRequests.remove(fromUri);
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent);
        download(intent, fromUri, toPath, requestTime);
    }

    /**
     * Fetches fromUri into toPath and broadcasts the outcome. A response other than 2xx, or one
     * whose media type is in UNACCEPTABLE_MIME_TYPES (for example text/html, an error page where
     * audio was expected), is an error; so is a body shorter than its Content-Length. The
     * temporary file is removed on any outcome but success.
     */
    private void download(Intent intent, String fromUri, String toPath, long requestTime) {
        File target = new File(toPath);
        File temp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        String error = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(AudioCacheService.EXTRA.ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String mediaType = mediaType(connection.getContentType());
            if (code < 200 || code > 299) {
                error = getString(R.string.download_error_http, fromUri, code);
            }
            else if (isRefused(mediaType, intent.getStringArrayListExtra(AudioCacheService.EXTRA.UNACCEPTABLE_MIME_TYPES))) {
                error = getString(R.string.download_error_refused, fromUri, mediaType);
            }
            else {
                long total = contentLength(connection);
                File dir = target.getAbsoluteFile().getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                long done = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[16384];
                    long lastReport = SystemClock.elapsedRealtime();
                    broadcastProgress(intent, 0, total);
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (isCancelled(fromUri, requestTime)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        long now = SystemClock.elapsedRealtime();
                        if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                            lastReport = now;
                            broadcastProgress(intent, done, total);
                        }
                    }
                }
                finally {
                    out.close();
                    in.close();
                }
                if (!cancelled) {
                    if (total >= 0 && done != total) {
                        error = getString(R.string.download_error, fromUri);
                    }
                    else {
                        broadcastProgress(intent, done, total);
                        if (target.exists()) {
                            target.delete();
                        }
                        if (!temp.renameTo(target)) {
                            error = getString(R.string.download_error, fromUri);
                        }
                    }
                }
            }
        }
        catch (IOException | RuntimeException e) {
            error = getString(R.string.download_error, fromUri);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (temp.exists()) {
                temp.delete();
            }
        }
        if (cancelled) {
            // The cancel has been used up, so a later request for the URI runs.
            cancelRequests.remove(fromUri);
            broadcast(BROADCAST_CANCELLED, intent);
        }
        else if (error != null) {
            broadcastError(intent, error);
        }
        else {
            broadcast(BROADCAST_DOWNLOADED, intent);
        }
    }

    /**
     * True when the service is stopping, or a cancel for the URI came at or after the request's
     * time. A cancel older than the request no longer applies and is dropped.
     */
    private boolean isCancelled(String fromUri, long requestTime) {
        if (destroyed) {
            return true;
        }
        Long cancelTime = cancelRequests.get(fromUri);
        if (cancelTime == null) {
            return false;
        }
        if (cancelTime < requestTime) {
            cancelRequests.remove(fromUri, cancelTime);
            return false;
        }
        return true;
    }

    /**
     * "Audio/MPEG; charset=x" gives "audio/mpeg"; null stays null.
     */
    private static String mediaType(String contentType) {
        if (contentType == null) {
            return null;
        }
        int semicolon = contentType.indexOf(';');
        String type = (semicolon >= 0) ? contentType.substring(0, semicolon) : contentType;
        return type.trim().toLowerCase(Locale.US);
    }

    /**
     * True when the media type equals an entry, ignoring case, or matches an entry of the form
     * "text/*". A response without a type is accepted.
     */
    private static boolean isRefused(String mediaType, List<String> refused) {
        if (mediaType == null || refused == null) {
            return false;
        }
        for (String entry : refused) {
            if (entry == null) {
                continue;
            }
            String type = entry.trim().toLowerCase(Locale.US);
            if (type.equals(mediaType) || (type.endsWith("/*") && mediaType.startsWith(type.substring(0, type.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Content-Length header as a long (getContentLength is an int), or -1 when absent or
     * invalid.
     */
    private static long contentLength(HttpURLConnection connection) {
        String value = connection.getHeaderField("Content-Length");
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            }
            catch (NumberFormatException ignored) {
            }
        }
        return -1;
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = echo(BROADCAST_PROGRESS, request);
        intent.putExtra(AudioCacheService.EXTRA.PROGRESS_BYTES, progressBytes);
        intent.putExtra(AudioCacheService.EXTRA.TOTAL_BYTES, totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = echo(BROADCAST_ERROR, request);
        intent.putExtra(AudioCacheService.EXTRA.ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(echo(action, request));
    }

    /**
     * A broadcast intent for the action that carries every extra of the request.
     */
    private static Intent echo(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = request.getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }
}
