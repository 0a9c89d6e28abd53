/*
 * Runs on the IntentService worker thread: it reads the track, folder and ringtone type extras,
 * copies the audio into a new media store entry in the public folder for that type, and makes that
 * entry the default sound for the type. Any exception from setRingtone, including an unknown type,
 * becomes the ERROR broadcast with its message; success sends RINGTONE_SET.
 */
package com.qualalio.nissasabyanmp3offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public folder for a ringtone type, adds it to the media store and makes it
 * the default sound for that type. Reports with a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item =
        intent.getParcelableExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.AUDIO_ITEM");
    String folder =
        intent.getStringExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.AUDIO_FOLDER");
    int type =
        intent.getIntExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.RINGTONE_TYPE", -1);
    Intent result;
    try {
      setRingtone(item, folder, type);
      result = new Intent("com.qualalio.nissasabyanmp3offline.SetRingtoneService.RINGTONE_SET");
    } catch (Exception e) {
      result = new Intent("com.qualalio.nissasabyanmp3offline.SetRingtoneService.ERROR");
      result.putExtra("com.qualalio.nissasabyanmp3offline.extra.ERROR_MESSAGE", e.getMessage());
    }
    result.addCategory(Intent.CATEGORY_DEFAULT);
    sendBroadcast(result);
  }

  private void setRingtone(AudioItem item, String folder, int type) throws IOException {
    String directory;
    // The type is checked before any stream is opened, so an unknown type opens nothing.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        directory = Environment.DIRECTORY_RINGTONES;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        directory = Environment.DIRECTORY_NOTIFICATIONS;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        directory = Environment.DIRECTORY_ALARMS;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }

    // Asset uris are names inside the playlist folder; other uris are read from their URL.
    InputStream in;
    if (item.isAsset()) {
      in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
    } else {
      in = new URL(item.uri).openStream();
    }

    // The part after the last '/'; for example "audio/song.mp3" gives "song.mp3".
    String name = new File(item.uri).getName();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    // Always audio/mpeg, whatever the file holds.
    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
    // Exactly one of the three flags is true, matching the checked type.
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
        type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // From Android 10 the media store makes the file in the public folder itself.
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
    } else {
      // Before Android 10 the folder is created here and the full file path goes into DATA.
      File dir = Environment.getExternalStoragePublicDirectory(directory);
      dir.mkdirs();
      values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
    }
    try {
      // A null result becomes an IOException, which onHandleIntent reports as ERROR.
      Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      if (uri == null) {
        throw new IOException("Could not add " + name + " to the media store");
      }
      OutputStream out = getContentResolver().openOutputStream(uri);
      try {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
        }
      } finally {
        out.close();
      }
      // Reached only after the whole copy succeeds, so a failed copy never becomes the default
      // sound.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    } finally {
      // The input is closed on every path once it has been opened, including when insert fails.
      in.close();
    }
  }
}
