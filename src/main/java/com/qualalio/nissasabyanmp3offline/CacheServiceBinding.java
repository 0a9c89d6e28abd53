/*
 * The read and write operations on cache entries, keyed by remote uri, so callers can act on a map
 * or on a service that forwards to one. Also declares the listener that hears of state changes.
 */
package com.qualalio.nissasabyanmp3offline;

/** The cache map's operations, which AudioCacheService passes on to its current map. */
public interface CacheServiceBinding {

  interface StatusListener {
    /**
     * Gets the url and its new state after the entry already holds it.
     */
    void setStatus(String url, CacheItem.CacheState status);
  }

  /**
   * True for any url with an entry, complete or not.
   */
  boolean containsItem(String url);

  /** True if the url has an entry whose file is complete. */
  boolean isCached(String url);

  /** The entry, or CacheItem.empty() if the url has none. */
  CacheItem getCacheItem(String url);

  void setComplete(String url, boolean complete);

  void setProgress(String url, int progress);

  /**
   * Stores progress and state in one call, notifying the listener as setStatus does.
   */
  void setItemState(String url, int progress, CacheItem.CacheState state);

  void setFilePath(String url, String filePath);

  void setStatus(String url, CacheItem.CacheState status);

  /** The folder the cached files go in. */
  String getCacheDirectory();

  /** The entry's file path, or "" if the url has no entry. */
  String getFilePath(String url);

  /** The url whose entry has this file path, or "". */
  String getUri(String filePath);

  /** A path in the cache folder for the url's file; it does not record it. */
  String createFilePath(String url);

  /** The entry's state, or NONE if the url has no entry. */
  CacheItem.CacheState getStatus(String url);

  /** Called on every setStatus and setItemState; null removes it. */
  void setStatusListener(StatusListener listener);
}
