/*
 * A one-shot AsyncTask that deletes a single file and passes File.delete's result to a callback.
 */
package com.lanmerix.Alexandremp3.Revva;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute, off the main thread, and hands the result to the
 * callback on the main thread.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {
  interface FileDeleteCallback {
    void onResult(boolean result);
  }

  private final FileDeleteCallback callback;

  FileDeleter(FileDeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    // Only the first path is used; the result is false if the file is missing or could not be
    // removed.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean result) {
    // Runs on the main thread; the callback must not be null.
    this.callback.onResult(result);
  }
}
