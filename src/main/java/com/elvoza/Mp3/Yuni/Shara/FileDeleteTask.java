/*
 * Runs File.delete over the given paths on a worker thread and hands one combined flag to an
 * optional listener on the main thread.
 */
package com.elvoza.Mp3.Yuni.Shara;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the listener on the main thread whether all of them
 * were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for(String path : paths) {
            // The non-short-circuit &= still calls delete for every path after a failure; the
            // result is true only if all succeed, and true when no paths are given.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if(listener != null) listener.onResult(deleted);
    }
}
