/*
 * Handles one save per intent, in arrival order, on the IntentService worker thread. It turns the
 * parcelled map into JSON, replaces the private file with it, and broadcasts the outcome with the
 * file name, so a receiver can tell which save finished.
 */
package com.qualalio.nissasabyanmp3offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.OutputStream;

/**
 * Writes the map in AUDIO_CACHE to the app-private file FILENAME (format: AudioCacheMap.toJson)
 * and reports SAVED or ERROR with the FILENAME. Nothing cancels a save, so CANCELLED is never sent.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FILENAME");
    AudioCacheMap map =
        intent.getParcelableExtra("com.qualalio.nissasabyanmp3offline.extra.AUDIO_CACHE");
    Intent result;
    try {
      // UTF-8 matches the format AudioCacheMap.toJson documents. Any exception in this block,
      // including one from a null map, ends in the ERROR broadcast.
      byte[] data = map.toJson().getBytes("UTF-8");
      // MODE_PRIVATE without MODE_APPEND truncates, so the old file is replaced, not added to.
      OutputStream out = openFileOutput(filename, MODE_PRIVATE);
      try {
        out.write(data);
      } finally {
        out.close();
      }
      result = new Intent("com.qualalio.nissasabyanmp3offline.AudioCacheSaver.broadcast.SAVED");
    } catch (Exception e) {
      result = new Intent("com.qualalio.nissasabyanmp3offline.AudioCacheSaver.broadcast.ERROR");
    }
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra("com.qualalio.nissasabyanmp3offline.extra.FILENAME", filename);
    sendBroadcast(result);
  }
}
