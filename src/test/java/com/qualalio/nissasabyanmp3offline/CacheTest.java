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
 * The cache jobs of every screen, against the remote-content stand-in: its list puts the remote
 * MP3 at row 2 and the live stream at row 3, after the two assets.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheTest extends ScreenCase {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  public CacheTest(String screen) {
    super(screen);
  }

  @Test
  public void downloadFetchesRemoteFileAndRowShowsItCached() throws IOException {
    serve();
    open();
    contextItem(2, 12);
    host.await(cached(2, true));
    File file = new File(cache().getFilePath(uri(2)));
    assertEquals(new File(activity.getCacheDir(), "audio"), file.getParentFile());
    assertArrayEquals(Files.readAllBytes(new File("stubs/remote/remote.mp3").toPath()),
        Files.readAllBytes(file.toPath()));
  }

  @Test
  public void downloadAndPlayPlaysTheCachedFileWhenItArrives() {
    serve();
    open();
    contextItem(2, 11);
    host.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return service().isPlaying() && service().getPlaylist().getCurrentIndex() == 2;
      }
    });
    assertTrue(cache().isCached(uri(2)));
    // It plays from the cached file, not from the server.
    assertFalse(service().isStreaming());
  }

  @Test
  public void cancelStopsDownloadInProgress() throws IOException {
    serveOddFiles();
    open();
    // The download of the endless track runs on until it is cancelled.
    host.patience = 500;
    contextItem(2, 12);
    host.await(state(2, CacheItem.CacheState.DOWNLOADING));
    contextItem(2, 13);
    host.await(state(2, CacheItem.CacheState.CANCELLED));
    String path = cache().getFilePath(uri(2));
    assertFalse(new File(path).exists());
    assertFalse(new File(path + ".part").exists());
    assertFalse(cache().isCached(uri(2)));
  }

  @Test
  public void deleteRemovesFileAndFlag() {
    serve();
    open();
    contextItem(2, 12);
    host.await(cached(2, true));
    File file = new File(cache().getFilePath(uri(2)));
    contextItem(2, 19);
    host.await(cached(2, false));
    assertFalse(file.exists());
  }

  @Test
  public void fileDeletedBehindTheAppsBackLosesItsFlagOnNextStart() {
    serve();
    open();
    contextItem(2, 12);
    host.await(cached(2, true));
    File file = new File(cache().getFilePath(uri(2)));
    // The screen starts again while the cache service stays...
    controller.pause().stop();
    assertTrue(file.delete());
    controller.restart().resume();
    host.await(cached(2, false));
    // ...or once the service is created again and loads the map from its file.
    contextItem(2, 12);
    host.await(cached(2, true));
    controller.pause().stop();
    host.destroy(AudioCacheService.class);
    host.pump();
    assertTrue(file.delete());
    controller.restart().resume();
    host.await(cached(2, false));
  }

  @Test
  public void htmlReplyIsRefused() throws IOException {
    serveOddFiles();
    open();
    contextItem(3, 12);
    host.await(state(3, CacheItem.CacheState.ERROR));
    assertFalse(new File(cache().getFilePath(uri(3))).exists());
    assertFalse(cache().isCached(uri(3)));
    assertFalse(rowStatus(3).contains(activity.getString(R.string.audio_row_cached)));
  }

  @Test
  public void cacheMapSurvivesServiceDestroyedAndCreatedAgain() {
    serve();
    open();
    contextItem(2, 12);
    host.await(cached(2, true));
    controller.pause().stop();
    host.destroy(AudioCacheService.class);
    host.pump();
    controller.restart().resume();
    host.await(cached(2, true));
  }

  @Test
  public void contextMenuOffersCacheAndPlayerItemsWhereTheyApply() {
    serve();
    open();
    host.play(200);
    assertEquals(Arrays.asList(14, 16, 17, 18), cacheGroups(0));
    assertEquals(Arrays.asList(11, 12), cacheGroups(2));
    assertEquals(Arrays.asList(), cacheGroups(3));
    contextItem(2, 11);
    host.await(cached(2, true));
    host.play(200);
    assertEquals(Arrays.asList(), cacheGroups(0));
    assertEquals(Arrays.asList(15, 16, 17, 18, 19), cacheGroups(2));
    host.play(1500);
    cache().setProgress(uri(2), service().getCurrentPosition());
    contextItem(2, 18);
    assertTrue(service().getCurrentPosition() < 500);
    assertEquals(0, cache().getCacheItem(uri(2)).progress);
  }

  /** Serves a list of two tracks listed as files: the endless live stream and a web page. */
  private void serveOddFiles() throws IOException {
    File remote = folder.newFolder("remote");
    Files.copy(new File("stubs/remote/live.mp3").toPath(), new File(remote, "live.mp3").toPath());
    Files.write(new File(remote, "playlist.m3u").toPath(),
        "#EXTM3U\n#EXTINF:3,Endless\nlive\n#EXTINF:3,Page\n7.html\n"
            .getBytes(StandardCharsets.UTF_8));
    server = RemoteContentServer.start(RemoteContentServer.DEFAULT_PORT, remote);
  }

  private AudioCacheService cache() {
    return host.service(AudioCacheService.class);
  }

  private String uri(int position) {
    return ((PlaylistAdapter) list().getAdapter()).getItem(position).uri;
  }

  private String rowStatus(int position) {
    return ((TextView) row(position).findViewById(R.id.row_status)).getText().toString();
  }

  /** The groups 11 to 19 that a row's context menu offers. */
  private List<Integer> cacheGroups(int position) {
    Menu menu = contextMenu(position);
    List<Integer> groups = new ArrayList<Integer>();
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() >= 11) groups.add(menu.getItem(i).getGroupId());
    }
    return groups;
  }

  /** The cache has the row's track, flagged so, and the row shows it. */
  private Callable<Boolean> cached(final int position, final boolean cached) {
    return new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return cache().containsItem(uri(position)) && cache().isCached(uri(position)) == cached
            && rowStatus(position).contains(activity.getString(R.string.audio_row_cached)) == cached;
      }
    };
  }

  private Callable<Boolean> state(final int position, final CacheItem.CacheState state) {
    return new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return cache().getStatus(uri(position)) == state;
      }
    };
  }
}
