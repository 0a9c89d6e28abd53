/*
 * Answers two cache questions with constants, so callers always take the same branch: caching on,
 * automatic download off.
 */
package com.qualalio.nissasabyanmp3offline;

/** Fixed cache settings; there is no preferences screen for them. */
public final class CacheSettings {

  private CacheSettings() {
  }

  /** Downloads are kept in the cache. */
  public static boolean isCacheEnabled() {
    return true;
  }

  /** Queued items are not downloaded on their own. */
  public static boolean isAutoDownloadEnabled() {
    return false;
  }
}
