/*
 * Handles each load request on the IntentService worker thread, one intent at a time, so requests
 * are processed in order. Every request ends in a single broadcast, success or failure, that
 * carries the requested FILENAME back.
 */
package com.qualalio.nissasabyanmp3offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Reads the app-private file FILENAME (format: AudioCacheMap.toJson) into a map whose folder is
 * the app's cache folder + "/audio", and reports LOADED with the FILENAME and the map in
 * AUDIO_CACHE. A missing file gives LOADED with an empty map (the first start); an unreadable or
 * corrupt one gives ERROR with the FILENAME. Nothing cancels a load, so CANCELLED is never sent.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FILENAME");
    // The same folder path is given to the map whether it is parsed from JSON or created empty.
    String cacheDirectory = new File(getCacheDir(), "audio").getPath();
    Intent result;
    try {
      AudioCacheMap map;
      File file = getFileStreamPath(filename);
      if (file.exists()) {
        // The whole file is read into memory at once, and readFully throws if the file ends early.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
          in.readFully(data);
        } finally {
          // Closed in finally, so the stream is released even when readFully throws.
          in.close();
        }
        map = AudioCacheMap.fromJson(new String(data, "UTF-8"), cacheDirectory);
      } else {
        map = new AudioCacheMap(cacheDirectory);
      }
      result = new Intent("com.qualalio.nissasabyanmp3offline.AudioCacheLoader.broadcast.LOADED");
      result.putExtra("com.qualalio.nissasabyanmp3offline.extra.AUDIO_CACHE", map);
    } catch (Exception e) {
      // Any exception from reading or from fromJson ends here, and the broadcast then has no
      // AUDIO_CACHE extra.
      result = new Intent("com.qualalio.nissasabyanmp3offline.AudioCacheLoader.broadcast.ERROR");
    }
    // The category and the FILENAME are added on both paths, so a receiver can match the reply to
    // the file it asked for.
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra("com.qualalio.nissasabyanmp3offline.extra.FILENAME", filename);
    sendBroadcast(result);
  }
}
