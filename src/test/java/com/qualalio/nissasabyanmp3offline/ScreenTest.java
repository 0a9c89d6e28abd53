package com.qualalio.nissasabyanmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/** The screens' jobs, each run through the launcher and the services as the app joins them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return Arrays.asList(new Object[][] {{"Audio252320"}});
  }

  final String screen;
  Host host;
  ActivityController<? extends Activity> controller;
  Activity activity;

  public ScreenTest(String screen) {
    this.screen = screen;
  }

  @Before
  public void setUp() {
    host = new Host();
  }

  @After
  public void tearDown() {
    if (controller != null) controller.pause().stop().destroy();
  }

  Activity open() {
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    shadowOf(main.getListView()).performItemClick(Arrays.asList(MainActivity.SCREENS).indexOf(screen));
    Intent intent = shadowOf(main).getNextStartedActivity();
    try {
      controller = Robolectric.buildActivity(
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
    activity = controller.setup().get();
    host.pump();
    return activity;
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

  /** Builds a row's context menu as a long press does, and picks the item of the group. */
  void contextItem(int position, int group) {
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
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
    return activity.getResources().getIdentifier(screen + name, "string", activity.getPackageName());
  }

  @Test
  public void launcherOpensScreenAndUpReturns() {
    open();
    Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
    assertEquals(activity.getString(string("_activity_title")), toolbar.getTitle().toString());
    menu(android.R.id.home);
    assertEquals(MainActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void freshLaunchListsTracksAndPlaysTrackZero() {
    open();
    host.play(200);
    assertEquals(2, list().getAdapter().getItemCount());
    assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
    assertEquals(0, service().getPlaylist().getCurrentIndex());
    assertEquals(service().getNowPlayingText(), text(R.id.track_title));
  }

  @Test
  public void tappedRowPlays() {
    open();
    list().findViewHolderForAdapterPosition(1).itemView.performClick();
    host.play(200);
    assertEquals(1, service().getPlaylist().getCurrentIndex());
    assertTrue(service().isPlaying());
  }

  @Test
  public void transportControlsActOnServiceAndViewsFollow() {
    open();
    host.play(200);
    click(R.id.pause);
    assertTrue(service().isPaused());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    click(R.id.play);
    host.play(200);
    assertTrue(service().isPlaying());
    assertEquals("0:03", text(R.id.time_total));
    click(R.id.next);
    host.play(200);
    assertEquals(1, service().getPlaylist().getCurrentIndex());
    assertEquals(service().getPlaylist().getItem(1).title, service().getCurrentItem().title);
    assertEquals(service().getNowPlayingText(), text(R.id.track_title));
    click(R.id.prev);
    host.play(200);
    assertEquals(0, service().getPlaylist().getCurrentIndex());
    SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
    host.pump();
    assertTrue(service().getCurrentPosition() >= 2000);
    assertEquals("0:02", text(R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatChangeServiceAndAreKept() {
    open();
    click(R.id.indicator_shuffle);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
    menu(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    menu(R.id.shuffle_mode_off);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
    android.content.SharedPreferences preferences = activity.getSharedPreferences(
        "com.qualalio.nissasabyanmp3offline.AudioActivity", Context.MODE_PRIVATE);
    assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
    assertEquals("SEQUENTIAL", preferences.getString("PLAYLIST_MODE", null));
  }

  @Test
  public void shareFromMenuAndRowSendsListeningToText() {
    open();
    host.play(200);
    menu(R.id.share);
    Intent shared = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, shared.getAction());
    assertEquals(activity.getString(R.string.listening_to, service().getNowPlayingText()),
        shared.getStringExtra(Intent.EXTRA_TEXT));
    contextItem(1, 4);
    shared = shadowOf(activity).getNextStartedActivity();
    String title = service().getPlaylist().getItem(1).title;
    assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(title));
  }

  @Test
  public void stopItemStopsAndGotoCurrentTrackShowsToast() {
    open();
    host.play(200);
    menu(R.id.stop);
    assertTrue(service().isStopped());
    menu(R.id.goto_current_track);
    assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void rotationKeepsTitleAndTrack() {
    open();
    list().findViewHolderForAdapterPosition(1).itemView.performClick();
    host.play(200);
    String title = text(R.id.track_title);
    activity = controller.recreate().get();
    host.play(200);
    assertEquals(title, text(R.id.track_title));
    assertEquals(1, service().getPlaylist().getCurrentIndex());
    assertTrue(service().isPlaying());
    assertNotNull(list().getAdapter());
  }
}
