package com.qualalio.nissasabyanmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The playlist manager's jobs as every screen uses them: load, expand, save, cancel, refresh. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ManagerTest extends ScreenCase {
  /**
   * One day in ms; the stale case sets the timestamp a minute past this so the age check is not on
   * its edge.
   */
  private static final long DAY_MS = 86400000L;

  public ManagerTest(String screen) {
    super(screen);
  }

  private File saved() {
    // Named after the screen, so each parameter run reads its own file.
    return new File(host.app.getFilesDir(), screen + "_playlist.json");
  }

  private JSONObject readSaved() throws Exception {
    return new JSONObject(new String(Files.readAllBytes(saved().toPath()), "UTF-8"));
  }

  private void writeSaved(String text) throws Exception {
    FileOutputStream out = new FileOutputStream(saved());
    out.write(text.getBytes("UTF-8"));
    out.close();
  }

  private String status() {
    return host.app.getSharedPreferences(
        "com.qualalio.nissasabyanmp3offline." + screen + ".PlaylistManager", Context.MODE_PRIVATE)
        .getString("STATUS", null);
  }

  /** The asset tracks of the screen's arrays: all entries but the one remote playlist. */
  private int assetTracks() {
    // The track-types array holds one entry per asset track plus the remote playlist, hence minus
    // 1: three entries would mean two asset rows.
    return host.app.getResources().getStringArray(host.app.getResources().getIdentifier(
        screen + "_track_types", "array", host.app.getPackageName())).length - 1;
  }

  private AudioItem row(int i) {
    return ((PlaylistAdapter) list().getAdapter()).getItem(i);
  }

  private int rows() {
    return list().getAdapter().getItemCount();
  }

  private Class<? extends Service> manager() throws ClassNotFoundException {
    // Manager classes are named screen + "_PlaylistManager" in this package; asSubclass fails at
    // once if one is not a Service.
    return Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager")
        .asSubclass(Service.class);
  }

  /** Hands the manager a CANCEL, as a caller of the cancel action would. */
  private void cancel() throws ClassNotFoundException {
    // Delivered straight to onStartCommand, bypassing the started-service queue, so it reaches the
    // manager before the next pump.
    host.deliver(new Intent(
        "com.qualalio.nissasabyanmp3offline." + screen + ".PlaylistManager.action.CANCEL", null,
        host.app, manager()));
  }

  @Test
  public void freshStartExpandsWithOrWithoutRemoteTracksAndSaves() throws Exception {
    open();
    assertEquals(assetTracks(), rows());
    assertEquals("SAVED", status());
    // Without a server, both the rows and the saved tracks hold just the asset tracks.
    assertEquals(assetTracks(), readSaved().getJSONArray("tracks").length());
    close();
    // Removing the file makes the next open expand again rather than load, this time with the
    // remote tracks served.
    assertTrue(saved().delete());
    serve();
    open();
    assertEquals(assetTracks() + 2, rows());
    // The remote file comes right after the assets and the live stream last, and the saved file
    // keeps that order.
    assertEquals(AudioItem.Type.REMOTE_FILE, row(assetTracks()).type);
    assertEquals(AudioItem.Type.LIVE_STREAM, row(assetTracks() + 1).type);
    assertEquals("SAVED", status());
    JSONObject file = readSaved();
    assertEquals(assetTracks() + 2, file.getJSONArray("tracks").length());
    assertEquals(row(assetTracks() + 1).uri,
        file.getJSONArray("tracks").getJSONObject(assetTracks() + 1).getString("uri"));
  }

  @Test
  public void secondStartLoadsSavedFileWithinADayAndExpandsStaleOne() throws Exception {
    open();
    close();
    JSONObject file = readSaved();
    // A title that expansion would not produce shows whether the next open read the file.
    file.getJSONArray("tracks").getJSONObject(0).put("title", "Saved title");
    writeSaved(file.toString());
    open();
    assertEquals("Saved title", row(0).title);
    close();
    file = readSaved();
    // Backdating past a day must make the next open expand, which drops the edited title and
    // writes a fresh timestamp.
    file.put("timestamp", System.currentTimeMillis() - DAY_MS - 60000);
    writeSaved(file.toString());
    open();
    assertFalse("Saved title".equals(row(0).title));
    assertTrue(readSaved().getLong("timestamp") > System.currentTimeMillis() - 60000);
  }

  @Test
  public void refreshReexpandsWithSpinnerShownThenHidden() {
    open();
    assertEquals(assetTracks(), rows());
    MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
        .findItem(R.id.refresh);
    // The refresh item's action view is a spinner, collapsed until a refresh runs.
    assertTrue(refresh.getActionView() instanceof ProgressBar);
    assertFalse(refresh.isActionViewExpanded());
    // Serving before the click lets the refresh pick up the remote tracks, which proves that it
    // expanded again.
    serve();
    shadowOf(activity).clickMenuItem(R.id.refresh);
    assertTrue(refresh.isActionViewExpanded());
    assertTrue(refresh.getActionView().isShown());
    // The spinner shows from the click until the manager's work has been pumped through.
    host.pump();
    assertEquals(assetTracks() + 2, rows());
    assertFalse(refresh.isActionViewExpanded());
    assertFalse(refresh.getActionView().isShown());
  }

  @Test
  public void cancelDuringLoadEndsInCancelledLoading() throws Exception {
    // Creating the IntentService starts its worker thread, which is named after the service and
    // found below by that name.
    host.service(manager());
    Looper worker = null;
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if (looper.getThread().getName().equals("IntentService[" + screen + "_PlaylistManager]")) {
        worker = looper;
      }
    }
    // While paused, the worker holds the load queued, so the cancel is handed over before any of
    // the load runs.
    shadowOf(worker).pause();
    open();
    cancel();
    shadowOf(worker).unPause();
    host.pump();
    assertEquals("CANCELLED_LOADING", status());
    // A cancelled load never gives the list an adapter.
    assertNull(list().getAdapter());
  }

  @Test
  public void expandAfterCancelEndsInOneCancelledExpanding() throws Exception {
    open();
    // Cleared so that only broadcasts from the cancel and the refresh are counted.
    shadowOf(host.app).clearBroadcastIntents();
    cancel();
    menu(R.id.refresh);
    int errors = 0;
    for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
      if (intent.getAction().endsWith(screen + ".PlaylistManager.broadcast.ERROR")) errors++;
    }
    // A cancel followed by a refresh must end in exactly one ERROR broadcast and the
    // CANCELLED_EXPANDING status.
    assertEquals(1, errors);
    assertEquals("CANCELLED_EXPANDING", status());
  }

  @Test
  public void badSavedFileEndsInErrorLoadingAndIsExpandedAgain() throws Exception {
    // Text that is not JSON makes the load fail.
    writeSaved("not a playlist");
    open();
    Intent notLoaded = null;
    for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
      // The last matching broadcast is kept; its STATUS extra must name the loading error.
      if (intent.getAction().endsWith(screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")) {
        notLoaded = intent;
      }
    }
    assertEquals("ERROR_LOADING",
        notLoaded.getStringExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.STATUS"));
    // After the failed load the screen still expands and overwrites the bad file with a valid one.
    assertEquals(assetTracks(), rows());
    assertEquals(assetTracks(), readSaved().getJSONArray("tracks").length());
  }
}
