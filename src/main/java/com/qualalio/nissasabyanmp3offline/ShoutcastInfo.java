/*
 * Holds one parsed SHUFFLE-free status line: six public counters and a song title that is never
 * null because the constructor turns null into an empty string. empty() always returns the same
 * instance, so an identity check tells "no info" apart from a real result.
 */
package com.qualalio.nissasabyanmp3offline;

/** The fields of a SHOUTcast server's /7.html status line. */
public class ShoutcastInfo {
  private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

  public int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
  private final String songTitle;

  /** Arguments in the order of /7.html: current,status,peak,max,unique,bitrate,songtitle. */
  public ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
      int uniqueListeners, int bitrate, String songTitle) {
    this.currentListeners = currentListeners;
    this.status = status;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.songTitle = songTitle != null ? songTitle : "";
  }

  /** The shared "no info" instance; callers compare it with ==. */
  public static ShoutcastInfo empty() {
    return EMPTY;
  }

  public String getSongTitle() {
    return songTitle;
  }
}
