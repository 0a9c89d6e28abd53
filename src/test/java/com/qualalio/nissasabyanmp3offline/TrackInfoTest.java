/*
 * Checks each screen's track info for asset, remote file and live stream rows. Loaders the screen
 * hands to AsyncTask are collected in a list instead of running, so a test picks the context item,
 * runs them with runLoaders(), and then reads the dialog shown last. Tags come from
 * ShadowMediaMetadataRetriever entries registered before the pick. Live status comes from the
 * server's 7.html page, whose listener counts the test sets by opening sockets itself.
 */
package com.qualalio.nissasabyanmp3offline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import stubs.RemoteContentServer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** The track info jobs of every screen: a row's context item "track info" and its dialogs. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest extends ScreenCase {
  /**
   * Group id of the "track info" item in a row's context menu.
   */
  private static final int TRACK_INFO = 6;
  /**
   * The dialog rows join their lines with the platform separator, so the expected texts use it
   * too.
   */
  private static final String NL = System.getProperty("line.separator");
  /**
   * Filled by the executor installed in holdLoaders, and emptied front first by runLoaders.
   */
  private final List<Runnable> loaders = new ArrayList<Runnable>();

  public TrackInfoTest(String screen) {
    super(screen);
  }

  /**
   * Holds the loaders the screen starts until runLoaders(), so a test can act while dialog 3 shows.
   * Robolectric keys a descriptor's metadata by the descriptor object; assets are parts of the APK,
   * each opened anew, so here they are keyed by their offset.
   */
  @Before
  public void holdLoaders() {
    ShadowPausedAsyncTask.overrideExecutor(new Executor() {
      @Override
      public void execute(Runnable loader) {
        loaders.add(loader);
      }
    });
    DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
      @Override
      public String toString(FileDescriptor fd, long offset) {
        // Keys by offset alone, so the descriptor tagAsset opens and the one the screen opens for
        // the same asset share one key, such as "fd@1234".
        return "fd@" + offset;
      }
    });
  }

  @Test
  public void assetTrackShowsItsTags() throws IOException {
    open();
    int position = position(AudioItem.Type.ASSET);
    AudioItem item = item(position);
    tagAsset(item, "Nissa Sabyan Test", "Nissa Sabyan 1", "2019");
    Dialog info = trackInfo(position);
    assertEquals(item.title, shown(info, R.id.title_text));
    assertEquals("Nissa Sabyan Test", shown(info, R.id.artist_text));
    assertEquals("Nissa Sabyan 1", shown(info, R.id.album_text));
    assertEquals("2019", shown(info, R.id.year_text));
    assertNull(shown(info, R.id.shoutcast_text));
    assertEquals(item.description, shown(info, R.id.description_text));
  }

  @Test
  public void remoteFileTrackShowsItsTags() {
    serve();
    open();
    int position = position(AudioItem.Type.REMOTE_FILE);
    // The remote item is keyed by its URI, so the tags apply to whatever retriever the screen
    // points at that address.
    tag(DataSource.toDataSource(item(position).uri), "Remote Song", "Remote Artist", "Remote Album",
        "2020");
    Dialog info = trackInfo(position);
    // The item's title, or the file's own title tag where a screen shows that.
    assertTrue(shown(info, R.id.title_text).endsWith("Remote Song"));
    assertEquals("Remote Artist", shown(info, R.id.artist_text));
    assertEquals("Remote Album", shown(info, R.id.album_text));
    assertEquals("2020", shown(info, R.id.year_text));
    assertNull(shown(info, R.id.shoutcast_text));
  }

  @Test
  public void liveStreamShowsShoutcastStatus() throws IOException {
    serve();
    open();
    int position = position(AudioItem.Type.LIVE_STREAM);
    // Two listeners are open while the loader fetches the status, so current, peak and unique all
    // read 2. The two loopback sockets differ in port, which is what makes them two unique ones.
    Socket first = listen();
    Socket second = listen();
    Dialog info = trackInfo(position);
    // The counts were fetched during trackInfo, so closing the sockets now does not change what
    // the dialog shows.
    first.close();
    second.close();
    // The title row adds the status page's song title, "live" by default, after a blank line.
    assertEquals(item(position).title + NL + NL + "live", shown(info, R.id.title_text));
    assertEquals(activity.getString(R.string.metadata_status_online) + NL
        + activity.getString(R.string.metadata_current_listeners, 2, 2) + NL
        + activity.getString(R.string.metadata_peak_listeners, 2) + NL
        + activity.getString(R.string.metadata_max_listeners, RemoteContentServer.MAX_LISTENERS)
        + NL + activity.getString(R.string.metadata_bitrate, 64), // live.mp3's bitrate
        shown(info, R.id.shoutcast_text));
    assertNull(shown(info, R.id.artist_text));
    assertEquals(item(position).description, shown(info, R.id.description_text));
  }

  @Test
  public void streamWithoutStatusPageShowsItemAloneAndIsNotAskedAgain() {
    serve();
    // PLAIN_PAGE has no comma list, so the screen finds no status and shows only the item's own
    // title and description.
    server.setStatusPage(RemoteContentServer.PLAIN_PAGE);
    open();
    int position = position(AudioItem.Type.LIVE_STREAM);
    Dialog info = trackInfo(position);
    assertEquals(item(position).title, shown(info, R.id.title_text));
    assertNull(shown(info, R.id.shoutcast_text));
    assertEquals(item(position).description, shown(info, R.id.description_text));
    info.cancel();
    contextItem(position, TRACK_INFO);
    // Not asked again: no loader starts. (Robolectric prepares a dialog only when it creates it,
    // so the rows of dialog 2 would not tell.)
    assertTrue(loaders.isEmpty());
    // Cancel only hid the dialog, and the second pick shows the same Dialog object again.
    assertTrue(info.isShowing());
  }

  @Test
  public void cancellingProgressShowsNoInfo() {
    open();
    contextItem(position(AudioItem.Type.ASSET), TRACK_INFO);
    // While the loaders are held, the latest dialog is the progress one the screen shows during
    // the load.
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress.isShowing());
    progress.cancel();
    host.pump();
    // The loader runs after the cancel, so its late result must open no info dialog, and the
    // latest dialog stays the cancelled progress one.
    runLoaders();
    assertSame(progress, ShadowDialog.getLatestDialog());
    assertFalse(progress.isShowing());
  }

  @Test
  public void rotationKeepsTheDialogShown() throws IOException {
    open();
    int position = position(AudioItem.Type.ASSET);
    AudioItem item = item(position);
    tagAsset(item, "Nissa Sabyan Test", "Nissa Sabyan 1", "2019");
    trackInfo(position);
    // The info dialog is showing during this rotation and must come back with its texts.
    rotate();
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertEquals("Nissa Sabyan Test", shown(info, R.id.artist_text));
    assertEquals(item.description, shown(info, R.id.description_text));
    info.cancel();
    contextItem(position, TRACK_INFO);
    // This rotation falls between the pick and the loader's run, so a result started by the old
    // activity must still end in an info dialog on the new one.
    rotate();
    runLoaders();
    info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertEquals(item.title, shown(info, R.id.title_text));
    assertEquals(item.description, shown(info, R.id.description_text));
  }

  /**
   * Recreates the screen as a rotation does. Robolectric's activity keeps no managed dialogs, so
   * the dialog that shows is shown again here, as Android's restore of managed dialogs does.
   */
  @SuppressWarnings("deprecation")
  private void rotate() {
    // The id is null when no managed dialog was ever shown. Only a dialog still showing is shown
    // again, so a cancelled one stays closed after the rotation.
    Integer id = shadowOf(activity).getLastShownDialogId();
    boolean showing = id != null && shadowOf(activity).getDialogById(id).isShowing();
    activity = controller.recreate().get();
    if (showing) activity.showDialog(id);
    host.pump();
  }

  /** Picks "track info" on the row, lets its loader run, and returns the dialog then showing. */
  private Dialog trackInfo(int position) {
    contextItem(position, TRACK_INFO);
    runLoaders();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return dialog;
  }

  /** Runs the held loaders, each on its own thread as the pool would, and delivers the results. */
  private void runLoaders() {
    while (!loaders.isEmpty()) {
      // Taking from the front runs loaders in the order they were queued. A loader queued while
      // another runs is picked up by the same loop.
      Thread thread = new Thread(loaders.remove(0));
      thread.start();
      try {
        // Joining makes each loader finish before the next one starts and before the pump delivers
        // the results.
        thread.join();
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    // The loaders' results are posted back to the main looper and are delivered only by this pump.
    host.pump();
  }


  private AudioItem item(int position) {
    return ((PlaylistAdapter) list().getAdapter()).getItem(position);
  }

  private void tagAsset(AudioItem item, String artist, String album, String year)
      throws IOException {
    // The asset lives under the playlist's folder. Its start offset inside the APK is the key that
    // the descriptor transform builds.
    AssetFileDescriptor fd =
        activity.getAssets().openFd(service().getPlaylist().folder + "/" + item.uri);
    // The title tag is set to the item's own title, so the dialog title matches whichever of the
    // two the screen shows.
    tag(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
        item.title, artist, album, year);
    fd.close();
  }

  /** Registers the tags the file holds, which Robolectric cannot decode. */
  private static void tag(DataSource source, String title, String artist, String album,
      String year) {
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
  }

  /** The text of a row of the dialog, or null when the row is hidden. */
  private static String shown(Dialog dialog, int id) {
    TextView text = (TextView) dialog.findViewById(id);
    // A row that exists but is GONE or INVISIBLE reads as null, while an id missing from the
    // dialog throws NullPointerException.
    return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
  }

  /** Connects a listener to the live stream; the stand-in counts it before it answers. */
  private Socket listen() throws IOException {
    Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
    // A bare HTTP/1.0 request for /live, ended by the blank line after which the server stops
    // reading.
    socket.getOutputStream().write("GET /live HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
    // Reading one byte waits until the reply begins, which the server sends only after it has
    // counted this listener.
    socket.getInputStream().read();
    return socket;
  }
}
