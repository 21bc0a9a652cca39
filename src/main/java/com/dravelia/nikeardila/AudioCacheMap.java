package com.dravelia.nikeardila;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The download cache's items, keyed by the remote URI. Every method locks the map, so the cache
 * service, the activity's background task and the cache IntentServices can share one instance.
 * Status changes are reported to statusListener outside the lock.
 */
public class AudioCacheMap {

    /**
     * Told the outcome of a file delete the map started, which happens when an item's path is
     * replaced while the old file still exists.
     */
    public interface DeleteCallback {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /** A shared empty map that stands for "no cache"; it is never used as a working map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** First int of a saved cache file ("ACM1"). */
    private static final int FILE_MAGIC = 0x41434D31;
    /** Appended to a download's path for the file it is written to until complete. */
    static final String TEMP_SUFFIX = ".part";

    volatile DeleteCallback deleteCallback;
    volatile AudioCacheApi.StatusListener statusListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * Returns a copy of the item, or an empty item when the URI is not in the map.
     */
    public synchronized CacheItem get(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Sets the status, adding the item if needed. The status listener is told only when the status
     * actually changes.
     */
    public void setStatus(String uri, CacheItem.Status status) {
        if (uri == null || status == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /**
     * True when the item's file has been downloaded and is flagged available.
     */
    public synchronized boolean isAvailable(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return item != null && item.downloaded;
    }

    public synchronized void setAvailable(String uri, boolean available) {
        if (uri != null) {
            obtain(uri).downloaded = available;
        }
    }

    /**
     * Returns the item's local path, or "" when the URI is not in the map.
     */
    public synchronized String getPath(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return (item != null && item.localFilename != null) ? item.localFilename : "";
    }

    /**
     * Sets the item's local path, adding the item if needed. A different file still present at
     * the old path would be left behind unused, so it is deleted in the background and the result
     * goes to deleteCallback.
     */
    public void setPath(final String uri, String path) {
        if (uri == null) {
            return;
        }
        final String oldPath;
        synchronized (this) {
            CacheItem item = obtain(uri);
            oldPath = item.localFilename;
            item.localFilename = (path != null) ? path : "";
        }
        if (oldPath != null && oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onFinished(boolean deleted) {
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDeleteResult(uri, oldPath, deleted);
                    }
                }
            }).execute(oldPath);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        if (uri != null) {
            obtain(uri).progress = progress;
        }
    }

    /**
     * Adds copies of the items of other whose URIs are not in this map; items already here are
     * kept as they are.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> others = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : others.entrySet()) {
                if (!items.containsKey(e.getKey())) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    /**
     * The folder downloads are stored in: the app's own music folder on the primary external
     * storage, which needs no storage permission. Callers check the storage state before use.
     */
    public String getDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dravelia.nikeardila/files/" + Environment.DIRECTORY_MUSIC);
        return dir.getAbsolutePath();
    }

    /**
     * Returns a path in getDirectory() that no file (nor a download's temporary file) and no item
     * of this map uses yet. The name comes from the URI's last path segment and keeps its
     * extension; "http://host/ep%201.mp3?x=1" gives "ep_201.mp3", then "ep_201_1.mp3" and so on.
     */
    public synchronized String createFileName(String uri) {
        String name = (uri != null) ? uri : "";
        int cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String ext = "";
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && name.substring(dot + 1).matches("[A-Za-z0-9]{1,8}")) {
            ext = name.substring(dot).toLowerCase(Locale.US);
            name = name.substring(0, dot);
        }
        name = name.replace('.', '_');
        if (name.length() > 48) {
            name = name.substring(0, 48);
        }
        if (name.length() == 0) {
            name = "audio";
        }
        String dir = getDirectory();
        String path = new File(dir, name + ext).getAbsolutePath();
        for (int i = 1; isTaken(path); i++) {
            path = new File(dir, name + "_" + i + ext).getAbsolutePath();
        }
        return path;
    }

    private boolean isTaken(String path) {
        if (new File(path).exists() || new File(path + TEMP_SUFFIX).exists()) {
            return true;
        }
        for (CacheItem item : items.values()) {
            if (path.equals(item.localFilename)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes every item to file through a temporary file in the same folder that then replaces
     * it, so a reader never sees half a file and two concurrent saves cannot mix. A DOWNLOADING
     * item is stored as QUEUED: no download outlives the process, so after a reload it is asked
     * for again.
     */
    void save(File file) throws IOException {
        File temp = File.createTempFile(file.getName() + "-save", ".tmp", file.getAbsoluteFile().getParentFile());
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                synchronized (this) {
                    out.writeInt(FILE_MAGIC);
                    out.writeInt(items.size());
                    for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                        CacheItem item = e.getValue();
                        CacheItem.Status status = (item.status == CacheItem.Status.DOWNLOADING)
                                ? CacheItem.Status.QUEUED : item.status;
                        out.writeUTF(e.getKey());
                        out.writeBoolean(item.downloaded);
                        out.writeUTF(status.name());
                        out.writeUTF(item.localFilename != null ? item.localFilename : "");
                        out.writeInt(item.progress);
                    }
                }
            }
            finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("unable to replace " + file);
            }
        }
        finally {
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    /**
     * Reads a map written by save(), with no callback or listener set. An unknown status name
     * reads as NONE. Throws FileNotFoundException for a missing file and IOException for a file in
     * another format or one cut short.
     */
    static AudioCacheMap load(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (in.readInt() != FILE_MAGIC) {
                throw new IOException("not an audio cache file: " + file);
            }
            int count = in.readInt();
            if (count < 0) {
                throw new IOException("bad item count " + count + " in " + file);
            }
            AudioCacheMap map = new AudioCacheMap(null);
            for (int i = 0; i < count; i++) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.downloaded = in.readBoolean();
                String status = in.readUTF();
                for (CacheItem.Status s : CacheItem.Status.values()) {
                    if (s.name().equals(status)) {
                        item.status = s;
                    }
                }
                item.localFilename = in.readUTF();
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
            return map;
        }
        finally {
            in.close();
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            copy.put(e.getKey(), e.getValue().copy());
        }
        return copy;
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }
}
