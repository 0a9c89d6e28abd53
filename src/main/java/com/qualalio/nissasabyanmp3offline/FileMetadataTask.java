/*
 * Opens one file path or http(s) URL with a MediaMetadataRetriever in doInBackground, turns it
 * into TrackInfo with the base class's readTrackInfo, and passes the result, or null on failure,
 * to the listener in onPostExecute.
 */
package com.qualalio.nissasabyanmp3offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the metadata of a file path or an http(s) URL. */
public class FileMetadataTask extends TrackInfoLoader<String, TrackInfo> {
  private final TrackInfoListener listener;

  public FileMetadataTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(String... uris) {
    String uri = uris[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      if (uri.startsWith("http://") || uri.startsWith("https://")) {
        // The overload with a header map is used for network URLs. The empty map adds no request
        // headers.
        retriever.setDataSource(uri, new HashMap<String, String>());
      } else {
        retriever.setDataSource(uri);
      }
      return readTrackInfo(retriever);
    } catch (RuntimeException e) {
      // Any runtime failure gives null, so the listener must accept a null TrackInfo.
      return null;
    } finally {
      // Runs on every path, including the null return.
      release(retriever);
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    listener.onTrackInfo(info);
  }
}
