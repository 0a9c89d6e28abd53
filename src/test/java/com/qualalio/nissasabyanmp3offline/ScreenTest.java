/*
 * Runs each screen's player jobs through its views and menus and checks the result on the
 * AudioService the Host delivered as well as on the views. It covers launch and Up, the first
 * playlist, row taps, transport controls and seeking, shuffle and repeat with their saved
 * preferences, share, stop with its toast, and rotation. Most steps let 200 ms of play time pass
 * after an action, so the service has started or switched the track before the asserts.
 */
package com.qualalio.nissasabyanmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The player jobs of every screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest extends ScreenCase {
  public ScreenTest(String screen) {
    super(screen);
  }

  @Test
  public void launcherOpensScreenAndUpReturns() {
    open();
    Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
    // string() builds the screen's own resource name, so each screen is compared with its own
    // title rather than a shared one.
    assertEquals(activity.getString(string("_activity_title")), toolbar.getTitle().toString());
    menu(android.R.id.home);
    // Up must both start MainActivity and finish the screen, not only finish it.
    assertEquals(MainActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void freshLaunchListsTracksAndPlaysTrackZero() {
    open();
    host.play(200);
    // Track 0 plays after launch with no tap, and the list holds two rows.
    assertEquals(2, list().getAdapter().getItemCount());
    assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
    assertEquals(0, service().getPlaylist().getCurrentIndex());
    assertEquals(service().getNowPlayingText(), text(R.id.track_title));
  }

  @Test
  public void tappedRowPlays() {
    open();
    // Row 1 is already laid out after open(), so its holder is clicked directly without scrolling.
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
    // The total time is shown as m:ss, so the first track's length of about three seconds reads
    // 0:03.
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
    // Calls the listener directly with fromUser true, as a drag would. 2000 is a position in
    // milliseconds, so the current time then reads 0:02.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
    host.pump();
    // The check uses >= because playback may move the position on after the seek.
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
    // Reading the file back shows that the last choice of each mode, made through the menu, was
    // stored as its enum name and replaced the indicator clicks before it.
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
    // Group 4 of the row's context menu shares that row, so the text must name row 1's track even
    // though track 0 is the one playing.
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
    // After stop there is no current track, so going to it shows the no_current_track toast
    // instead of moving the list.
    assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void rotationKeepsTitleAndTrack() {
    open();
    list().findViewHolderForAdapterPosition(1).itemView.performClick();
    host.play(200);
    String title = text(R.id.track_title);
    // recreate() gives a new activity instance, so activity is replaced before any view is read
    // again.
    activity = controller.recreate().get();
    host.play(200);
    assertEquals(title, text(R.id.track_title));
    assertEquals(1, service().getPlaylist().getCurrentIndex());
    assertTrue(service().isPlaying());
    assertNotNull(list().getAdapter());
  }
}
