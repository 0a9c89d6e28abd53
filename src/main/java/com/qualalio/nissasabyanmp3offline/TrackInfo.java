/*
 * Plain holder for track metadata strings.
 */
package com.qualalio.nissasabyanmp3offline;

/** Metadata of a file or asset track; any field may be null. */
public class TrackInfo {
  public String title, artist, album, year, description;
}
