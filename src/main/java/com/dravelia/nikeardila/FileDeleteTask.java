package com.dravelia.nikeardila;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files whose paths are passed to execute() on a background thread, then tells the
 * listener on the main thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Told once the delete has finished.
     */
    public interface DeleteResultListener {
        /** deleted is true when none of the files exists any more. */
        void onFinished(boolean deleted);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    /**
     * A file that does not exist counts as deleted; a null or empty path is skipped.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        if (paths != null) {
            for (String path : paths) {
                if (path == null || path.length() == 0) {
                    continue;
                }
                File file = new File(path);
                if (file.exists() && !file.delete()) {
                    ok = false;
                }
            }
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onFinished(deleted != null && deleted);
        }
    }
}
