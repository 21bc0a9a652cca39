package com.dravelia.nikeardila;

/**
 * The figures a SHOUTcast server reports for a live stream: listeners, stream status, bitrate and
 * the song now playing. One shared default instance (all zero, no song) stands for "nothing
 * known"; callers recognise it by identity.
 */
public class TrackMetadata {
    private static final TrackMetadata DEFAULT = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the source is connected and the stream is up. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    /**
     * The shared instance that means no metadata is known.
     */
    public static TrackMetadata getDefault() {
        return DEFAULT;
    }

    /**
     * The song now playing; empty, never null, when the server names none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
