/*
 * Runs once per screen and drives the audio cache through row context menus, whose groups act on a
 * track: 12 downloads, 11 downloads and plays, 13 cancels, 19 deletes, and 18 rewinds and clears
 * the stored progress. Each test serves remote content, opens the screen, picks a row by its type
 * and sends a menu group. It then awaits a condition polled between Host pumps, either a cache
 * status or the cached flag agreeing with the row's label. Restarts of the screen and of
 * AudioCacheService check what the cache keeps and what it re-checks against its files.
 */
package com.qualalio.nissasabyanmp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import stubs.RemoteContentServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The cache jobs of every screen, against the remote-content stand-in: its list adds the remote
 * MP3 and then the live stream after the screen's assets.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheTest extends ScreenCase {
  /**
   * A fresh folder per test, removed afterwards, so the odd-files server root never carries over
   * between screens.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  public CacheTest(String screen) {
    super(screen);
  }

  @Test
  public void downloadFetchesRemoteFileAndRowShowsItCached() throws IOException {
    int remote = downloadRemote();
    File file = new File(cache().getFilePath(uri(remote)));
    // Cached tracks go under the app cache dir's audio folder, and the copy must match the served
    // file byte for byte.
    assertEquals(new File(activity.getCacheDir(), "audio"), file.getParentFile());
    assertArrayEquals(Files.readAllBytes(new File("stubs/remote/remote.mp3").toPath()),
        Files.readAllBytes(file.toPath()));
  }

  @Test
  public void downloadAndPlayPlaysTheCachedFileWhenItArrives() {
    serve();
    open();
    int remote = position(AudioItem.Type.REMOTE_FILE);
    contextItem(remote, 11);
    // The wait needs both conditions: something is playing, and the remote row is the current
    // playlist index.
    host.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return service().isPlaying() && service().getPlaylist().getCurrentIndex() == remote;
      }
    });
    assertTrue(cache().isCached(uri(remote)));
    // It plays from the cached file, not from the server.
    assertFalse(service().isStreaming());
  }

  @Test
  public void cancelStopsDownloadInProgress() throws IOException {
    serveOddFiles();
    open();
    int remote = position(AudioItem.Type.REMOTE_FILE);
    // The download of the endless track runs on until it is cancelled.
    host.patience = 500;
    contextItem(remote, 12);
    // Waiting for DOWNLOADING first makes the cancel land mid-transfer rather than before the job
    // starts.
    host.await(state(remote, CacheItem.CacheState.DOWNLOADING));
    contextItem(remote, 13);
    host.await(state(remote, CacheItem.CacheState.CANCELLED));
    String path = cache().getFilePath(uri(remote));
    // Both the finished name and the partial .part name must be gone after a cancel.
    assertFalse(new File(path).exists());
    assertFalse(new File(path + ".part").exists());
    assertFalse(cache().isCached(uri(remote)));
  }

  @Test
  public void deleteRemovesFileAndFlag() {
    int remote = downloadRemote();
    File file = new File(cache().getFilePath(uri(remote)));
    contextItem(remote, 19);
    host.await(cached(remote, false));
    assertFalse(file.exists());
  }

  @Test
  public void fileDeletedBehindTheAppsBackLosesItsFlagOnNextStart() {
    int remote = downloadRemote();
    File file = new File(cache().getFilePath(uri(remote)));
    // The screen starts again while the cache service stays...
    controller.pause().stop();
    // delete returning true also proves the file was there; it goes while the screen is stopped,
    // so only the re-check on restart can notice it.
    assertTrue(file.delete());
    controller.restart().resume();
    host.await(cached(remote, false));
    // ...or once the service is created again and loads the map from its file.
    contextItem(remote, 12);
    host.await(cached(remote, true));
    controller.pause().stop();
    // destroy calls onDestroy and, for this service, creates a fresh instance at once; the pump
    // runs whatever either of them posted before the screen comes back.
    host.destroy(AudioCacheService.class);
    host.pump();
    assertTrue(file.delete());
    controller.restart().resume();
    host.await(cached(remote, false));
  }

  @Test
  public void htmlReplyIsRefused() throws IOException {
    serveOddFiles();
    open();
    int remote = position(AudioItem.Type.REMOTE_FILE);
    // remote + 1 is the second listed entry, 7.html; its download must end in ERROR with no file,
    // no flag and no cached label on the row.
    contextItem(remote + 1, 12);
    host.await(state(remote + 1, CacheItem.CacheState.ERROR));
    assertFalse(new File(cache().getFilePath(uri(remote + 1))).exists());
    assertFalse(cache().isCached(uri(remote + 1)));
    assertFalse(rowStatus(remote + 1).contains(activity.getString(R.string.audio_row_cached)));
  }

  @Test
  public void cacheMapSurvivesServiceDestroyedAndCreatedAgain() {
    int remote = downloadRemote();
    controller.pause().stop();
    host.destroy(AudioCacheService.class);
    host.pump();
    controller.restart().resume();
    host.await(cached(remote, true));
  }

  @Test
  public void contextMenuOffersCacheAndPlayerItemsWhereTheyApply() {
    serve();
    open();
    int remote = position(AudioItem.Type.REMOTE_FILE);
    // Lets the main clock run so the player state that the menu reflects has settled before the
    // menus are read.
    host.play(200);
    // Before any download, asset row 0 offers 14 and 16 to 18, the remote row only the two
    // download groups, and the live stream nothing from 11 up; after download-and-play, 16 to 18
    // move to the playing remote row along with 15 and 19.
    assertEquals(Arrays.asList(14, 16, 17, 18), cacheGroups(0));
    assertEquals(Arrays.asList(11, 12), cacheGroups(remote));
    assertEquals(Arrays.asList(), cacheGroups(remote + 1));
    contextItem(remote, 11);
    host.await(cached(remote, true));
    host.play(200);
    assertEquals(Arrays.asList(), cacheGroups(0));
    assertEquals(Arrays.asList(15, 16, 17, 18, 19), cacheGroups(remote));
    // After 1.5 s of a 3 s track the position is stored as progress; group 18 must then bring
    // playback back under 0.5 s and the stored progress to 0.
    host.play(1500);
    cache().setProgress(uri(remote), service().getCurrentPosition());
    contextItem(remote, 18);
    assertTrue(service().getCurrentPosition() < 500);
    assertEquals(0, cache().getCacheItem(uri(remote)).progress);
  }

  /** Serves a list of two tracks listed as files: the endless live stream and a web page. */
  private void serveOddFiles() throws IOException {
    File dir = folder.newFolder("remote");
    // Only live.mp3 is copied; the list names it as "live" and also lists 7.html, which the fresh
    // folder does not contain.
    Files.copy(new File("stubs/remote/live.mp3").toPath(), new File(dir, "live.mp3").toPath());
    Files.write(new File(dir, "playlist.m3u").toPath(),
        "#EXTM3U\n#EXTINF:3,Endless\nlive\n#EXTINF:3,Page\n7.html\n"
            .getBytes(StandardCharsets.UTF_8));
    server = RemoteContentServer.start(RemoteContentServer.DEFAULT_PORT, dir);
  }

  /** Opens the screen with the stand-in and downloads the remote file (group 12). */
  private int downloadRemote() {
    serve();
    open();
    int remote = position(AudioItem.Type.REMOTE_FILE);
    contextItem(remote, 12);
    host.await(cached(remote, true));
    return remote;
  }

  private AudioCacheService cache() {
    return host.service(AudioCacheService.class);
  }

  private String uri(int position) {
    return ((PlaylistAdapter) list().getAdapter()).getItem(position).uri;
  }

  private String rowStatus(int position) {
    return ((TextView) rowView(position).findViewById(R.id.row_status)).getText().toString();
  }

  /** The groups 11 to 19 that a row's context menu offers. */
  private List<Integer> cacheGroups(int position) {
    Menu menu = contextMenu(position);
    List<Integer> groups = new ArrayList<Integer>();
    for (int i = 0; i < menu.size(); i++) {
      // Only groups from 11 up are kept, in menu order, so the expected lists compare order as
      // well as content.
      if (menu.getItem(i).getGroupId() >= 11) groups.add(menu.getItem(i).getGroupId());
    }
    return groups;
  }

  /** The cache has the row's track, flagged so, and the row shows it. */
  private Callable<Boolean> cached(final int position, final boolean cached) {
    return new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // && short-circuits, so isCached and the label are only checked once the cache knows the
        // uri; the label must agree with the flag, so the wait also covers the row being redrawn.
        return cache().containsItem(uri(position)) && cache().isCached(uri(position)) == cached
            && rowStatus(position).contains(activity.getString(R.string.audio_row_cached)) == cached;
      }
    };
  }

  private Callable<Boolean> state(final int position, final CacheItem.CacheState state) {
    return new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // The status is compared by identity with the awaited enum constant.
        return cache().getStatus(uri(position)) == state;
      }
    };
  }
}
