/*
 * A background task that derives the server's status URL from a stream URL, downloads the page,
 * takes the text between the body tags and splits it into the seven fields of a ShoutcastInfo. On
 * failure doInBackground returns null with errorCode set, and onPostExecute, on the UI thread,
 * passes either the info or the saved html and code to the listener.
 */
package com.qualalio.nissasabyanmp3offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches /7.html from the server of a live stream URL and parses its status line
 * "current,status,peak,max,unique,bitrate,songtitle" (the song title may contain commas).
 */
public class ShoutcastInfoLoader extends TrackInfoLoader<String, ShoutcastInfo> {
  /** The reply has no body holding a comma list. */
  private static final int ERROR_NO_STATUS = -1;
  /** The request failed; no html. */
  private static final int ERROR_IO = -2;
  /** The body's fields are not six numbers and a title. */
  private static final int ERROR_BAD_FIELDS = -3;

  public interface ResultListener {
    void onResult(ShoutcastInfo info);

    /** html is the reply for codes -1 and -3, null for -2. */
    void onError(String html, int errorCode);
  }

  private final ResultListener listener;
  private String html;
  private int errorCode;

  public ShoutcastInfoLoader(ResultListener listener) {
    this.listener = listener;
  }

  @Override
  protected ShoutcastInfo doInBackground(String... streamUrls) {
    try {
      URL stream = new URL(streamUrls[0]);
      URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
      HttpURLConnection connection = (HttpURLConnection) status.openConnection();
      // SHOUTcast v1 servers answer /7.html only to browsers.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      try {
        html = read(connection.getInputStream());
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      errorCode = ERROR_IO;
      return null;
    }
    // The lower-cased copy is used only to find the tags, so <BODY> matches as well as <body>.
    String lower = html.toLowerCase(Locale.US);
    int start = lower.indexOf("<body>");
    int end = start < 0 ? -1 : lower.indexOf("</body>", start);
    // A missing tag gives an empty body, which then fails the comma check as ERROR_NO_STATUS.
    String body = end < 0 ? "" : html.substring(start + "<body>".length(), end);
    if (body.indexOf(',') < 0) {
      errorCode = ERROR_NO_STATUS;
      return null;
    }
    // The limit of 7 keeps commas inside the title: "5,1,10,100,4,128,Artist, Song" gives
    // fields[6] = "Artist, Song".
    String[] fields = body.split(",", 7);
    try {
      return new ShoutcastInfo(number(fields[0]), number(fields[1]), number(fields[2]),
          number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
    } catch (RuntimeException e) { // NumberFormatException or too few fields
      errorCode = ERROR_BAD_FIELDS;
      return null;
    }
  }

  @Override
  protected void onPostExecute(ShoutcastInfo info) {
    if (info != null) {
      listener.onResult(info);
    } else {
      // html is null when the request itself failed.
      listener.onError(html, errorCode);
    }
  }

  private static int number(String field) {
    return Integer.parseInt(field.trim());
  }

  private static String read(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
      }
      return out.toString("UTF-8");
    } finally {
      in.close();
    }
  }
}
