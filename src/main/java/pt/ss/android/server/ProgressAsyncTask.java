package pt.ss.android.server;

import android.os.AsyncTask;

/**
 * An AsyncTask whose progress can be published by helpers working for it (see
 * {@link pt.ss.android.zip.DownloadFile}).
 */
public abstract class ProgressAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Publishes progress to {@link #onProgressUpdate}, on the main thread.
     */
    public void updateProgress(Progress... values) {
        publishProgress(values);
    }
}
