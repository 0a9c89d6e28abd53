/*
 * Runs one File.delete on the AsyncTask background thread and hands the result to the callback in
 * onPostExecute.
 */
package com.qualalio.nissasabyanmp3offline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the main thread and reports whether it was deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface DeleteCallback {
    void onResult(boolean deleted);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    // Only the first path is used. delete() returns false for a missing file, so the callback then
    // gets false.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    callback.onResult(deleted);
  }
}
