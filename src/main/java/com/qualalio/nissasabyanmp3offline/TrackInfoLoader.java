/*
 * A base AsyncTask for the track info loaders, with two helpers: one copies four metadata keys
 * from a MediaMetadataRetriever into a TrackInfo, and the other releases a retriever while
 * swallowing any exception, so a cleanup call cannot throw over a result.
 */
package com.qualalio.nissasabyanmp3offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Base of the background loaders behind the track info dialog; callers only cancel them. */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

  /** Reads title, artist, album and year from a retriever whose data source is set. */
  static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
    TrackInfo info = new TrackInfo();
    // extractMetadata returns null for a missing key, and description is never set here, so any
    // field may stay null.
    info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    return info;
  }

  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    } catch (Exception e) {
      // nothing left to free
    }
  }
}
