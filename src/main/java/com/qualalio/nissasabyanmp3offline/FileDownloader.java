/*
 * Runs download requests one at a time on the IntentService worker and streams each HTTP body to
 * disk. Cancel requests skip the queue through onStartCommand. The two volatile fields are the
 * only state shared between the thread that handles start commands and the worker, which checks
 * cancelRequested between buffer reads. A download request ends in one DOWNLOADING broadcast and
 * then one result broadcast, except when an existing file is reported as DOWNLOADED at once.
 */
package com.qualalio.nissasabyanmp3offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one request at a time.
 *
 * <p>The body goes to TO_PATH + ".part", which is renamed to TO_PATH only once complete and is
 * deleted on cancel or error. So a file at TO_PATH is always complete: with OVERWRITE false an
 * existing one is kept and reported as DOWNLOADED without a request. A reply other than 200, or
 * with a Content-Type (parameters ignored) listed in UNACCEPTABLE_MIME_TYPES, is an ERROR.
 *
 * <p>Broadcasts: DOWNLOADING and DOWNLOADED (+FROM_URI, TO_PATH, AUTOPLAY), CANCELLED (+FROM_URI),
 * ERROR (+FROM_URI, ERROR_MESSAGE).
 */
public class FileDownloader extends IntentService {

  /**
   * The uri the worker is fetching, or null between requests. onStartCommand compares each
   * CANCEL's uri with it.
   */
  private volatile String downloadingUri;
  /**
   * Written by onStartCommand and read by the worker. volatile lets the read loop see the change
   * without locking.
   */
  private volatile boolean cancelRequested;

  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * A CANCEL would wait in the queue behind the download it cancels, so it is acted on here: it
   * stops the download in progress if that is for FROM_URI, and does nothing otherwise. It is still
   * queued (as a no-op) so that the service stops itself once the queue is empty.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ("com.qualalio.nissasabyanmp3offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      String uri = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI");
      // A CANCEL for a uri that is still waiting in the queue matches nothing here, so that
      // download still runs later.
      if (uri != null && uri.equals(downloadingUri)) cancelRequested = true;
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if ("com.qualalio.nissasabyanmp3offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      return;
    }
    String fromUri = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI");
    String toPath = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.TO_PATH");
    String accept = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.ACCEPT_HEADER");
    boolean autoplay =
        intent.getBooleanExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY", false);
    boolean overwrite =
        intent.getBooleanExtra("com.qualalio.nissasabyanmp3offline.extra.OVERWRITE", false);
    ArrayList<String> unacceptable = intent.getStringArrayListExtra(
        "com.qualalio.nissasabyanmp3offline.extra.UNACCEPTABLE_MIME_TYPES");

    File file = new File(toPath);
    // An existing file is taken as complete because only the rename below creates it.
    if (!overwrite && file.exists()) {
      sendBroadcast(broadcast(
          "com.qualalio.nissasabyanmp3offline.FileDownloader.broadcast.DOWNLOADED",
          fromUri, toPath, autoplay));
      return;
    }

    // Reset before downloadingUri is set, so an earlier cancel does not carry over, and a CANCEL
    // arriving after this point matches.
    cancelRequested = false;
    downloadingUri = fromUri;
    sendBroadcast(broadcast(
        "com.qualalio.nissasabyanmp3offline.FileDownloader.broadcast.DOWNLOADING",
        fromUri, toPath, autoplay));

    File part = new File(toPath + ".part");
    String error = null;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      // 15 s to connect, and 15 s for each read that gets no data. A timeout is an IOException and
      // ends as ERROR.
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      if (accept != null) connection.setRequestProperty("Accept", accept);
      // HttpURLConnection follows redirects by default, so this is the code of the final reply.
      int code = connection.getResponseCode();
      String type = connection.getContentType();
      if (code != HttpURLConnection.HTTP_OK) {
        error = "HTTP " + code + " for " + fromUri;
      } else if (type != null && unacceptable != null
          && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
        error = "Unacceptable content type " + type + " for " + fromUri;
      } else {
        InputStream in = connection.getInputStream();
        try {
          OutputStream out = new FileOutputStream(part);
          try {
            byte[] buffer = new byte[8192];
            int count;
            // The flag is checked before each read, so a cancel takes effect within one 8192-byte
            // buffer, or after one blocked read of up to 15 s.
            while (!cancelRequested && (count = in.read(buffer)) != -1) {
              out.write(buffer, 0, count);
            }
          } finally {
            out.close();
          }
        } finally {
          in.close();
        }
      }
    } catch (IOException e) {
      error = e.toString();
    } finally {
      if (connection != null) connection.disconnect();
    }
    // Cleared before the result is sent, so a CANCEL arriving from now on matches nothing.
    downloadingUri = null;

    Intent result;
    // A cancel wins over an error or a finished body. The part file is dropped, and CANCELLED
    // carries no TO_PATH.
    if (cancelRequested) {
      part.delete();
      result = broadcast("com.qualalio.nissasabyanmp3offline.FileDownloader.broadcast.CANCELLED",
          fromUri);
    } else if (error == null && part.renameTo(file)) {
      result = broadcast("com.qualalio.nissasabyanmp3offline.FileDownloader.broadcast.DOWNLOADED",
          fromUri, toPath, autoplay);
    } else {
      // Also runs when the error came before the part file existed; delete then just returns
      // false.
      part.delete();
      result = broadcast("com.qualalio.nissasabyanmp3offline.FileDownloader.broadcast.ERROR",
          fromUri);
      result.putExtra("com.qualalio.nissasabyanmp3offline.extra.ERROR_MESSAGE",
          error != null ? error : "Unable to write " + toPath);
    }
    sendBroadcast(result);
  }

  /**
   * Every broadcast carries FROM_URI, so receivers can match it to their request.
   */
  private Intent broadcast(String action, String fromUri) {
    Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI", fromUri);
    return intent;
  }

  private Intent broadcast(String action, String fromUri, String toPath, boolean autoplay) {
    Intent intent = broadcast(action, fromUri);
    intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.TO_PATH", toPath);
    intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY", autoplay);
    return intent;
  }
}
