/*
 * An AsyncTask that reports a single flag to its Callback for a whole batch of File.delete calls.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread whether all of
 * them were deleted.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onComplete(boolean result);
    }

    private final Callback callback;

    DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The &= keeps the loop going after a failure, so every path is tried. One failed
            // delete makes the result false, and no paths at all gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}
