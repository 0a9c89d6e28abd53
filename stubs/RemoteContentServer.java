// Stand-in for the remote host the app streams from, which can't be had here: it serves the files, a looping live MP3 stream and its SHOUTcast status page on 127.0.0.1.
package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Run: {@code java stubs/RemoteContentServer.java [port] [folder]} (defaults 8089 and stubs/remote).
 * In a test: {@code RemoteContentServer s = RemoteContentServer.start(0, folder); s.getPort(); s.close();}
 *
 * <ul>
 * <li>GET /NAME: the file NAME of the folder (404 when absent).</li>
 * <li>GET /live: the folder's live.mp3 looped forever at about its bitrate; each open connection is a live
 * listener.</li>
 * <li>GET /7.html: {@code <html><body>current,1,peak,32,unique,bitrate,songtitle</body></html>}, where current
 * = open live connections, peak = most seen at once, unique = distinct client address:port pairs of live
 * connections so far, bitrate = kbps of live.mp3's first frame, songtitle = "live" or {@link #setSongTitle}.</li>
 * <li>{@link #setStatusPage} makes /7.html answer with any other page instead.</li>
 * </ul>
 */
public final class RemoteContentServer implements Closeable {
  public static final int DEFAULT_PORT = 8089;
  public static final int MAX_LISTENERS = 32;
  /** An ordinary HTML page without the status list, for {@link #setStatusPage}. */
  public static final String PLAIN_PAGE = "<html><head><title>Hello</title></head><body><p>Just a web page.</p></body></html>";
  private static final String LIVE_FILE = "live.mp3";
  private static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
  private static final int[] MPEG2_LAYER3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};

  private final File folder;
  private final ServerSocket serverSocket;
  private final Thread acceptThread;
  private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());
  private final Set<String> listenersSeen = new HashSet<String>(); // guarded by this
  private int currentListeners, peakListeners; // guarded by this
  private volatile String songTitle = "live";
  private volatile String statusPage;

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    File folder = new File(args.length > 1 ? args[1] : "stubs/remote");
    RemoteContentServer server = start(port, folder);
    System.out.println("Serving " + folder.getAbsolutePath() + " on http://127.0.0.1:" + server.getPort() + "/");
    server.acceptThread.join();
  }

  /** Starts serving folder on 127.0.0.1:port (0 = any free port, see {@link #getPort()}). */
  public static RemoteContentServer start(int port, File folder) throws IOException {
    RemoteContentServer server = new RemoteContentServer(port, folder);
    server.acceptThread.start();
    return server;
  }

  private RemoteContentServer(int port, File folder) throws IOException {
    this.folder = folder;
    serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    acceptThread = new Thread(new Runnable() {
      @Override
      public void run() {
        acceptLoop();
      }
    }, "RemoteContentServer:" + getPort());
    acceptThread.setDaemon(true);
  }

  public int getPort() {
    return serverSocket.getLocalPort();
  }

  /** The song title /7.html reports (default "live"). */
  public void setSongTitle(String title) {
    songTitle = title;
  }

  /**
   * Replaces the reply to /7.html, e.g. with an ordinary page ({@link #PLAIN_PAGE}) or a bad list; null gives
   * the SHOUTcast status again. Clients find /7.html at the stream's host:port, so this is per server.
   */
  public void setStatusPage(String html) {
    statusPage = html;
  }

  /** Stops accepting and drops every open connection, live ones included. */
  @Override
  public void close() {
    closeQuietly(serverSocket);
    Socket[] open;
    synchronized (clients) {
      open = clients.toArray(new Socket[0]);
    }
    for (Socket socket : open) {
      closeQuietly(socket);
    }
    try {
      // The port is free again only once the accept thread has left accept().
      acceptThread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private void acceptLoop() {
    while (true) {
      final Socket socket;
      try {
        socket = serverSocket.accept();
      } catch (IOException e) {
        return; // closed
      }
      clients.add(socket);
      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            handle(socket);
          } catch (IOException e) {
            // client went away
          } finally {
            clients.remove(socket);
            closeQuietly(socket);
          }
        }
      }, "RemoteContentServer client");
      thread.setDaemon(true);
      thread.start();
    }
  }

  private void handle(Socket socket) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
    String requestLine = in.readLine();
    if (requestLine == null) return;
    // Request headers are read and dropped, so a client asking for Icy-MetaData gets no
    // icy-metaint and no in-stream titles in this stub, unlike a SHOUTcast server.
    for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
      // headers are not used
    }
    String[] parts = requestLine.split(" ");
    String path = parts.length > 1 ? parts[1] : "/";
    if (path.indexOf('?') >= 0) path = path.substring(0, path.indexOf('?'));
    OutputStream out = socket.getOutputStream();
    if (path.equals("/live")) {
      live(socket, out);
    } else if (path.equals("/7.html")) {
      String page = statusPage;
      send(out, "200 OK", "text/html", (page != null ? page : statusHtml()).getBytes(StandardCharsets.UTF_8));
    } else {
      File file = new File(folder, path.substring(1));
      if (path.indexOf('/', 1) < 0 && file.isFile()) {
        sendFile(out, file);
      } else {
        send(out, "404 Not Found", "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
      }
    }
  }

  private synchronized String statusHtml() throws IOException {
    File live = new File(folder, LIVE_FILE);
    int bitrate = live.isFile() ? bitrate(audioData(Files.readAllBytes(live.toPath()))) : 0;
    // The second field is always 1 and the fourth is always the fixed MAX_LISTENERS in this stub,
    // where a SHOUTcast server reports its source status and its configured listener limit.
    return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
        + listenersSeen.size() + "," + bitrate + "," + songTitle + "</body></html>";
  }

  private void live(Socket socket, OutputStream out) throws IOException {
    File file = new File(folder, LIVE_FILE);
    if (!file.isFile()) {
      send(out, "404 Not Found", "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
      return;
    }
    byte[] data = audioData(Files.readAllBytes(file.toPath()));
    int bitrate = bitrate(data);
    synchronized (this) {
      currentListeners++;
      peakListeners = Math.max(peakListeners, currentListeners);
      // Unique listeners are keyed by address and port here, so each connection from the same host
      // counts as new, unlike a SHOUTcast server, which counts distinct listener addresses.
      listenersSeen.add(socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
    }
    try {
      out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: RemoteContentServer live\r\nicy-br: "
          + bitrate + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
      long bytesPerSecond = bitrate * 1000L / 8;
      int chunk = (int) (bytesPerSecond / 10); // 100 ms of audio
      long started = System.currentTimeMillis();
      long sent = 0;
      int position = 0;
      while (true) {
        int n = Math.min(chunk, data.length - position);
        out.write(data, position, n);
        out.flush();
        position = (position + n) % data.length;
        sent += n;
        // The first 2 seconds go out at once so players can start; then the stream keeps pace.
        long wait = sent * 1000 / bytesPerSecond - 2000 - (System.currentTimeMillis() - started);
        if (wait > 0) Thread.sleep(wait);
      }
    } catch (InterruptedException e) {
      // stop streaming
    } finally {
      synchronized (this) {
        currentListeners--;
      }
    }
  }

  /** The MP3 frames of a file, without its ID3v2 header tag and ID3v1 trailer tag. */
  private static byte[] audioData(byte[] file) {
    int start = 0;
    int end = file.length;
    if (end >= 10 && file[0] == 'I' && file[1] == 'D' && file[2] == '3') {
      start = 10 + ((file[6] & 0x7F) << 21 | (file[7] & 0x7F) << 14 | (file[8] & 0x7F) << 7 | (file[9] & 0x7F));
    }
    if (end - start >= 128 && file[end - 128] == 'T' && file[end - 127] == 'A' && file[end - 126] == 'G') {
      end -= 128;
    }
    return Arrays.copyOfRange(file, Math.min(start, end), end);
  }

  /** The kbps of the first MPEG layer III frame header, or 128 when there is none. */
  private static int bitrate(byte[] data) {
    for (int i = 0; i + 2 < data.length; i++) {
      if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xE6) == 0xE2) {
        int[] table = ((data[i + 1] >> 3) & 3) == 3 ? MPEG1_LAYER3_KBPS : MPEG2_LAYER3_KBPS;
        int kbps = table[(data[i + 2] >> 4) & 0xF];
        if (kbps > 0) return kbps;
      }
    }
    return 128;
  }

  private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
    out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    out.write(body);
    out.flush();
  }

  private static void sendFile(OutputStream out, File file) throws IOException {
    String name = file.getName();
    String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".m3u") ? "audio/x-mpegurl"
        : name.endsWith(".html") ? "text/html" : "application/octet-stream";
    out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + file.length()
        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    InputStream in = new FileInputStream(file);
    try {
      byte[] buffer = new byte[8192];
      for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
        out.write(buffer, 0, n);
      }
    } finally {
      in.close();
    }
    out.flush();
  }

  private static void closeQuietly(Closeable closeable) {
    try {
      closeable.close();
    } catch (IOException e) {
      // already closed
    }
  }
}
