package com.dravelia.nikeardila;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset in the background. The task is executed with the asset's
 * descriptor, which it always closes. The callback gets the tags on the main thread, or null when
 * the file cannot be read; it is not called when the task was cancelled.
 */
public class AssetMetadataTask extends MetadataLoadTask<AssetFileDescriptor, FileMetadata> {

    /**
     * Receives the result of a file metadata task.
     */
    public interface MetadataCallback {
        /**
         * Called with the tags read, or null when they could not be read.
         */
        void processMetadata(FileMetadata metadata);
    }

    private final MetadataCallback callback;

    public AssetMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected FileMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params.length > 0 ? params[0] : null;
        if (afd == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            return FileMetadata.read(retriever);
        } catch (RuntimeException ex) {
            return null;
        } finally {
            releaseQuietly(retriever);
            try {
                afd.close();
            } catch (IOException ex) {
                // Nothing left to do with a descriptor that fails to close.
            }
        }
    }

    @Override
    protected void onPostExecute(FileMetadata result) {
        callback.processMetadata(result);
    }

    /**
     * Frees the retriever's native resources, ignoring failures.
     */
    static void releaseQuietly(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ex) {
            // The retriever is discarded either way.
        }
    }
}
