package com.qualalio.nissasabyanmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.RemoteContentServer;

import java.util.concurrent.Callable;

/** The slips of the screen copies (names.md D) that a run showed to give a wrong result. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenSlipTest extends ScreenCase {
  public ScreenSlipTest(String screen) {
    super(screen);
  }

  @Test
  public void pauseBlinksAndPlayLeavesTitleShown() {
    open();
    host.play(200);
    click(R.id.pause);
    host.play(600);
    click(R.id.play);
    host.play(1200);
    assertTrue(service().isPlaying());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.track_title).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
  }

  @Test
  public void liveStreamWithoutStatusPageShowsInfoAndIsNotAskedAgain() {
    serve();
    server.setStatusPage(RemoteContentServer.PLAIN_PAGE);
    open();
    host.play(200);
    int live = -1;
    for (int i = 0; i < service().getPlaylist().size(); i++) {
      if (service().getPlaylist().getItem(i).type.isLiveStream()) live = i;
    }
    list().scrollToPosition(live);
    host.play(100);
    contextItem(live, 6);
    Dialog info = awaitTrackInfo();
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Android prepares a managed dialog on every show, Robolectric only when it creates it.
    activity.removeDialog(2);
    server.setStatusPage(null);
    contextItem(live, 6);
    assertEquals(View.GONE, awaitTrackInfo().findViewById(R.id.shoutcast_text).getVisibility());
  }

  private Dialog awaitTrackInfo() {
    host.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
      }
    });
    return ShadowDialog.getLatestDialog();
  }
}
