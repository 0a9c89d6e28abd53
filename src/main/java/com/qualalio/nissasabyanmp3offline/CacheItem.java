/*
 * Mutable record of one cached download. Getters hand out the live object, so a change through any
 * reference to it shows up in the map.
 */
package com.qualalio.nissasabyanmp3offline;

/**
 * The cache entry for one remote uri: whether its file is complete, its state, the resume
 * position and the path of its file.
 */
public class CacheItem {

  /** The names are sent in the STATUS_CHANGE broadcast and stored in the cache file. */
  public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED,
    STOPPED
  }

  private static final CacheItem EMPTY = new CacheItem();

  /** True once the file at filePath holds the whole download. */
  public boolean complete;
  /**
   * A new entry starts as NONE, incomplete, with progress 0 and an empty path.
   */
  public CacheState state = CacheState.NONE;
  /** The resume position, in ms. */
  public int progress;
  public String filePath = "";

  /** The one shared item returned for an unknown uri; it must not be changed. */
  public static CacheItem empty() {
    return EMPTY;
  }
}
