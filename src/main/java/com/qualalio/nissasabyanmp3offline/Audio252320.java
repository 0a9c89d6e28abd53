/*
 * Shows one fixed audio playlist and keeps its list rows, seek bar, play/pause buttons and title
 * in step with a bound playback service and a bound cache service. The playlist is either built at
 * once from resource arrays, or loaded or expanded by the playlist manager service, which answers
 * through broadcasts. Receivers registered in onStart and removed in onStop feed service events
 * into the UI, and a background task reconciles each row's cache flags with files on disk and with
 * the current playback. Context menu entries carry the track position as the item id and the
 * action as the group id. Ringtone actions first pass through write-settings and storage
 * permission steps, which hold their request in pendingRequestCode and pendingRequestArg until a
 * result arrives.
 */
package com.qualalio.nissasabyanmp3offline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio252320 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
    PlaylistAdapter.OnTrackLongPressListener {
  private static boolean firstLaunch = true;
  /**
   * Shared by every instance of this activity; the only caller is isParentReachable.
   */
  private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
  private static String getEventKey() {
    // Lower-casing the literal gives the key "audio_event".
    return "Audio".toLowerCase() + "_event"; //$NON-NLS-1$
  }

  /**
   * -1 means the label resource has not been resolved yet; onCreate fills it in, and the share
   * paths use it for their fallback text when no track can be described.
   */
  int appNameRes = -1;
  /**
   * Set when playerConnection connects and cleared in onDestroy, so most methods check it for null
   * before use.
   */
  private AudioService audioService;
  /**
   * Holds the last text passed to setTitleText. It is kept across restarts in the instance state,
   * and compared with the no_track string to decide whether a stop should blank the title.
   */
  private String statusText;
  private int toolbarColor;
  /**
   * -1 means nothing is pending. Codes 1, 2 and 3 select ringtone, notification sound and alarm
   * sound, and the matching arg is the playlist position. Both fields go back to -1 once the
   * request is carried out or declined.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestArg = -1;
  /**
   * Set to true when a configuration instance is retained and cleared again in onPause.
   */
  private boolean retainingConfig;
  /**
   * Replaced in onStart by the player type read from PodcastPreferences.
   */
  private PlayerType playMode = PlayerType.STREAM;
  /**
   * Runs once the playback service is bound. It takes the service instance, then either adopts the
   * service's playlist or gives the service this one, and may start the first track.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName component, IBinder binder) {
      // The service object is taken from the binder's serviceRef; every later call on audioService
      // depends on this cast succeeding.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // Refreshing here lets the seek bar show the current position at once, without waiting for a
      // POSITION_CHANGED broadcast.
      updateSeekBar();
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkHelper != null) blinkHelper.start();
      }
      if (playlist != null) {
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          // If the service already holds a non-empty list that is the same playlist, the service's
          // object replaces ours, so both sides share one current index and one order. If it holds
          // a different non-empty list, nothing is handed over, and the service keeps playing that
          // list.
          if (servicePlaylist != null && servicePlaylist.size() != 0) {
            if (playlist.isSamePlaylist(servicePlaylist)) {
              playlist = servicePlaylist;
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null) adapter.setPlaylist(servicePlaylist);
            }
          } else {
            // The service has no tracks yet, so it takes this activity's playlist without starting
            // playback.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
          }
          // autoPlayPending is true only on a fresh launch (no saved state), so a rotation
          // does not restart playback at track 0.
          if (autoPlayPending) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||, so track 0 plays when the service is stopped, or when it
            // is paused on another list. For example, a service paused on this same playlist is
            // left alone.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
              playTrackAt(0);
            }
            autoPlayPending = false;
          }
        }
      }
      // Both indicators read their modes from the shared preferences, so they show the stored
      // choice whichever playlist the service holds.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName component) {
      serviceBound = false;
    }
  };
  private AudioCacheService cacheService;
  /**
   * Runs once the cache service is bound. It asks the service for this screen's cache file and
   * then brings the rows in step with it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName component, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      cacheService.requestCache("Audio252320_cache.dat");
      // runCacheTask does nothing until the playlist exists as well; setupAdapter calls it again
      // once the list arrives.
      runCacheTask();
    }

    @Override
    public final void onServiceDisconnected(ComponentName component) {
      cacheBound = false;
      cacheClient = null;
    }
  };
  /**
   * True only between onServiceConnected and the unbind in onStop or onServiceDisconnected.
   */
  private boolean serviceBound = false;
  /**
   * True from the bindService call on, which keeps onStart from binding twice and lets onStop
   * unbind even before the connection has completed.
   */
  private boolean bindRequested = false;
  /**
   * These four flags decide both which context menu entries onTrackLongPress adds and whether
   * onContextItemSelected acts on them.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean showShareAction = true;
  private boolean blinkOn = false;
  /**
   * Each receiver is non-null only while it is registered, that is, between onStart and onStop.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Created with the activity, so any Runnable posted to it runs on the main thread.
   */
  private final Handler uiHandler = new Handler();
  /**
   * Toggles the current-time label on each tick to make it blink while paused. Callers that stop
   * it also force the label visible, so it cannot be left hidden; onDestroy only stops it.
   */
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        // Flipping after each tick alternates the label between visible and invisible, one state
        // per tick.
        blinkOn = !blinkOn;
      }
    }
  });
  /**
   * Only the most recent task is kept; runCacheTask cancels the previous one before starting
   * another, and onStop cancels it.
   */
  private CacheCleanupTask cacheTask;
  /**
   * Moves the seek bar and the time label to the player position, then posts itself again after
   * 1000 ms. The chain ends by itself once the service reports it is not playing.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) return;
      if (seekBar == null) return;
      int playerPosition = audioService.getCurrentPosition();
      // -1 means the player has no position; the label then falls back to 0:00.
      if (playerPosition != -1) {
        seekBar.setProgress(playerPosition);
        setCurrentTimeText(TimeFormatter.format(playerPosition));
      } else {
        seekBar.setProgress(playerPosition);
        setCurrentTimeText("0:00");
      }
      if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
    }
  };
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Stays null until onCreateOptionsMenu finds the refresh item, and also when refreshAction
   * removes that item.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when the spinner is requested before the menu exists, so onCreateOptionsMenu can start it
   * later; it is also kept across restarts.
   */
  private boolean progressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
   * playlists.
   */
  private boolean refreshAction;
  /**
   * True while the track info dialog (id 2) is shown; its OK and cancel handlers set it back to
   * false.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheServiceBinding cacheClient;
  private boolean cacheBound;
  /**
   * These views are looked up on first use and cached. onStop clears titleView and seekBar, so
   * they are looked up again after a restart.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;

  private ImageButton playButton;

  private ImageButton pauseButton;

  /**
   * Builds the share text for one item. The title is followed by whichever of artist, album and
   * year are non-empty, in brackets and joined by commas, and then the uri if it is a shareable
   * link. For example, title "Song", artist "A", album "B" and no year gives "Song (A, B)". With
   * no title the uri alone is used, and a null item gives an empty message, which is still wrapped
   * in listening_to.
   */
  private String describeItem(AudioItem audioItem) {
    String message = "";
    if (audioItem != null) {
      if (audioItem.title != null && audioItem.title.length() > 0) {
        message += audioItem.title;
        boolean haveArtist = audioItem.artist != null && audioItem.artist.length() > 0;
        boolean haveAlbum = audioItem.album != null && audioItem.album.length() > 0;
        boolean haveYear = audioItem.year != null && audioItem.year.length() > 0;
        if (haveArtist || haveAlbum || haveYear) {
          message += " (";
          if (haveArtist) {
            message += audioItem.artist;
            if (haveAlbum) message += ", " + audioItem.album;
            if (haveYear) message += ", " + audioItem.year;
          } else if (haveAlbum) {
            message += audioItem.album;
            if (haveYear) message += ", " + audioItem.year;
          } else if (haveYear) {
            message += audioItem.year;
          }
          message += ")";
        }
        if (audioItem.isShareableLink()) {
          if (message.length() > 0) message += " ";
          message += audioItem.uri;
        }
      } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
        message += audioItem.uri;
      }
    }
    return getString(R.string.listening_to, message);
  }

  /**
   * One Toast is reused, so quick taps replace its text instead of stacking several toasts.
   */
  private Toast toast = null;
  /**
   * applyToolbarTheme recomputes both colors; until then these defaults tint the controls.
   */
  private int accentColor = 0xDFFFFFFF;
  private int iconTintColor = 0xDFFFFFFF;
  /**
   * Kept after onCreateDialog inflates it, so that onPrepareDialog and onSaveInstanceState can
   * reach the dialog's child views.
   */
  private View trackInfoView;
  /**
   * The trackInfo fields are filled by showTrackInfo, drawn into dialog 2 by onPrepareDialog, and
   * saved and restored with the instance state so the dialog survives a restart.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info dialog 3 is loading; it is null when no load is running. It is saved in
   * the instance state so a restart can run the load again.
   */
  AudioItem gettingTrackItem;
  /**
   * The running info loader. It is cancelled from the progress dialog's cancel handler and from
   * onDestroy.
   */
  TrackInfoLoader trackInfoTask;
  /**
   * A uri equal to this value makes hasNewHtml false, so onPrepareDialog shows a live stream's
   * info without a shoutcast lookup.
   */
  volatile String lastBadHtml;
  /**
   * Decides whether the playlist goes through the manager's load and expand steps or is built
   * directly from the resource arrays.
   */
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  /**
   * The display rotation recorded in onCreate.
   */
  private int lastRotation = -1;

  /**
   * Handles cache service broadcasts: a loaded cache map, a status change, and the download
   * results that may start playback.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.LOADED".equals(action)) {
        // A loaded map may flag files that are gone since it was saved.
        runCacheTask();
      } else if ("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.STATUS_CHANGE"
          .equals(action)) {
        // The rows show the cached flags, which change along with the status.
        if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
      } else if (playlist != null
          && intent.getBooleanExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY", false)) {
        // DOWNLOADED or ALREADY_IN_CACHE after "download and play": the track plays from the cache.
        int index = playlist.indexOfUri(
            intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI"));
        // indexOfUri returns -1 when the uri is not in this playlist; in that case nothing plays.
        if (index != -1) playTrackAt(index);
      }
    }
  }

  /**
   * Registered in onStart for the ringtone service's two result actions.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.qualalio.nissasabyanmp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.qualalio.nissasabyanmp3offline.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Asks the playlist manager to read the saved JSON copy, passing maxAgeMilliseconds along as an
   * extra. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
   * PlaylistManagerReceiver call expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent loadIntent = new Intent(
        "com.qualalio.nissasabyanmp3offline.Audio252320.PlaylistManager.action.LOAD",
        null, this, Audio252320_PlaylistManager.class);
    loadIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME",
        "Audio252320_playlist.json");
    loadIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMilliseconds);
    startService(loadIntent);
  }

  /**
   * Fills the trackInfo fields from the item and the optional shoutcast data, closes progress
   * dialog 3 and opens dialog 2. It clears the loader fields first, so a restart after this point
   * does not run the load again. The dialog work is posted to uiHandler, so it runs on the main
   * thread.
   */
  void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
    trackInfoTask = null;
    gettingTrackItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public final void run() {
          //noinspection deprecation
          removeDialog(3);
          // The empty sentinel is compared by reference and counts as no shoutcast data.
          if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
              // Example: title "Radio" with song title "Live" gives "Radio", two line separators,
              // then "Live".
              trackInfoTitle = audioItem.title + newLine + newLine + shoutcastInfo.getSongTitle();
            } else {
              trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast = "";
            // A non-zero status reads as online. Listener counts and bitrate follow, each on its
            // own line.
            trackInfoShoutcast += shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online)
                : getString(R.string.metadata_status_offline);
            trackInfoShoutcast +=
                newLine + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                    shoutcastInfo.uniqueListeners);
            trackInfoShoutcast +=
                newLine + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
            trackInfoShoutcast +=
                newLine + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
            trackInfoShoutcast += newLine + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
          } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }
          // These sections are emptied, so onPrepareDialog hides the artist, album and year
          // sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          //noinspection deprecation
          showDialog(2);
          hasNewHtml(audioItem.uri);
        }
      });
    }
  }

  /**
   * SHUFFLE keeps the current drawable and applies the accent tint. SEQUENTIAL and any other value
   * reset the drawable and apply the secondary icon tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (shuffleMode) {
        case SEQUENTIAL: {
          shuffleIndicator.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE: {
          shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          shuffleIndicator.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
      }
    }
  }

  /**
   * Applies the mode to this activity's playlist and to the service's playlist, redraws the
   * indicator and stores the mode under PLAYLIST_MODE in the shared preferences.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
    }
    if (audioService != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        servicePlaylist.shuffleMode = shuffleMode;
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
          // The service's list is shuffled only when its order differs from ours, or when this
          // activity has no playlist. When both hold the same object, it was already shuffled a
          // few lines above.
          if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
            servicePlaylist.shuffle();
          }
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences =
        getSharedPreferences("com.qualalio.nissasabyanmp3offline.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so getShuffleMode reads the new value at once.
        editor.commit();
      }
    }
    // Menu selections pass null, so only the indicator taps show a toast.
    if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
  }

  /**
   * OFF and unknown values show the plain repeat icon with the icon tint. ONE_TRACK switches to
   * the repeat-one drawable, and ALL_TRACKS keeps the plain drawable; both use the accent tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (repeatMode) {
        case OFF: {
          repeatIndicator.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK: {
          repeatIndicator.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          repeatIndicator.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          repeatIndicator.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
      }
    }
  }

  /**
   * Applies the mode to the service and to this activity's playlist, redraws the indicator and
   * stores the mode under REPEAT_MODE, the key getRepeatMode reads.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) audioService.setRepeatMode(repeatMode);
    if (playlist != null) playlist.repeatMode = repeatMode;
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences =
        getSharedPreferences("com.qualalio.nissasabyanmp3offline.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
  }

  /**
   * Null or empty messages are ignored; otherwise the one cached Toast is created on first use and
   * shown with the new text.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Mirrors playback broadcasts in the controls. Every broadcast is ignored unless the service
   * holds this activity's playlist, so playback of another list does not drive these views.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isCurrentPlaylistPlaying()) return;
      if ("com.qualalio.nissasabyanmp3offline.broadcast.STATE_CHANGED".equals(action)) {
        String extraState =
            intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.STATE");
        intent.getIntExtra("com.qualalio.nissasabyanmp3offline.extra.PLAYER_TYPE", 0);
        // An absent or unknown state string makes valueOf throw.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(extraState);
        switch (playbackState) {
          case Stopped: {
            // seekBar may have been cleared by onStop, so it is looked up again here.
            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkHelper != null && currentTimeView != null) {
              blinkHelper.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // Stopping clears the title, unless the title already shows no_track.
            if(statusText != null && !statusText.equals(getString(R.string.no_track))) setTitleText("");
            break;
          }
          case Preparing: {
            // While preparing, the title shows the new track's text, and the pause button is shown
            // before the audio starts.
            if (audioService != null) setTitleText(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            if (blinkHelper != null && currentTimeView != null) {
              blinkHelper.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          }
          case Playing: {
            // updateSeekBar sets the new track's duration and starts the one-second progress
            // updates.
            updateSeekBar();
            updatePlayPauseButtons(true);
            if (blinkHelper != null && currentTimeView != null) {
              blinkHelper.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          }
          case Paused: {
            updatePlayPauseButtons(false);
            // While paused the time label blinks. Every other state stops the blinking and forces
            // the label visible.
            if (blinkHelper != null) blinkHelper.start();
            break;
          }
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The rows show each track's playback state, so they are redrawn after every state change.
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.qualalio.nissasabyanmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.qualalio.nissasabyanmp3offline.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.qualalio.nissasabyanmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.NOW_PLAYING_TEXT");
        // An absent or empty text becomes no_track. A real text is blanked while the service is
        // stopped, which matches the Stopped case above.
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTitleText(text);
      } else if ("com.qualalio.nissasabyanmp3offline.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.qualalio.nissasabyanmp3offline.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.ERROR_MESSAGE");
        if (error != null) setTitleText(error);
      }
    }
  }

  /**
   * Shows exactly one of the two buttons. Pause shows only when isPlaying is true and the service
   * holds this playlist; in every other case play shows.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    final boolean playing = isPlaying && isCurrentPlaylistPlaying();
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (!playing) {
        pauseButton.setVisibility(View.GONE);
      } else {
        pauseButton.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Returns false for a null uri and for the uri stored in lastBadHtml.
   */
  private boolean hasNewHtml(String uri) {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * Second step of the ringtone actions. Without storage permission it asks for it, through a
   * rationale dialog when the system says one should be shown, and returns; the result then
   * arrives in onRequestPermissionsResult under the same code. With permission granted it runs the
   * action at once: code 1 sets the ringtone, 2 the notification sound and 3 the alarm sound.
   */
  private void requestWriteStorageAndSave(final int requestCode, final int requestArg) {
    pendingRequestCode = requestCode;
    pendingRequestArg = requestArg;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String alert = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case Dialog.BUTTON_POSITIVE: {
                ActivityCompat.requestPermissions(Audio252320.this,
                    new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, pendingRequestCode);
                break;
              }
              // The negative button drops the pending request.
              default: {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
              }
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
          }
        };
        showPermissionDialog(alert, listener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this, new String[] {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, requestCode);
      }
      return;
    }
    // Any other code does nothing here, but the pending fields are still cleared below.
    switch (requestCode) {
      case 1: {
        setRingtoneFromItem(requestArg, RingtoneManager.TYPE_RINGTONE);
        break;
      }
      case 2: {
        setRingtoneFromItem(requestArg, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case 3: {
        setRingtoneFromItem(requestArg, RingtoneManager.TYPE_ALARM);
        break;
      }
    }
    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; dismissing with
   * back goes to cancelListener.
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
        .show();
  }

  /**
   * -1 means the accent is taken from the foreground color of the toolbar_theme attribute; any
   * other value is used as the accent color directly. The icon tint starts equal to the accent and
   * becomes the theme's secondary color when the attribute resolves. For example, with -1 and an
   * unresolved attribute (0), both keep their previous values.
   */
  private void applyToolbarTheme(int toolbarTheme) {
    if (toolbarTheme == -1) {
      int swatchTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (swatchTheme != 0) {
        accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, swatchTheme));
      }
    } else {
      accentColor = toolbarTheme;
    }
    iconTintColor = accentColor;
    int swatchTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (swatchTheme != 0) {
      iconTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, swatchTheme), accentColor);
    }

    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    // These local lookups shadow the cached fields of the same names, so those caches are left
    // unchanged.
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) titleView.setTextColor(accentColor);
    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setTextColor(accentColor);
    ImageView prevIcon = (ImageView) findViewById(R.id.prev);
    if (prevIcon != null) prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    ImageView nextIcon = (ImageView) findViewById(R.id.next);
    if (nextIcon != null) nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) shuffleIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) repeatIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
    TextView totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) totalTimeView.setTextColor(accentColor);
  }

  /**
   * Checks run in this order: external storage mounted, playlist present, valid index, not a live
   * stream, and, for a ringtone only, a phone service. Each failure shows a long toast. When all
   * pass, the item, the playlist folder and the type go to SetRingtoneService, which broadcasts
   * RINGTONE_SET or ERROR.
   */
  private void setRingtoneFromItem(int position, int type) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist != null) {
      AudioItem audioItem = null;
      if (playlist.isValidIndex(position)) audioItem = playlist.getItem(position);
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          String message =
              getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
          Intent setRingtoneIntent = new Intent(Audio252320.this, SetRingtoneService.class);
          setRingtoneIntent.putExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.AUDIO_ITEM",
              audioItem);
          setRingtoneIntent.putExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.AUDIO_FOLDER",
              playlist.folder);
          setRingtoneIntent.putExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.RINGTONE_TYPE",
              type);
          Audio252320.this.startService(setRingtoneIntent);
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types that setRingtoneFromItem receives are accepted; any other
   * value throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    String message;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        message = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        message = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        message = getString(R.string.alarm_sound);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return message;
  }

  /**
   * -1 for albumColor leaves the controls background unchanged; the toolbar theme is applied
   * either way.
   */
  @Override
  protected void onToolbarSwatchReady(int albumColor, int toolbarTheme) {
    if (albumColor != -1) {
      toolbarColor = albumColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
    }
    applyToolbarTheme(toolbarTheme);
  }

  /**
   * The text view is looked up on first use and cached.
   */
  private void setTotalTimeText(String text) {
    if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) totalTimeView.setText(text);
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setText(text);
  }

  private void setTitleText(String text) {
    // Recording the text here lets the Stopped handling and onSaveInstanceState see what the title
    // shows.
    statusText = text;
    if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) titleView.setText(text);
  }

  /**
   * True only when both objects exist and the service holds the same playlist. It does not look at
   * the playback state, so a paused or stopped service holding this list still counts.
   */
  private boolean isCurrentPlaylistPlaying() {
    if (audioService == null) return false;
    if (playlist == null) return false;
    return playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * The item is fetched through the adapter, so nothing plays before setupAdapter has created one.
   * The service gets this playlist and a play intent carrying TRACK_INDEX.
   */
  private void playTrackAt(int trackIndex) {
    if (playlist != null) playlist.setCurrentIndex(trackIndex);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;
    if (trackItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent playIntent =
            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);
        // Clearing titleView makes updateSeekBar write the new now-playing text into the title.
        titleView = null;
        // The play intent also serves for the bind when the service is not bound yet.
        if (!serviceBound) {
          bindRequested = true;
          bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  /**
   * The manager's current playlist is set to an expander built without resource entries. The
   * resource array ids travel as extras, and the manager is asked to save once it has expanded.
   * The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent(
        "com.qualalio.nissasabyanmp3offline.Audio252320.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio252320_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.playlistId = "Audio252320/playlist_733131_245788_252320";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = this.getClass().getName();
    Audio252320_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio252320_track_files);
    expandIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio252320_track_titles);
    expandIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio252320_track_descriptions);
    expandIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio252320_track_types);
    expandIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME",
        "Audio252320_playlist.json");
    expandIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(expandIntent);
    showRefreshSpinner();
  }

  /**
   * The adapter is created on the first call and only given the new playlist after that. Then the
   * scroll position that savePlaybackState stored is restored.
   */
  private void setupAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
            R.layout.audio_list_row_audio252320));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) adapter.setPlaylist(playlist);
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        int listIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
      }
      // Same first-track rule as in onServiceConnected; whichever runs first with both a playlist
      // and a service does the auto-play and clears the flag.
      if (autoPlayPending && playlist != null && audioService != null) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrackAt(0);
        }
        autoPlayPending = false;
      }
      // Now that the list exists, the cache flags can be reconciled if the cache service is
      // already bound.
      runCacheTask();
    }
  }

  /**
   * The playlist travels through the manager's static current-playlist slot, so it must be set
   * before the save intent is started.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent(
        "com.qualalio.nissasabyanmp3offline.Audio252320.PlaylistManager.action.SAVE", null, this,
        Audio252320_PlaylistManager.class);
    saveIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME",
        "Audio252320_playlist.json");
    Audio252320_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  // Hands a newly loaded playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepareComparison();
        // When the service's list does not match ours, the new list must be the same playlist as
        // the service's, or nothing is handed over. The current index is then taken from the
        // service's list if its item at that index is the item playing; otherwise the playing item
        // is searched in the new list by item, then by uri. Example: the service plays a track
        // with uri u, and u is at index 4 in the new list, so index 4 becomes current.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copying the service's state lets savePlaybackState store what the player is actually
        // doing.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Applies the playlist manager's results. Loaded and expanded lists replace this playlist and
   * keep the stored modes. A list that fails to load triggers an expansion, and errors only stop
   * the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.qualalio.nissasabyanmp3offline.Audio252320.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Computed before the playlist is replaced; a service with no playlist yet counts as the
        // same.
        boolean sameService = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio252320_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          // The stored preferences take precedence over the modes saved in the file.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded copy is written back through the manager.
          savePlaylist();
          if (sameService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateSeekBar();
          if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkHelper != null) blinkHelper.start();
            }
          }
        }
      } else if ("com.qualalio.nissasabyanmp3offline.Audio252320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        expandPlaylist();
      } else if ("com.qualalio.nissasabyanmp3offline.Audio252320.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same steps as the loaded case, but without savePlaylist, because the expand intent
        // already asked the manager to save.
        boolean sameService = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio252320_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (sameService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        hideRefreshSpinner();
      } else if ("com.qualalio.nissasabyanmp3offline.Audio252320.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.qualalio.nissasabyanmp3offline.Audio252320.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String statusStr =
            intent.getStringExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // An unknown status name makes valueOf throw. Only ERROR_EXPANDING stops the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Once both the list and the cache service are there, shows the cache in the rows and runs the
   * task that brings the cached flags and row states in step.
   */
  private void runCacheTask() {
    if (playlist != null && cacheService != null) {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setCache(cacheService);
      // Only one task runs over the cache at a time.
      if (cacheTask != null) cacheTask.cancel(true);
      cacheTask = new CacheCleanupTask();
      cacheTask.owner = this;
      cacheTask.execute();
    }
  }

  /**
   * The raw AsyncTask reads the owner's fields from its background thread. owner must be set
   * before execute, as runCacheTask does. The result is a Boolean that tells whether any cache
   * entry changed.
   */
  final class CacheCleanupTask extends AsyncTask {
    Audio252320 owner;

    @Override
    protected final Object doInBackground(Object[] objects) {
      boolean changed = false;
      if (owner.playlist != null && owner.cacheService != null) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        // With a service bound, every item gets the completeness check, the queued-download start
        // and the playback status; without one, only the completeness check runs.
        if (owner.audioService != null) {
          boolean playing = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // When the service holds another list, no item counts as current.
          AudioItem currentItem =
              playing ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int count = owner.playlist.size();
          for (int position = 0; position < count && !isCancelled(); position++) {
            AudioItem audioItem = owner.playlist.getItem(position);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean isCurrent = audioItem.isSameTrackAs(currentItem);
              if (owner.cacheService.containsItem(uri)) {
                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                // An entry marked complete is reset when caching is off or when its file is gone.
                if (cacheItem.complete) {
                  boolean fileExists = owner.cacheService != null && uri != null
                      && uri.length() > 0
                      && new File(owner.cacheService.getFilePath(uri)).exists();
                  if (!(cacheEnabled && fileExists)) {
                    owner.cacheService.setComplete(uri, false);
                    changed = true;
                  }
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items start downloading when auto-download is on, but only if they are
                // cacheable and not live streams.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isCacheable()) {
                    if(!audioItem.type.isLiveStream()) {
                      owner.cacheService.download(audioItem.uri, false, false);
                    }
                  }
                } else if (state == CacheItem.CacheState.PLAYING
                    || state == CacheItem.CacheState.STREAMING) {
                  // A PLAYING or STREAMING mark on anything but the item now playing becomes
                  // STOPPED. Example: in a three-item list playing item 1, a stale PLAYING on item
                  // 2 is reset.
                  if (!playing || !isCurrent) {
                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current item is marked STREAMING or PLAYING depending on where the service
              // plays from, or PAUSED; a stopped service leaves its mark as it is.
              if (playing && isCurrent) {
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (owner.audioService.isPaused()) {
                  owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          int count = owner.playlist.size();
          for (int position = 0; position < count && !isCancelled(); position++) {
            AudioItem audioItem = owner.playlist.getItem(position);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (owner.cacheService.containsItem(uri)) {
                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                if (cacheItem.complete) {
                  boolean fileExists = owner.cacheService != null && uri != null
                      && uri.length() > 0
                      && new File(owner.cacheService.getFilePath(uri)).exists();
                  if (!(cacheEnabled && fileExists)) {
                    owner.cacheService.setComplete(uri, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object changedObject) {
      boolean changed = ((Boolean) changedObject).booleanValue();
      // A cancelled task does not touch the rows, and an unchanged run does not redraw them.
      if (!isCancelled() && changed) {
        if (owner.recyclerView != null) {
          RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /**
   * Before the menu exists, the request is only remembered; onCreateOptionsMenu starts the spinner
   * once the refresh item is there.
   */
  private void showRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  private void hideRefreshSpinner() {
    if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
    progressPending = false;
  }

  /**
   * The view is looked up again on every call. The bar is disabled unless the service holds this
   * playlist. Otherwise its maximum is the track duration, the progress and both time labels are
   * set, the one-second updater starts while playing, and a listener is attached that seeks only
   * on the user's moves.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) return;
    if (audioService == null || !isCurrentPlaylistPlaying()) {
      seekBar.setEnabled(false);
    } else {
      seekBar.setEnabled(true);
      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());
        // titleView is null after playTrackAt and onStop, so the title is rewritten exactly then.
        if (titleView == null) setTitleText(audioService.getNowPlayingText());
        int playerPosition = audioService.getCurrentPosition();
        if (playerPosition != -1) {
          seekBar.setProgress(playerPosition);
          setCurrentTimeText(TimeFormatter.format(playerPosition));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        int playerDuration = audioService.getDuration();
        // A duration of -1 shows 0:00 as the total.
        if (playerDuration != -1) {
          setTotalTimeText(TimeFormatter.format(playerDuration));
        } else setTotalTimeText("0:00");
        if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
      } else seekBar.setProgress(0);
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            // Dragging while another list plays only changes the label; the player is not moved.
            if (isCurrentPlaylistPlaying()) audioService.seekTo(progress);
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
      });

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private boolean hasPhoneService() {
    TelephonyManager manager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // Returns true also when no TelephonyManager is available, and false only for a device with
    // PHONE_TYPE_NONE.
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private boolean canWriteSettings() {
    // Before Android M no separate grant exists, so the answer is always true there.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * First step of the ringtone actions when system settings may not be written. OK opens the
   * system write-settings screen for this package with request code 50, and onActivityResult
   * continues from there. Cancel and back drop the pending request.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int requestArg) {
    pendingRequestCode = requestCode;
    pendingRequestArg = requestArg;
    String alert = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case Dialog.BUTTON_POSITIVE: {
            Intent permissionIntent =
                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            permissionIntent.setData(Uri.parse("package:com.qualalio.nissasabyanmp3offline"));
            startActivityForResult(permissionIntent, 50);
            break;
          }
          default: {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
          }
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    };
    showPermissionDialog(alert, listener, cancelListener);
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 comes from requestWriteSettingsPermission. If the grant is now present and a request
    // is pending, the storage step runs next; otherwise the pending request is dropped.
    switch (requestCode) {
      case 50: {
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingRequestArg != -1) {
            requestWriteStorageAndSave(pendingRequestCode, pendingRequestArg);
          }
        } else {
          pendingRequestCode = -1;
          pendingRequestArg = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    // Codes 1 to 3 come from requestWriteStorageAndSave. A grant runs the stored action on the
    // stored position, and a denial only clears it. The pending fields are cleared for every code.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  /**
   * The stored value takes precedence and defaults to OFF when the key is absent, so the fallbacks
   * below run only if no preferences object is returned. A stored name that is not an enum
   * constant makes valueOf throw.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences =
        getSharedPreferences("com.qualalio.nissasabyanmp3offline.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode
          .valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) repeatMode = playlist.repeatMode;
      else if (audioService != null) repeatMode = audioService.getRepeatMode();
      else repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same order as getRepeatMode: the stored PLAYLIST_MODE first, defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences =
        getSharedPreferences("com.qualalio.nissasabyanmp3offline.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(
          preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) shuffleMode = playlist.shuffleMode;
      else if (audioService != null) shuffleMode = audioService.getShuffleMode();
      else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row under listIndex, which setupAdapter scrolls back to,
   * together with the playlist's player state and current index. NO_POSITION, as for an empty or
   * unlaid list, is stored as 0.
   */
  private void savePlaybackState() {
    if (layoutManager == null) return;
    int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstVisiblePosition == RecyclerView.NO_POSITION) firstVisiblePosition = 0;
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putInt("listIndex", firstVisiblePosition);
        if (playlist != null) {
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio252320_activity_title);
    // The control bar is inflated from its stub before any control is looked up; if inflation
    // yields no view, the stub is hidden.
    ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlStub != null) {
      controlStub.setLayoutResource(R.layout.music_controls);
      controlStub.setInflatedId(View.NO_ID);
      View controlView = controlStub.inflate();
      if (controlView == null)
        controlStub.setVisibility(View.GONE);
    }
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) nextButton.setOnClickListener(this);
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameRes == -1) {
      appNameRes = LabelHelper.getDefaultLabelId(this);
    }
    boolean isTrackInfoReloading = false;
    // The track info state is restored. isTrackInfoReloading becomes true when the dialog was open
    // or a load was still running.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      isTrackInfoReloading = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackItem != null) isTrackInfoReloading = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) { setTitleText(statusText); }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    autoPlayPending = savedInstanceState == null;
    // When the manager is idle, an expandable playlist is loaded from its saved copy, passing a 0
    // max age when track info is being restored and one day otherwise. A non-expandable list is
    // built from the resource arrays and shown at once. While the manager is busy, no second job
    // starts, and the running job's broadcast delivers the list.
    if (!Audio252320_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio252320_track_types,
              R.array.Audio252320_track_files);
      if (playlistExpandable) {
        refreshAction = true;
        loadPlaylist(!showingTrackInfo && !isTrackInfoReloading ? DateUtils.DAY_IN_MILLIS : 0); // 24 hours
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio252320/playlist_733131_245788_252320";
        expander = expander.fromResources(this, R.array.Audio252320_track_files,
            R.array.Audio252320_track_titles,
            R.array.Audio252320_track_descriptions,
            R.array.Audio252320_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        playlist = expander.build();
        setupAdapter();
      }
    } else {
      // On a fresh start playlistExpandable is not in any bundle, so it is computed here.
      if (savedInstanceState == null) {
        refreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio252320_track_types, R.array.Audio252320_track_files);
      }
      if (Audio252320_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, adLayout);
    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // The theme attribute sets the colors until onToolbarSwatchReady supplies a swatch.
    applyToolbarTheme(-1);
  }

  @SuppressWarnings("deprecation")
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 2:
        LayoutInflater factory = LayoutInflater.from(this);

        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackItem = null;
              //noinspection deprecation
              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else menu.removeItem(R.id.share);
    if (refreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) showRefreshSpinner();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (blinkHelper != null) blinkHelper.stop();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    // Share uses the service's now-playing text whenever the service has a track, even from
    // another list, and adds the uri if it is a shareable link. Otherwise the playlist's current
    // item is described. Example: now playing "X" with a shareable uri u gives listening_to("X")
    // followed by " u".
    switch (item.getItemId()) {
      case R.id.share: {
        String message = "";
        if (audioService != null && audioService.hasTrack()) {
          String itemText = audioService.getNowPlayingText();
          if (itemText != null && itemText.length() > 0
              && !itemText.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, itemText);
          }
          AudioItem selectedItem = audioService.getCurrentItem();
          if (selectedItem != null && selectedItem.isShareableLink()) {
            if (message.length() > 0) message += " ";
            message += selectedItem.uri;
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            message = describeItem(playlist.getCurrentItem());
          }
        }
        if (message.length() == 0)
          message =
              getString(R.string.listening_to, LabelHelper.getLabel(this, appNameRes));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      case R.id.refresh: {
        // The scroll position is saved before the list is rebuilt.
        savePlaybackState();
        expandPlaylist();
        getEventKey();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this,
              audioService.getClass()));
        }
        handled = true;
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      // The two shuffle cases leave handled false, so the item is also passed to super.
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the scroll position and the player state each time the screen leaves the foreground.
    savePlaybackState();
    retainingConfig = false;
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleText.setText(trackInfoTitle);
            } else {
              titleText.setText(getString(R.string.track_has_no_title));
            }
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistDivider = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistDivider != null) artistDivider.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumDivider = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumDivider != null) albumDivider.setVisibility(View.GONE);
            if (albumText != null) albumText.setVisibility(View.GONE);
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearDivider = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearDivider != null) yearDivider.setVisibility(View.GONE);
            if (yearText != null) yearText.setVisibility(View.GONE);
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView =
                  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the dialog has laid out its text.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
          }
        }
        break;
      case 3:
        final AudioItem currentItem = gettingTrackItem;
        if (currentItem != null) {
          // Live streams get the shoutcast lookup unless their uri is the one in lastBadHtml, in
          // which case only the item's own fields are shown.
          if (currentItem.type.isLiveStream()) {
            if (hasNewHtml(currentItem.uri)) {
              gettingTrackItem = currentItem;
              ShoutcastInfoLoader.ResultListener listener = new Audio252320_ShoutcastInfoCallback(this, currentItem);
              ShoutcastInfoLoader loader = new ShoutcastInfoLoader(listener);
              trackInfoTask = loader;
              loader.execute(new String[] {
                  currentItem.uri
              });
            } else {
              showTrackInfo(currentItem, ShoutcastInfo.empty());
            }
          } else {
            gettingTrackItem = currentItem;
            final TrackInfoListener trackListener = new Audio252320_TrackInfoCallback(this, currentItem);
            // Assets are read through a file descriptor from the asset manager; any other item is
            // read by its uri.
            if (currentItem.isAsset()) {
              AssetInfoLoader loader = new AssetInfoLoader(trackListener);
              trackInfoTask = loader;
              try {
                String fileName = currentItem.uri;
                // Asset paths are prefixed with the playlist folder. Example: folder "music", uri
                // "a.mp3" opens "music/a.mp3". A restore comes before the playlist; the bare uri
                // then fails to open and the item shows alone.
                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                  fileName = playlist.folder + '/' + fileName;
                }
                loader.execute(new AssetFileDescriptor[] {
                  getAssets().openFd(fileName)
                });
              } catch (IOException e) {
                // When the asset cannot be opened, the loader state is cleared and the spinner is
                // replaced by the item's own fields.
                e.printStackTrace();
                trackInfoTask = null;
                gettingTrackItem = null;
                if (uiHandler != null) {
                  uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(3);
                      showTrackInfo(currentItem, ShoutcastInfo.empty());
                    }
                  });
                }
              }
            } else {
              FileMetadataTask loader = new FileMetadataTask(trackListener);
              trackInfoTask = loader;
              loader.execute(new String[] {
                currentItem.uri
              });
            }
          }
        } else {
          // With no item to load, for example after a restore without one, the progress dialog is
          // removed rather than left spinning, and a toast tells the track info is unavailable.
          if (uiHandler != null) {
            uiHandler.post(new Audio252320_TrackInfoErrorRunnable(this));
          }
        }
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int shuffleResId =
            (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                : R.id.shuffle_mode_on;
        shuffleItem = shuffleMenu.findItem(shuffleResId);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatResId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            repeatResId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatResId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatResId = R.id.repeat_mode_all;
            break;
        }
        repeatItem = repeatMenu.findItem(repeatResId);
        if (repeatItem != null) repeatItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if(playlistExpandable) {
      AdHelper.resume();
      PlaylistStatus status = Audio252320_PlaylistManager.getStatus(this);
      if(status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if(status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS); // 24 hours
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The scroll offset is read live from the open dialog so it can be restored after the restart.
    super.onSaveInstanceState(outState);
    if (gettingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    playMode = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent startAudioService = new Intent("com.qualalio.nissasabyanmp3offline.audio.action.START",
          null, this, AudioService.class);
      // Both this start intent and the play button's intent set the PLAYER_TYPE extra to 0.
      startAudioService.putExtra("com.qualalio.nissasabyanmp3offline.extra.PLAYER_TYPE", 0);
      bindService(startAudioService, playerConnection, BIND_AUTO_CREATE);
      bindService(new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.START", null,
          this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.qualalio.nissasabyanmp3offline.broadcast.STATE_CHANGED");
      filter.addAction("com.qualalio.nissasabyanmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.qualalio.nissasabyanmp3offline.broadcast.POSITION_CHANGED");
      filter.addAction("com.qualalio.nissasabyanmp3offline.broadcast.TRACK_CHANGED");
      filter.addAction("com.qualalio.nissasabyanmp3offline.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (cacheReceiver == null) {
      IntentFilter cacheFilter =
          new IntentFilter("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.LOADED");
      cacheFilter.addAction(
          "com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction(
          "com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      registerReceiver(cacheReceiver, cacheFilter);
    }
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter =
          new IntentFilter("com.qualalio.nissasabyanmp3offline.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.qualalio.nissasabyanmp3offline.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter(
          "com.qualalio.nissasabyanmp3offline.Audio252320.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction(
          "com.qualalio.nissasabyanmp3offline.Audio252320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction(
          "com.qualalio.nissasabyanmp3offline.Audio252320.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction(
          "com.qualalio.nissasabyanmp3offline.Audio252320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction(
          "com.qualalio.nissasabyanmp3offline.Audio252320.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, playlistFilter);
      }
    }
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio252320_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // bindRequested alone is enough to unbind, which matches the bindService call even if the
    // connection never completed.
    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (cacheReceiver != null) {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // updateSeekBar and setTitleText look these views up again on the next start.
    titleView = null;
    seekBar = null;
    hideRefreshSpinner();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final void onTrackSelected(int newIndex) {
    if (newIndex >= 0) {
      playTrackAt(newIndex);
      getEventKey();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      switch (view.getId()) {
        case R.id.play: {
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent playIntent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.PLAYER_TYPE", 0);
            startService(playIntent);
            getEventKey();
            getActivityTitleForAnalytics();
          }
          break;
        }
        case R.id.pause: {
          if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass()));
          }
          break;
        }
        case R.id.stop: {
          if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this,
                audioService.getClass()));
          }
          break;
        }
        case R.id.prev: {
          if (isCurrentPlaylistPlaying()) {
            startService(new Intent(audioService.getPreviousAction(), null, this,
                audioService.getClass()));
          } else {
            if (playlist != null) {
              playlist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) adapter.notifyDataSetChanged();
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        }
        case R.id.next: {
          if (isCurrentPlaylistPlaying()) {
            startService(new Intent(audioService.getNextAction(), null, this,
                audioService.getClass()));
          } else {
            if (playlist != null) {
              playlist.advance(Playlist.AdvanceReason.MANUAL);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) adapter.notifyDataSetChanged();
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        }
        case R.id.indicator_shuffle: {
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                getString(R.string.audio_shuffle_is_off));
          }
          break;
        }
        case R.id.indicator_repeat: {
          Playlist.RepeatMode repeatMode = getRepeatMode();
          switch (repeatMode) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
          }
          break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    final int position = itemId;
    // Context items carry the track position as their id and the action as their group (see
    // onTrackLongPress).
    boolean handled = itemId != -1;
    if (handled) {
      // Groups: 4 share, 1 to 3 the ringtone types, 6 track info, 14 and 15 play, 11 download and
      // play, 12 download, 13 cancel download, 19 delete from cache, 16 pause, 17 stop, 18
      // restart.
      switch (item.getGroupId()) {
        case 4: {
          if (shareAllowed) {
            String message = "";
            AudioItem audioItem = null;
            if (playlist != null) {
              audioItem = playlist.getItem(position);
              if (audioItem != null) {
                message = describeItem(audioItem);
                if (message.length() == 0)
                  message = getString(R.string.listening_to,
                      LabelHelper.getLabel(this, appNameRes));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                if (shareIntent != null) startActivity(shareIntent);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
            }
          }
          break;
        }
        case 1: {
          if (ringtoneAllowed) {
            // Ringtone actions ask for the write-settings grant first, then the storage
            // permission, before setRingtoneFromItem runs.
            if (canWriteSettings()) {
              requestWriteStorageAndSave(1, position);
            } else {
              requestWriteSettingsPermission(1, position);
            }
          }
          break;
        }
        case 2: {
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestWriteStorageAndSave(2, position);
            } else {
              requestWriteSettingsPermission(2, position);
            }
          }
          break;
        }
        case 3: {
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestWriteStorageAndSave(3, position);
            } else {
              requestWriteSettingsPermission(3, position);
            }
          }
          break;
        }
        case 6: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              // The item is stored before the dialog opens, because onPrepareDialog reads it to
              // choose the loader.
              gettingTrackItem = audioItem;
              // noinspection deprecation
              showDialog(3);
            }
          }
          break;
        }
        case 14: {
          playTrackAt(position);
          getEventKey();
          getActivityTitleForAnalytics();
          break;
        }
        case 15: {
          playTrackAt(position);
          getEventKey();
          getActivityTitleForAnalytics();
          break;
        }
        case 11: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isCacheable()) {
              if(!audioItem.type.isLiveStream()) {
                // With the cache service bound, the download is started directly. Otherwise an
                // intent carries the uri with AUTOPLAY true, and AudioCacheServiceReceiver checks
                // that flag to play the track once the cache reports it.
                if (cacheService != null) {
                  cacheService.download(audioItem.uri, false, true);
                } else {
                  Intent downloadIntent = new Intent(
                      "com.qualalio.nissasabyanmp3offline.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra(
                      "com.qualalio.nissasabyanmp3offline.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra(
                      "com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY",
                      true
                  );
                  startService(downloadIntent);
                }
                getEventKey();
                getActivityTitleForAnalytics();
              }
            }
          }
          break;
        }
        case 12: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isCacheable()) {
              if(!audioItem.type.isLiveStream()) {
                if (cacheService != null) {
                  // Plain download: the same two paths as above, but with AUTOPLAY false, so
                  // nothing plays when the download finishes.
                  cacheService.download(audioItem.uri, false, false);
                } else {
                  Intent downloadIntent = new Intent(
                      "com.qualalio.nissasabyanmp3offline.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra(
                      "com.qualalio.nissasabyanmp3offline.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra(
                      "com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY",
                      false
                  );
                  startService(downloadIntent);
                }
              }

            }
          }
          break;
        }
        case 13: {
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        }
        case 19: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCache(audioItem.uri);
              } else {
                Intent deleteIntent = new Intent(
                    "com.qualalio.nissasabyanmp3offline.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra(
                    "com.qualalio.nissasabyanmp3offline.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
              }
            }
          }
          break;
        }
        case 16: {
          // Pause and stop act only when the service holds this list and the position is its
          // current track.
          if (audioService != null && playlist != null) {
            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
            if (isCurrentTrack) {
              isCurrentTrack = playlist.isCurrentIndex(position);
              if (isCurrentTrack) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                startService(pauseIntent);
              }
            }
          }
          break;
        }
        case 17: {
          if (audioService != null && playlist != null) {
            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
            if (isCurrentTrack) {
              isCurrentTrack = playlist.isCurrentIndex(position);
              if (isCurrentTrack) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(stopIntent);
              }
            }
          }
          break;
        }
        case 18: {
          if (audioService != null && playlist != null) {
            boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean refresh = false;
            // For the current track, the player seeks to 0 and the stored progress is reset. For
            // any other track, only the stored progress is reset, and only if the cache service is
            // bound. The rows are redrawn when either path ran.
            if (wasPlaying && playlist.isCurrentIndex(position)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(position), 0);
              }
              refresh = true;
            } else if(cacheService != null) {
              cacheService.setProgress(playlist.getUri(position), 0);
              refresh = true;
            }
            if(refresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if(adapter != null) adapter.notifyDataSetChanged();
            }
          }
          break;
        }
        default:
          // Unknown groups are passed straight to super.
          return super.onContextItemSelected(item);
      }
    } else handled = super.onContextItemSelected(item);
    return handled;
  }

  @Override
  public void onTrackLongPress(final ContextMenu menu, final int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      final AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else menu.setHeaderTitle(R.string.audio_context_menu_title);
      if (ringtoneAllowed) if (hasPhoneService())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationAllowed)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
      if (audioItem != null) {
        boolean cached = cacheService != null && cacheService.isCached(audioItem.uri);
        boolean downloading = cacheService != null
            && cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
        // Play (15 when it plays from the cache), pause, stop and restart act on the current track.
        if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position)) {
          menu.add(cached ? 15 : 14, position, 0, R.string.audio_context_menu_play);
          menu.add(16, position, 0, R.string.audio_context_menu_pause);
          menu.add(17, position, 0, R.string.audio_context_menu_stop);
          menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        if (audioItem.isCacheable() && !cached && !downloading) {
          menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
          menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        if (cached) menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio252320_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // The shared helper decides with the "material" argument.
    return themeHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
}
