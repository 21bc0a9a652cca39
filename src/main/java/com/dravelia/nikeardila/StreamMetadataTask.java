package com.dravelia.nikeardila;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file in the background. The task is executed with the file's
 * URL. The callback gets the tags on the main thread, or null when they cannot be read; it is not
 * called when the task was cancelled.
 */
public class StreamMetadataTask extends MetadataLoadTask<String, FileMetadata> {

    private final AssetMetadataTask.MetadataCallback callback;

    public StreamMetadataTask(AssetMetadataTask.MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected FileMetadata doInBackground(String... params) {
        String url = params.length > 0 ? params[0] : null;
        if (url == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return FileMetadata.read(retriever);
        } catch (RuntimeException ex) {
            return null;
        } finally {
            AssetMetadataTask.releaseQuietly(retriever);
        }
    }

    @Override
    protected void onPostExecute(FileMetadata result) {
        callback.processMetadata(result);
    }
}
