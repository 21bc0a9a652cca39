package com.dravelia.nikeardila;

/**
 * What the download cache offers to its clients: asking for a track to be downloaded, and being
 * told when a cached item changes status.
 */
public interface AudioCacheApi {

    /**
     * Asks for the remote file at fromUri to be downloaded into the cache. Returns true when the
     * download was queued, is already pending, or the file is already in the cache; false when
     * nothing was queued (for example while offline).
     */
    boolean requestDownload(String fromUri);

    /**
     * Told each time the status of a cached item changes.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
