/*
 * A test with no asserts, run to start the app and look at it. It opens the screen the way
 * ScreenCase.open() does but keeps no controller, so the activity is never paused or destroyed. It
 * also waits until AudioService.hasTrack() before letting time pass, so the screenshot shows a
 * loaded track.
 */
package com.qualalio.nissasabyanmp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Starts the app with Robolectric as its host (see README): the launcher opens the screen named by
 * -Dscreen, the host delivers the services it starts or binds and lets it play a little, then a
 * screenshot is written to -Dshot and the list rows and the now-playing title are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
  @Test
  public void run() throws Exception {
    // Defaults to the first screen of the list. The name must be in MainActivity.SCREENS, since
    // its index is the row that is clicked.
    String screen = System.getProperty("screen", "Audio252320");
    Host host = new Host();
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    shadowOf(main.getListView()).performItemClick(Arrays.asList(MainActivity.SCREENS).indexOf(screen));
    Intent intent = shadowOf(main).getNextStartedActivity();
    // Building from the intent's own class and the intent itself gives the same screen and extras
    // a real launch would.
    Activity activity = Robolectric.buildActivity(
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
        .setup().get();
    host.pump();
    // The service is looked up again on each check, because the Host may deliver it only after the
    // pump.
    host.await(new java.util.concurrent.Callable<Boolean>() {
      @Override
      public Boolean call() {
        return host.service(AudioService.class).hasTrack();
      }
    });
    host.play(1500);
    View root = activity.getWindow().getDecorView();
    // The decor view has the size set by the Config qualifiers, and native graphics mode makes
    // draw produce real pixels.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    String shot = System.getProperty("shot", "target/screenshot.png");
    FileOutputStream out = new FileOutputStream(shot);
    // PNG is lossless, so the quality of 100 has no effect.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    out.close();
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
      System.out.println("row " + i + ": " + ((PlaylistAdapter) list.getAdapter()).getItem(i).title);
    }
    System.out.println("now playing: "
        + ((TextView) activity.findViewById(R.id.track_title)).getText());
    System.out.println("screenshot: " + shot);
  }
}
