package com.dravelia.nikeardila;

/**
 * How remote episodes are played; kept in PodcastPreferences.
 */
public enum StreamType {
    STREAM
}
