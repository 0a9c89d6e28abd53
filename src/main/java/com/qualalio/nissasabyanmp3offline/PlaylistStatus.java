/*
 * The stages a playlist goes through while it is loaded, expanded and saved, each with its
 * outcomes.
 */
package com.qualalio.nissasabyanmp3offline;

/** The playlist manager's status, kept by name in its shared preferences. */
public enum PlaylistStatus {
  UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
