/*
 * Runs a single File.delete in an AsyncTask and hands the result back on the UI thread. Only the
 * first path given to execute is deleted, and the listener may be null.
 */
package com.solrivio.ayetkursimp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and reports the result to a {@link FileDeleteListener} on the UI thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    /** Told whether the file was deleted. */
    public interface FileDeleteListener
    {
        void onDeleteComplete(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(final FileDeleteListener listener) {

        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {

        // File.delete returns false rather than throwing when the file is missing or can't be
        // removed, so a missing file reports failure.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {

        if (listener != null)
        {
            listener.onDeleteComplete(success);
        }
    }
}
