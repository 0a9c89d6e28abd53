/*
 * Reads track metadata in the background from the asset slice described by the first descriptor,
 * then passes the TrackInfo to the listener; a failed read passes null.
 */
package com.qualalio.nissasabyanmp3offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the metadata of an asset; the descriptor is closed afterwards. */
public class AssetInfoLoader extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
  private final TrackInfoListener listener;

  public AssetInfoLoader(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
    AssetFileDescriptor fd = fds[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The offset and length limit the retriever to this asset, because an asset descriptor can
      // point into a larger packaged file.
      retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
      return readTrackInfo(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      // The retriever is released on every path, whether the read succeeded or threw.
      release(retriever);
      try {
        fd.close();
      } catch (IOException e) {
        // already closed
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    // A null info from a failed read reaches the listener unchanged.
    listener.onTrackInfo(info);
  }
}
