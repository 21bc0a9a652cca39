package com.dravelia.nikeardila;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from an audio file: title, artist, album and year. A field is null when the file
 * does not carry that tag.
 */
public class FileMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the four tags from a retriever whose data source has already been set.
     */
    static FileMetadata read(MediaMetadataRetriever retriever) {
        FileMetadata metadata = new FileMetadata();
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }
}
