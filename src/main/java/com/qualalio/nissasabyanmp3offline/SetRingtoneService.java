package com.qualalio.nissasabyanmp3offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
      result.putExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.ERROR_MESSAGE",
          e.getMessage());
    }
    result.addCategory(Intent.CATEGORY_DEFAULT);
    sendBroadcast(result);
  }

  private void setRingtone(AudioItem item, String folder, int type) throws IOException {
    String directory;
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

    // Asset uris are names inside the playlist folder; other uris must be local file paths
    // (a remote track is usable only through its cached copy).
    InputStream in;
    if (item.isAsset()) {
      in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
    } else if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
      throw new IOException("Not a local file: " + item.uri);
    } else {
      in = new FileInputStream(item.uri);
    }

    File dir = Environment.getExternalStoragePublicDirectory(directory);
    dir.mkdirs();
    File file = new File(dir, new File(item.uri).getName());
    try {
      OutputStream out = new FileOutputStream(file);
      try {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }

    String path = file.getAbsolutePath();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, path);
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
        type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    // A row left from an earlier copy of the same file is replaced, not duplicated.
    getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        MediaStore.MediaColumns.DATA + "=?", new String[] {path});
    Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    if (uri == null) {
      throw new IOException("Could not add " + path + " to the media store");
    }
    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
  }
}
