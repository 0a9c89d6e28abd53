/*
 * Lists the player kinds; streaming is the only one.
 */
package com.qualalio.nissasabyanmp3offline;

public enum PlayerType {
  STREAM
}
