package com.dravelia.nikeardila;

import android.os.AsyncTask;

/**
 * Common base of the background tasks that fetch metadata for the track info dialog. The activity
 * keeps the running task in one field of this type so it can cancel it with cancel(true); a
 * cancelled task never calls its callback.
 *
 * @param <Params> what the task is executed with (a descriptor or a URL)
 * @param <Result> what the task hands to its callback
 */
abstract class MetadataLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
