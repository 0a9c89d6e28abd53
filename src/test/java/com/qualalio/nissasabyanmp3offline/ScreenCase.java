/*
 * Opens one screen the way the app does and gives the tests small actions on it. open() starts
 * MainActivity, clicks the row whose index in MainActivity.SCREENS matches the screen name, and
 * rebuilds the activity that click started under its own controller, so a test can pause, recreate
 * or destroy it. A new Host is made before each test. Every helper that acts on the UI then calls
 * host.pump(), so what the action started is delivered before the test asserts. tearDown destroys
 * a screen that is still open and closes the server if serve() started one.
 */
package com.qualalio.nissasabyanmp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.RemoteContentServer;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * Runs a screen as the app joins it: opened from the launcher, its services delivered by the Host.
 * Each test class over it runs once for every screen in the build.
 */
public abstract class ScreenCase {
  /**
   * The {0} pattern puts the screen name in each run's label. Every name must appear in
   * MainActivity.SCREENS, since open() finds its launcher row with indexOf.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return Arrays.asList(new Object[][] {{"Audio252320"}, {"Audio252322"}, {"Audio252323"},
        {"Audio252331"}, {"Audio252333"}, {"Audio252334"}, {"Audio252338"}, {"Audio252340"}});
  }

  final String screen;
  Host host;
  ActivityController<? extends Activity> controller;
  Activity activity;
  RemoteContentServer server;

  ScreenCase(String screen) {
    this.screen = screen;
  }

  @Before
  public void setUp() {
    host = new Host();
  }

  @After
  public void tearDown() {
    // Going through pause and stop first runs the screen's lifecycle callbacks in Android's order.
    // The controller is null when no screen was opened or close() already destroyed it.
    if (controller != null) controller.pause().stop().destroy();
    if (server != null) server.close();
  }

  /** Starts the remote-content stand-in where the arrays' remote playlist points. */
  void serve() {
    try {
      // Binds the fixed default port rather than any free one. A port that is already taken fails
      // the test as an AssertionError instead of an IOException.
      server = RemoteContentServer.start(RemoteContentServer.DEFAULT_PORT, new File("stubs/remote"));
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  Activity open() {
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    // The row position is the screen's index in SCREENS, so for example "Audio252322" clicks row
    // 1.
    shadowOf(main.getListView()).performItemClick(Arrays.asList(MainActivity.SCREENS).indexOf(screen));
    Intent intent = shadowOf(main).getNextStartedActivity();
    // Clearing the queue keeps this launcher start from being the intent that a test's later
    // getNextStartedActivity check returns.
    shadowOf(main).clearNextStartedActivities();
    try {
      // The controller is built with the very intent the launcher sent, so the screen reads the
      // same extras as a real launch.
      controller = Robolectric.buildActivity(
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
    // setup() drives create, start, resume and visible, and the pump then lets the Host deliver
    // the services the screen started or bound.
    activity = controller.setup().get();
    host.pump();
    return activity;
  }

  /** Leaves the screen as Back does and delivers what it started on the way out. */
  void close() {
    // The controller is nulled after destroy, so tearDown does not destroy the same screen twice.
    controller.pause().stop().destroy();
    controller = null;
    host.pump();
  }

  AudioService service() {
    return host.service(AudioService.class);
  }

  RecyclerView list() {
    return (RecyclerView) activity.findViewById(R.id.recycler);
  }

  String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  void click(int id) {
    activity.findViewById(id).performClick();
    host.pump();
  }

  void menu(int id) {
    shadowOf(activity).clickMenuItem(id);
    host.pump();
  }

  /** The first row of the type, scrolled into view once the list has it (remote rows: serve()). */
  int position(final AudioItem.Type type) {
    // A one-element array lets the anonymous Callable write the index back, and -1 means no row of
    // the type was seen yet.
    final int[] found = {-1};
    host.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        // Each call rescans from row 0 and tolerates a missing adapter, because the rows may not
        // have arrived yet. found[0] < 0 in the loop condition stops the scan at the first match.
        for (int i = 0; adapter != null && i < adapter.getItemCount() && found[0] < 0; i++) {
          if (adapter.getItem(i).type == type) found[0] = i;
        }
        return found[0] >= 0;
      }
    });
    list().scrollToPosition(found[0]);
    host.play(100); // lays the row out
    return found[0];
  }

  /** A row's view, scrolled into sight as the user would. */
  View rowView(int position) {
    list().scrollToPosition(position);
    host.pump();
    // findViewHolderForAdapterPosition gives null for a row that is not laid out, which is why the
    // scroll and pump come first.
    return list().findViewHolderForAdapterPosition(position).itemView;
  }

  /** Builds a row's context menu as a long press does. */
  ContextMenuBuilder contextMenu(int position) {
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    // createContextMenu fills the builder through the row's own context-menu listener, so no long
    // press or popup is needed.
    rowView(position).createContextMenu(menu);
    return menu;
  }

  /** Picks the item of the group in a row's context menu. */
  void contextItem(int position, int group) {
    ContextMenuBuilder menu = contextMenu(position);
    // Items are matched by group id, not item id. Only the first match is picked and delivered
    // through onContextItemSelected, as a real long-press pick is.
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.getGroupId() == group) {
        activity.onContextItemSelected(item);
        host.pump();
        return;
      }
    }
    throw new AssertionError("no context item in group " + group);
  }

  int string(String name) {
    // Looks up the screen name plus the suffix, so "Audio252320" with "_activity_title" finds
    // Audio252320_activity_title. getIdentifier gives 0 when no such string exists.
    return activity.getResources().getIdentifier(screen + name, "string", activity.getPackageName());
  }
}
