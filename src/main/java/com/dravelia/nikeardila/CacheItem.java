package com.dravelia.nikeardila;

/**
 * One entry of the download cache: whether the file is available locally, the status shown for
 * the track, the local file's path and the playback progress kept for the track.
 */
public class CacheItem {

    /**
     * Status of a cached track. The download states (QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED,
     * ERROR) are set by the cache service; the playback states (PLAYING, STREAMING, PAUSED,
     * STOPPED) by the activity that mirrors the player.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True when the downloaded file is available at localFilename. */
    public boolean downloaded;
    public Status status = Status.NONE;
    /** Absolute path of the local file, or "" when none was assigned. */
    public String localFilename = "";
    /** Playback progress kept for the track. */
    public int progress;

    /**
     * Returns a new item with no file, status NONE and no progress.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Returns an independent copy, so a reader on another thread sees a fixed snapshot.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.status = status;
        item.localFilename = localFilename;
        item.progress = progress;
        return item;
    }
}
