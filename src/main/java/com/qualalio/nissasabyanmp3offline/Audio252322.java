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

/**
 * The activity is its own click listener for the control buttons and its own track-selected and
 * long-press listener, so the playlist adapter reports taps and context menu requests straight
 * back to onTrackSelected and onTrackLongPress.
 */
public class Audio252322 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackLongPressListener
{
  private static boolean initialized = true;
  /**
   * Shared by all instances; used only by isParentReachable to decide whether the parent screen
   * can be reached.
   */
  private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

  /**
   * Set from the toolbar swatch in onToolbarSwatchReady and used only to paint the music controls
   * background.
   */
  private int toolbarColor;
  /**
   * The last text passed to setTrackTitle, kept even when the title view is missing so that it
   * survives in the saved instance state. The Stopped and now-playing handlers compare it with the
   * no_track string.
   */
  private String statusText;

  /**
   * These keys go to the activity's own getPreferences file in savePlaybackPosition; within this
   * class only CURRENT_LIST_INDEX is read back, by refreshList to restore the scroll.
   */
  private final static String CURRENT_TRACK_INDEX = "currentTrack";
  private final static String CURRENT_LIST_INDEX = "listIndex";
  private final static String PLAYER_STATE = "playerState";

  // Put all event names in a group so it is easy to use with analytics
  private final static String EVENT_PART = "Audio";
  /**
   * getEventName joins the lower-cased EVENT_PART with this suffix.
   */
  private final static String ACTION_PART = "_event";

  /**
   * Ids for showDialog, onCreateDialog and onPrepareDialog. They live in a separate space from the
   * menu groups, so sharing the values 2 and 3 with NOTIFICATION and ALARM does not clash.
   */
  private final static int TRACK_INFO_DIALOG = 2;
  private final static int GETTING_TRACK_INFO_DIALOG = 3;

  // Context menu groups; the first three double as permission request codes
  private final static int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6,
      PLAY_AND_CACHE = 11, CACHE_LOCALLY = 12, CANCEL_DOWNLOAD = 13, PLAY = 14, PLAY_CACHED = 15,
      PAUSE = 16, STOP = 17, RESET_POSITION = 18, CLEAR_CACHE = 19;

  /**
   * -1 means not yet resolved; onCreate fills in the default label id, and the share actions use
   * that label when there is no track text to share.
   */
  int appNameRes = -1;

  // Store the filename of the playlist for reuse
  // Use a different playlist filename for each activity, unless two activities playlists are duplicates
  private final static String PLAYLIST_FILENAME = "Audio252322_playlist.json";

  /**
   * Keys for the Bundle in onSaveInstanceState and onCreate. GETTING_TRACK_INFO holds the
   * AudioItem parcelable whose info was being fetched, not a flag.
   */
  private final static String STATUS_TEXT = "StatusText";
  private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
  private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
  private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private final static String TRACK_INFO_YEAR = "TrackInfoYear";
  private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private final static String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
  private final static String LAST_BAD_HTML = "LastBad7Html";

  /**
   * Vertical scroll offset of the track info dialog's ScrollView. It is captured when state is
   * saved and reapplied by a post in onPrepareDialog once the view has been laid out.
   */
  int trackInfoScrollY;
  /**
   * Values shown in the track info dialog. onPrepareDialog hides the heading, rule and text of any
   * section whose value is null or empty.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  /**
   * isNewHtml compares a live stream uri against this value; a match skips the stream info loader
   * and shows the item without stream data. Being volatile, a write from another thread is seen by
   * the UI thread.
   */
  volatile String lastBadHtml;
  /**
   * The item whose info is being fetched. It is non-null from the menu choice until a result
   * arrives or the fetch is cancelled, and it is saved so that a recreated activity restarts the
   * fetch.
   */
  AudioItem trackInfoItem;
  /**
   * The running background loader, kept so it can be cancelled from the progress dialog's cancel
   * listener and in onDestroy.
   */
  TrackInfoLoader trackInfoLoader;
  /**
   * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to reach
   * the dialog's child views.
   */
  private View trackInfoView;

  private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  /**
   * playlistIsExpandable decides whether the list goes through the playlist manager service.
   * autoPlayPending is true only when the activity starts without saved state. retainingInstance
   * is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean playlistIsExpandable, autoPlayPending, retainingInstance;

  // Declare playlist and supporting items
  protected RecyclerView recyclerView;
  /**
   * Kept so the first fully visible row can be saved in savePlaybackPosition and scrolled back to
   * in refreshList.
   */
  protected LinearLayoutManager layoutManager;

  /**
   * Null until onCreateOptionsMenu runs, and stays null when the refresh item is removed. The
   * refresh animation expands or collapses this item's action view.
   */
  private MenuItem refreshMenuItem;
  private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  /**
   * pendingRefreshAnimation records a start request that came before the menu existed, so
   * onCreateOptionsMenu can replay it. needRefreshAction decides whether the refresh item stays in
   * the menu.
   */
  private boolean pendingRefreshAnimation, needRefreshAction;
  /**
   * True from showTrackInfo until the info dialog's OK button or a cancel. It is saved so that a
   * restore knows the dialog was open, which also switches the startup playlist load to a zero max
   * age.
   */
  boolean showingTrackInfo;

  /**
   * The list shown in the rows. It may be replaced by the service's own instance on connect, or by
   * a fresh list from the playlist manager.
   */
  private Playlist playlist;
  private CacheServiceBinding cacheServiceHandle;

  private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
  /**
   * Stored under the key string "PLAYLIST_MODE", with REPEAT_MODE beside it, in the file from
   * getSharedPreferences() rather than in the activity preferences.
   */
  private final static String SHUFFLE_MODE = "PLAYLIST_MODE";
  private final static String REPEAT_MODE = "REPEAT_MODE";

  /**
   * Shuffle and repeat modes live in this named file. Its name is fixed and not tied to this
   * class, so anything else that opens the same name reads and writes the same modes.
   */
  private SharedPreferences getSharedPreferences()
  {
    return getSharedPreferences("com.qualalio.nissasabyanmp3offline.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Builds share text as the title, followed by whichever of album, artist and year are present in
   * parentheses, and then the uri when the item is a shareable link. For example, title "Song", no
   * album, artist "Band" and year "1999" give "Song (Band, 1999)". A title-less item falls back to
   * its bare uri, and a null item to "". The result is always formatted through
   * R.string.listening_to.
   */
  private String describeTrack(AudioItem item)
  {
    String trackInfoTitle;

    if (item != null)
    {
      String title, album, artist, year;

      title = item.title;
      album = item.album;
      artist = item.artist;
      year = item.year;

      if (title != null && title.length() > 0)
      {
        trackInfoTitle = title;
        boolean hasAlbum, hasArtist, hasYear;

        hasAlbum = (album != null && album.length() > 0);
        hasArtist = (artist != null && artist.length() > 0);
        hasYear = (year != null && year.length() > 0);

        // The three optional parts are joined with ", " in the fixed order album, artist, year,
        // and only the ones that are present are written.
        if (hasAlbum || hasArtist || hasYear)
        {
          trackInfoTitle += " (";
          if (hasAlbum)
          {
            trackInfoTitle += album;
            if (hasArtist)
            {
              trackInfoTitle += ", " + artist;
            }
            if (hasYear)
            {
              trackInfoTitle += ", " + year;
            }
          }
          else if (hasArtist)
          {
            trackInfoTitle += artist;
            if (hasYear)
            {
              trackInfoTitle += ", " + year;
            }
          }
          else if (hasYear)
          {
            trackInfoTitle += year;
          }
          trackInfoTitle += ")";
        }

        if (item.isShareableLink())
        {
          if (trackInfoTitle.length() > 0)
          {
            trackInfoTitle += " ";
          }
          trackInfoTitle += item.uri;
        }
      }
      else
      {
        // With no title the uri stands alone, and the shareable-link suffix is not added, so the
        // uri is not written twice.
        if (item.uri != null && item.uri.length() > 0)
        {
          trackInfoTitle = item.uri;
        }
        else
        {
          trackInfoTitle = "";
        }
      }
    }
    else
    {
      trackInfoTitle = "";
    }

    return getString(R.string.listening_to, trackInfoTitle);
  }

  /**
   * pendingType and pendingTrackIndex carry a set-as request across the explanation dialog, the
   * system permission prompt and the write-settings screen. -1 means nothing is pending, and every
   * outcome path resets both.
   */
  private int pendingType = -1;
  private int pendingTrackIndex = -1;

  /**
   * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is granted.
   * Without the permission it either explains first or asks at once, using type as the request
   * code so that onRequestPermissionsResult can match RINGTONE, NOTIFICATION or ALARM and finish
   * through startSetAs.
   */
  private void requestWriteAndSet(int type, final int trackIndex)
  {
    pendingType = type;
    pendingTrackIndex = trackIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED)
    {
      // Do we need to show explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Better explain why we need this permission
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                switch (which)
                {
                  case Dialog.BUTTON_POSITIVE:
                    // pendingType equals the type stored above, so the request code still names
                    // the menu group that started this.
                    ActivityCompat.requestPermissions(Audio252322.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                    break;
                  case Dialog.BUTTON_NEGATIVE:
                  default:
                    // Declining drops the pending request; nothing is set.
                    pendingType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                pendingType = -1;
                pendingTrackIndex = -1;
              }
            }
        );
      }
      else
      {
        // No explanation needed, we can request the permission
        ActivityCompat.requestPermissions(this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
      }
    }
    else
    {
      // We already have permission, so handle as normal
      switch (type)
      {
        // Maps the menu group onto the matching RingtoneManager type expected by startSetAs.
        case RINGTONE:
          startSetAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION:
          startSetAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM:
          startSetAs(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      // The request was carried out directly, so the pending pair is cleared here instead of in
      // the permission callback.
      pendingType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved playlist file, passing the file name and a maximum
   * age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
   * latter leads to expandPlaylist. Callers pass one day, which is 1000*60*60*24 = 86,400,000 ms,
   * or 0.
   */
  private void loadPlaylistIfStale(long maxAgeMillis)
  {
    Intent playlistLoadIntent
        = new Intent("com.qualalio.nissasabyanmp3offline.Audio252322.PlaylistManager.action.LOAD",
        null,
        Audio252322.this,
        Audio252322_PlaylistManager.class);
    playlistLoadIntent.putExtra(
        "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME",
        PLAYLIST_FILENAME);
    playlistLoadIntent.putExtra(
        "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(playlistLoadIntent);
  }

  /**
   * Ends an info fetch and shows the track info dialog for an item, with optional stream data.
   * Clearing the loader and item first means a saved state no longer restarts the fetch. The UI
   * work is posted to the handler created with the activity, so it runs on that thread even when
   * this is called from elsewhere.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    trackInfoLoader = null;
    trackInfoItem = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(GETTING_TRACK_INFO_DIALOG);
          // ShoutcastInfo.empty() is compared by identity, as a sentinel meaning there is no
          // stream data.
          if (info == null || info == ShoutcastInfo.empty())
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          else
          {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
              // The stream's current song goes under the item title, after a blank line.
              trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            }
            else
            {
              trackInfoTitle = item.title;
            }
            // A status of 0 counts as offline and any other value as online; each figure
            // gets its own line.
            trackInfoShoutcast
                = (info.status != 0 ? getString(R.string.metadata_status_online)
                : getString(R.string.metadata_status_offline)) + newline
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                + getString(R.string.metadata_bitrate, info.bitrate);
          }
          // Only the title, stream block and description come from here, so the artist, album and
          // year sections are emptied and onPrepareDialog hides them.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // A fresh dialog opens at the top; only a restored one reuses a saved scroll offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // The dialog is created once and then filled by onPrepareDialog on every show from the
          // fields set just above.
          showDialog(TRACK_INFO_DIALOG);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * The same click listener serves OK and Cancel and tells them apart by the which argument. The
   * cancel listener covers back presses and outside taps, which send no button click.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
  {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  /**
   * serviceBound becomes true in onServiceConnected. serviceBinding marks a bind that has been
   * requested, so onStart does not bind twice before the connection arrives; onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Taken from the binder's serviceRef when connected. It is null before the first connection and
   * after onDestroy, which is why most callers check it.
   */
  private AudioService audioService;
  /**
   * Re-read from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused, so quickly toggling shuffle or repeat replaces the text shown instead of
   * queueing more toasts.
   */
  private Toast toast = null;
  private ImageButton playButton, pauseButton;

  /**
   * Shows exactly one of play and pause. Playing only counts when the service is playing this
   * activity's playlist, so a different list playing elsewhere leaves the play button visible.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    isPlaying = (isPlaying && isPlayingCurrentPlaylist());

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (isPlaying)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (isPlaying)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
   */
  private boolean isNewHtml(String uri)
  {
    return (uri != null && !uri.equals(lastBadHtml));
  }

  /**
   * False when either side is unset; otherwise isSamePlaylist decides whether the service's list
   * is this screen's list. Most broadcast and control handling is gated on this check.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Null or empty text is ignored, which lets callers pass a null message to change a mode
   * silently.
   */
  private void showToast(String text)
  {
    if (text != null && text.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Created during activity construction, so posted runnables run on the main thread.
   */
  private final Handler handler = new Handler();

  /**
   * At most one sync runs at a time: runCacheTask cancels the previous task before starting
   * another, and onStop cancels and drops it.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Reconciles the cache service's entries with the playlist off the main thread. Complete entries
   * whose file is missing lose their complete flag, queued entries may start downloading, stale
   * PLAYING or STREAMING marks are reset, and the current track takes its state from the player.
   * Returns true when anything changed, so that onPostExecute redraws the rows.
   */
  private static class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
  {
    Audio252322 activity;

    CacheSyncTask(Audio252322 activity)
    {
      this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Object[] params)
    {
      // Becomes true whenever a flag or status is written, even if the value written was already
      // there.
      boolean result = false;
      if (activity.playlist != null && activity.cacheService != null)
      {
        // Both settings are read once per run, so a change during the loop takes effect on the
        // next sync.
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean downloadOnStream = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null)
        {
          boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another list, AudioItem.empty() stands in for the now-playing
          // item, so sameItem is false for every row here.
          AudioItem nowPlaying = (playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty());
          String uri;
          AudioItem item;
          boolean sameItem;

          // isCancelled is checked for each item, so cancel(true) from runCacheTask or onStop
          // stops the pass partway through the list.
          for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i)
          {
            if ((item = activity.playlist.getItem(i)) != null)
            {
              uri = item.uri;
              sameItem = item.isSameTrackAs(nowPlaying);
              if (activity.cacheService.containsItem(uri))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if (cacheItem.complete)
                {
                  // If the item is complete, make sure the cache file is still there
                  boolean cacheExists = false;
                  // With caching disabled, cacheExists stays false, so every complete entry is
                  // marked incomplete.
                  if (cacheEnabled && activity.cacheService != null)
                  {
                    if (uri != null && uri.length() > 0)
                    {
                      String cachePath = activity.cacheService.getFilePath(uri);
                      cacheExists = (new File(cachePath).exists());
                    }
                  }
                  if (!cacheExists)
                  {
                    activity.cacheService.setComplete(uri, false);
                    result = true;
                  }
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries are only downloaded when auto-download is on, and never for live
                // streams or items that are not cacheable.
                if (downloadOnStream && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isCacheable() && !item.type.isLiveStream())
                  {
                    activity.cacheService.download(item.uri, false, false);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                {
                  // A row still marked PLAYING or STREAMING that is not the current track of this
                  // playlist is set back to STOPPED.
                  if (!playingThis || !sameItem)
                  {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    result = true;
                  }
                }
              }
              if (playingThis)
              {
                // The current track's status follows the player: STREAMING or PLAYING while it
                // plays, PAUSED while paused. A stopped player leaves the status as it was.
                if (sameItem)
                {
                  if (activity.audioService.isPlaying())
                  {
                    if (activity.audioService.isStreaming())
                    {
                      activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                      result = true;
                    }
                    else
                    {
                      activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                      result = true;
                    }
                  }
                  else if (activity.audioService.isPaused())
                  {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                    result = true;
                  }
                }
              }
            }
          }
        }
        else
        {
          // Without a bound player, only the missing-file check runs; no play states are touched.
          String uri;
          AudioItem item;

          for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i)
          {
            item = activity.playlist.getItem(i);
            if (item != null)
            {
              uri = item.uri;
              if (activity.cacheService.containsItem(uri) && activity.cacheService.getCacheItem(uri).complete)
              {
                // If the item is complete, make sure the cache file is still there
                boolean cacheExists = false;
                if (cacheEnabled && activity.cacheService != null)
                {
                  if (uri != null && uri.length() > 0)
                  {
                    String cachePath = activity.cacheService.getFilePath(uri);
                    cacheExists = (new File(cachePath).exists());
                  }
                }
                if (!cacheExists)
                {
                  activity.cacheService.setComplete(uri, false);
                  result = true;
                }
              }
            }
          }
        }
      }

      return new Boolean(result);
    }

    @Override
    protected void onCancelled()
    {
    }

    /**
     * Runs on the main thread. A cancelled or unchanged run leaves the rows alone; otherwise every
     * row is rebound, because the changed positions were not tracked.
     */
    @Override
    protected void onPostExecute(Boolean needListUpdate)
    {
      if (!isCancelled() && needListUpdate)
      {
        if (activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Turns a RingtoneManager type into its label for error toasts and throws for any other value.
   * Only startSetAs calls it, and only with the three supported types.
   */
  private String getTypeName(int type)
  {
    switch (type)
    {
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    }
  }

  /**
   * Checks, in order, that external storage is mounted, that a playlist exists, that the index is
   * valid, that the item is not a live stream, and, for ringtones only, that the device has phone
   * service. It then hands the item, playlist folder and type to SetRingtoneService. Each failed
   * check ends in its own long toast.
   */
  private void startSetAs(int trackIndex, int type)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item;
        item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

        if (item != null)
        {
          if (!item.type.isLiveStream())
          {
            // Launch the set ringtone service to download and set the new tone
            if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE))
            {
              Intent setRingtoneIntent = new Intent(Audio252322.this, SetRingtoneService.class);
              setRingtoneIntent.putExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.AUDIO_ITEM", item);
              setRingtoneIntent.putExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              setRingtoneIntent.putExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.RINGTONE_TYPE", type);
              startService(setRingtoneIntent);
            }
            else
            {
              // Prevent accidentally setting ringtone if no SIM card found
              Toast.makeText(Audio252322.this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG)
                  .show();
            }
          }
          else
          {
            // Streaming items cannot be set as ringtones
            Toast.makeText(Audio252322.this,
                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                Toast.LENGTH_LONG)
                .show();
          }
        }
        else
        {
          Toast.makeText(Audio252322.this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG)
              .show();
        }
      }
      else
      {
        Toast.makeText(Audio252322.this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG)
            .show();
      }
    }
    else
    {
      Toast.makeText(Audio252322.this,
          getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
          Toast.LENGTH_LONG)
          .show();
    }
  }

  // Handle service message results
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    /**
     * Every player broadcast is ignored unless the service is playing this activity's playlist, so
     * another screen's playback does not move this screen's controls.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (isPlayingCurrentPlaylist())
      {
        if ("com.qualalio.nissasabyanmp3offline.broadcast.STATE_CHANGED".equals(action))
        {
          String state = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.STATE");
          int position;

          switch (intent.getIntExtra("com.qualalio.nissasabyanmp3offline.extra.PLAYER_TYPE", 0))
          {
            default:
              break;
          }

          // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws on
          // null or on an unknown name.
          switch (AudioService.PlaybackState.valueOf(state))
          {
            default:
              break;
            // A new track is starting: take the service's now-playing title, show pause, stop any
            // pause blinking, and reset the bar and the elapsed time to zero.
            case Preparing:
              if (audioService != null)
              {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              if (progressBlinker != null && timeCurrentView != null)
              {
                progressBlinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              position = 0;
              if (seekBar != null)
              {
                seekBar.setProgress(position);
              }
              setTimeCurrent("0:00");
              break;
            // setupSeekBar reads the new duration and position and starts the once-a-second
            // progressUpdater while playing.
            case Playing:
              setupSeekBar();
              updatePlayPauseButtons(true);
              if (progressBlinker != null && timeCurrentView != null)
              {
                progressBlinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              break;
            // While paused, the blinker keeps flipping the elapsed-time view on and off.
            case Paused:
              updatePlayPauseButtons(false);
              if (progressBlinker != null)
              {
                progressBlinker.start();
              }
              break;
            case Stopped:
              // onStop nulls seekBar, so it is looked up again before being reset.
              if (seekBar == null)
              {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null)
              {
                seekBar.setProgress(0);
              }
              setTimeCurrent("0:00");
              updatePlayPauseButtons(false);
              if (progressBlinker != null && timeCurrentView != null)
              {
                progressBlinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              // A "no track" status is kept; any other title is cleared when playback stops.
              if (statusText == null || statusText.equals(Audio252322.this.getString(R.string.no_track)))
              {
                position = 0;
              }
              else
              {
                setTrackTitle("");
              }
              break;
          }

          // Every state change rebinds all rows so that the current row's play state is redrawn.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.qualalio.nissasabyanmp3offline.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            // The position uses the same units as the seek bar maximum, which setupSeekBar sets
            // from getDuration.
            int position = intent.getIntExtra("com.qualalio.nissasabyanmp3offline.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setTimeCurrent(TimeFormatter.format(position));
          }
        }
        else if ("com.qualalio.nissasabyanmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String text
              = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no_track string. Non-empty text that arrives after a stop is
          // blanked, unless the status already reads no_track.
          if (text == null || text.length() == 0)
          {
            text = Audio252322.this.getString(R.string.no_track);
          }
          else
          {
            // Ignore the now playing text if playing has been stopped
            if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
            {
              if (statusText == null || statusText.equals(Audio252322.this.getString(R.string.no_track)))
              {
                // Do nothing / no-op
              }
              else
              {
                text = "";
              }
            }
          }
          setTrackTitle(text);
        }
        else if ("com.qualalio.nissasabyanmp3offline.broadcast.TRACK_CHANGED".equals(action))
        {
        }
        else if ("com.qualalio.nissasabyanmp3offline.broadcast.ERROR".equals(action))
        {
          // A non-null error message replaces the title line; a null message changes nothing.
          String message = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.ERROR_MESSAGE");
          if (message != null)
          {
            setTrackTitle(message);
          }
        }
      }
    }
  }

  // Receive results from the Set Ringtone service
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.qualalio.nissasabyanmp3offline.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.qualalio.nissasabyanmp3offline.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  // Sync the given playlist with the service playlist and hand it to the service
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Hands newPlaylist to the service while keeping its place. When the service's list no longer
    // matches the current one but is still the same playlist, its current index is carried over.
    // Example: if the service's index 3 no longer holds the playing item, the item is searched in
    // the new list by identity and then by uri, and a valid hit becomes the new current index. A
    // service list belonging to a different playlist ends the method without touching the service.
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null)
      {
        // Preserve service-only properties (currentIndex)
        Playlist.prepareComparison();
        if (!servicePlaylist.matches(playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }
          int newCurrentIndex = servicePlaylist.getCurrentIndex();
          if (newCurrentIndex == -1
              || !AudioItem.isSameTrack(servicePlaylist.getItem(newCurrentIndex), audioService.getCurrentItem()))
          {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null)
            {
              newCurrentIndex = newPlaylist.indexOf(audioItem);
              if (newCurrentIndex == -1)
              {
                // List has changed: Search for the item by filename, instead of identity
                newCurrentIndex = newPlaylist.indexOfUri(audioItem.uri);
              }
            }
            else
            {
              newCurrentIndex = -1;
            }
          }
          // A -1 or out-of-range result leaves the new list's own current index unchanged.
          if (newPlaylist.isValidIndex(newCurrentIndex))
          {
            newPlaylist.setCurrentIndex(newCurrentIndex);
          }
        }
        // The new list takes the service's playback state, so savePlaybackPosition and the rows
        // see the real player state.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  // Receive results from the playlist manager service
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    /**
     * Load and expand results both swap in the manager's current playlist, put back the locally
     * stored shuffle and repeat modes, sync with the service, and redraw. PLAYLIST_NOT_LOADED
     * falls back to expanding from resources, and an expand error stops the refresh spinner.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.qualalio.nissasabyanmp3offline.Audio252322.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the playlist field is replaced: the service should adopt the new list if
        // it has none yet or is playing the same playlist as the old one.
        boolean updateServicePlaylist = (audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        // Preserve UI-only settings/state
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist freshPlaylist;
        // The manager passes its result through a static holder rather than in the broadcast; a
        // null there leaves the current list in place.
        freshPlaylist = Audio252322_PlaylistManager.getCurrentPlaylist();
        if (freshPlaylist != null)
        {
          playlist = freshPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // A loaded list is saved back at once; the expanded branch below does not save, because
          // each EXPAND request sent by this class asks the manager to save after expanding.
          savePlaylist();
          // Repeats the handoff after syncServicePlaylist, which returns early when the lists
          // differ by playlist, so the adoption decided above still takes place.
          if (updateServicePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          // The bar is rebuilt for the new list, and a paused player gets its blinking time
          // display back.
          setupSeekBar();
          if (audioService != null && isPlayingCurrentPlaylist())
          {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
              if (progressBlinker != null)
              {
                progressBlinker.start();
              }
            }
          }
        }
      }
      else if ("com.qualalio.nissasabyanmp3offline.Audio252322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Expand the playlist from the resource files
        expandPlaylist();
      }
      else if ("com.qualalio.nissasabyanmp3offline.Audio252322.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean updateServicePlaylist = (audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        // Preserve UI-only settings/state
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist freshPlaylist;
        freshPlaylist = Audio252322_PlaylistManager.getCurrentPlaylist();
        if (freshPlaylist != null)
        {
          playlist = freshPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (updateServicePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The spinner stops whether or not a list came back.
        stopRefreshAnimation();
      }
      else if ("com.qualalio.nissasabyanmp3offline.Audio252322.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.qualalio.nissasabyanmp3offline.Audio252322.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          // valueOf throws on a status name that PlaylistStatus does not define. Only
          // ERROR_EXPANDING stops the spinner; other errors leave it running.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status)
          {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Each receiver is non-null only while registered, from onStart to onStop; the null checks there
   * stop double registration and double unregistration.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver cacheServiceReceiver;

  /**
   * Each tick flips the elapsed-time view between visible and invisible. Code that stops the
   * blinker also makes the view visible again, except onDestroy.
   */
  private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (timeCurrentView != null)
      {
        if (blinkVisible)
        {
          timeCurrentView.setVisibility(View.VISIBLE);
        }
        else
        {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * From Android M on, changing system sounds needs the special write-settings grant; earlier
   * releases always count as allowed.
   */
  private boolean canWriteSettings()
  {
    boolean result;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      result = Settings.System.canWrite(this);
    }
    else
    {
      result = true;
    }

    return result;
  }

  /**
   * A device whose phone type is PHONE_TYPE_NONE counts as having no phone service. A missing
   * TelephonyManager is treated as having one.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Rebuilds the playlist from resource arrays through the manager service. An empty expander
   * playlist carrying the shuffle, repeat and owner settings is published first, then EXPAND is
   * sent with the four array ids. The receiver handles PLAYLIST_EXPANDED, or ERROR with
   * ERROR_EXPANDING, and both stop the spinner started here.
   */
  private void expandPlaylist()
  {
    Intent playlistExpandIntent
        = new Intent("com.qualalio.nissasabyanmp3offline.Audio252322.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audio252322_PlaylistManager.class);

    // Use the builder class to make sure we have all the required variables
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    // The same id is used when onCreate builds the list directly from resources.
    expander.playlistId = "Audio252322/playlist_733131_245788_252322";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio252322_PlaylistManager.setCurrentPlaylist(expander.build());

    // Let the service know where to get it's data arrays
    playlistExpandIntent.putExtra(
        "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio252322_track_files);
    playlistExpandIntent.putExtra(
        "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio252322_track_titles);
    playlistExpandIntent.putExtra(
        "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio252322_track_descriptions);
    playlistExpandIntent.putExtra(
        "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio252322_track_types);

    // Suggest a filename for this playlist
    playlistExpandIntent.putExtra(
        "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME",
        PLAYLIST_FILENAME);

    // Save the playlist for quicker loading next time
    playlistExpandIntent.putExtra(
        "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);

    // Kick off the playlist manager service
    startService(playlistExpandIntent);

    startRefreshAnimation();
  }

  /**
   * If the menu does not exist yet, the request is only recorded, and onCreateOptionsMenu replays
   * it once refreshMenuItem is set.
   */
  private void startRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      pendingRefreshAnimation = false;
    }
    else
    {
      pendingRefreshAnimation = true;
    }
  }

  /**
   * Clearing the pending flag stops a later menu creation from restarting a spinner that was
   * already meant to stop.
   */
  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    pendingRefreshAnimation = false;
  }

  /**
   * Binds the playlist to the rows, creating the adapter on the first call and swapping its list
   * afterwards. It then restores the saved scroll row, runs the one-time autoplay if the service
   * is bound, and starts a cache sync. Nothing happens before the RecyclerView exists.
   */
  private void refreshList()
  {
    if (recyclerView != null)
    {
      if (recyclerView.getAdapter() == null)
      {
        // Initialize the adapter
        recyclerView.setAdapter(new PlaylistAdapter(
            this, this, this, playlist, R.layout.audio_list_row_audio252322));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.setPlaylist(playlist);
        }
      }

      // Scroll list to correct scroll position
      SharedPreferences persistentState = getPreferences(MODE_PRIVATE);
      if (persistentState != null)
      {
        int listIndex = persistentState.getInt(CURRENT_LIST_INDEX, 0);
        if (layoutManager != null)
        {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      // On first creation, start the first track when the service is idle
      if (autoPlayPending && playlist != null && audioService != null)
      {
        boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
        // Example: a service paused on some other playlist gives way and track 0 starts; a service
        // paused on this playlist is left as it is.
        if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
        {
          playTrackAt(0);
        }
        // Cleared even when nothing was played, so the autoplay is tried only once per fresh
        // start.
        autoPlayPending = false;
      }
      runCacheTask();
    }
  }

  /**
   * The stored mode wins; a missing key reads as OFF, and valueOf throws if the stored text is not
   * a RepeatMode name. The playlist, service and OFF fallbacks only apply when the preferences
   * object is null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode result = null;

    SharedPreferences persistentState = getSharedPreferences();
    if (persistentState != null)
    {
      result = Playlist.RepeatMode.valueOf(persistentState.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }
    if (result == null)
    {
      if (playlist != null)
      {
        result = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        result = audioService.getRepeatMode();
      }
      else
      {
        result = Playlist.RepeatMode.OFF;
      }
    }

    return result;
  }

  /**
   * Works like getRepeatMode: a missing key reads as SEQUENTIAL, and the later fallbacks only
   * apply when the preferences object is null.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode result = null;

    SharedPreferences persistentState = getSharedPreferences();
    if (persistentState != null)
    {
      result = Playlist.ShuffleMode.valueOf(persistentState.getString(SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (result == null)
    {
      if (playlist != null)
      {
        result = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        result = audioService.getShuffleMode();
      }
      else
      {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return result;
  }

  /**
   * Saves the first fully visible row, plus the playlist's player state and current index, to the
   * activity preferences. commit writes synchronously before returning. Without a layout manager
   * nothing is saved.
   */
  private void savePlaybackPosition()
  {
    // Keep track of the scroll position
    if (layoutManager != null)
    {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
      {
        // NO_POSITION, for example on an empty list, is stored as row 0.
        listIndex = 0;
      }
      // Save tracklist position, so we can get back here quickly
      SharedPreferences persistentState = getPreferences(MODE_PRIVATE);
      if (persistentState != null)
      {
        SharedPreferences.Editor editor = persistentState.edit();
        if (editor != null)
        {
          editor.putInt(CURRENT_LIST_INDEX, listIndex);
          if (playlist != null)
          {
            editor.putString(PLAYER_STATE, playlist.playerState.name());
            editor.putInt(CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Publishes the playlist to the manager's static holder before starting the SAVE request, so the
   * service finds this list when it runs.
   */
  private void savePlaylist()
  {
    // Ask the playlist service to save the playlist
    Intent playlistSaveIntent
        = new Intent("com.qualalio.nissasabyanmp3offline.Audio252322.PlaylistManager.action.SAVE",
        null,
        Audio252322.this,
        Audio252322_PlaylistManager.class);
    playlistSaveIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio252322_PlaylistManager.setCurrentPlaylist(playlist);

    // Kick off the playlist manager service
    startService(playlistSaveIntent);
  }

  /**
   * Sets the shuffle mode on the local list and the service's list, shuffling each when turning
   * shuffle on. The service copy is reshuffled only when hasSameOrder reports that it differs from
   * the freshly shuffled local list, or when there is no local list. The mode is then shown on the
   * indicator and stored in the shared preferences.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
  {
    Playlist servicePlaylist = null;
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
        {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences persistentState = getSharedPreferences();
    if (persistentState != null)
    {
      SharedPreferences.Editor editor = persistentState.edit();
      if (editor != null)
      {
        editor.putString(SHUFFLE_MODE, mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0)
    {
      showToast(toastMessage);
    }
  }

  /**
   * Both colors start equal and are replaced by applyThemeColors; updateShuffleIndicator and
   * updateRepeatIndicator tint with them.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;

  /**
   * SHUFFLE only changes the tint and keeps whichever drawable is already set; other modes reset
   * the icon and use the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton indicator;
    indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null)
    {
      switch (shuffleMode)
      {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Pushes the mode to the service first, so playback follows at once, then to the local list, the
   * indicator and the shared preferences.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences persistentState = getSharedPreferences();
    if (persistentState != null)
    {
      SharedPreferences.Editor editor = persistentState.edit();
      if (editor != null)
      {
        editor.putString(REPEAT_MODE, mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0)
    {
      showToast(toastMessage);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView indicator;
    indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null)
    {
      switch (repeatMode)
      {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The view fields are looked up lazily and set to null in onStop, and playTrackAt also nulls
   * trackTitleView, so the next setupSeekBar call fetches the title again.
   */
  private TextView trackTitleView;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private SeekBar seekBar;
  private boolean shareEnabled = true;
  private boolean alarmEnabled = true;
  private boolean notificationEnabled = true;
  private boolean ringtoneEnabled = true;
  private boolean shareVisible = true;
  /**
   * Flipped by each blinker tick to alternate the elapsed-time view's visibility.
   */
  private boolean blinkVisible = false;
  /**
   * Recorded from the default display in onCreate.
   */
  private int displayRotation = -1;

  /**
   * statusText is updated even when the view cannot be found, so the text still survives in the
   * saved state.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
  }

  private void setTimeCurrent(String time)
  {
    if (timeCurrentView == null)
    {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null)
    {
      timeCurrentView.setText(time);
    }
  }

  private void setTimeTotal(String time)
  {
    if (timeTotalView == null)
    {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null)
    {
      timeTotalView.setText(time);
    }
  }

  /**
   * toolbarSwatchText of -1 means no swatch, so the active color comes from the toolbar theme's
   * foreground, if the theme resolves. The inactive color is the theme's secondary shade of the
   * active color, or the same color when there is no theme. Controls and times take the active
   * color; both indicators start inactive until the update methods retint them.
   */
  private void applyThemeColors(int toolbarSwatchText)
  {
    int currentTheme;

    if (toolbarSwatchText == -1)
    {
      currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (currentTheme != 0)
      {
        activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, currentTheme));
      }
    }
    else
    {
      activeColor = toolbarSwatchText;
    }
    inactiveColor = activeColor;

    currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (currentTheme != 0)
    {
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, currentTheme), activeColor);
    }

    ImageView imageView;

    imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView;

    textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
    {
      textView.setTextColor(activeColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
    {
      textView.setTextColor(activeColor);
    }

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null)
    {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
    {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * Copies the service position into the bar and elapsed time, and posts itself again after 1000
   * ms for as long as the service is playing, so the updates stop on their own once playback
   * halts. A position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getCurrentPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setTimeCurrent(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setTimeCurrent("0:00");
          }

          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * On connect, keeps the service reference, rebuilds the seek bar and resumes blinking if paused.
   * It then settles which playlist instance both sides share, runs the pending autoplay and
   * redraws both indicators.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // We've bound to the service, cast the IBinder and get the service instance
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      // serviceBinding is left set; onStop clears it together with serviceBound.
      serviceBound = true;

      setupSeekBar();

      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      {
        if (progressBlinker != null)
        {
          progressBlinker.start();
        }
      }

      // Use service playlist, unless it is not set, or it differs
      // from what is in the list view, or autoPlayPending is set
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist;
        servicePlaylist = audioService.getPlaylist();
        // A non-empty service list that is the same playlist becomes this screen's list, sharing
        // one instance with the service. A null or empty service list is given this screen's list
        // instead. A non-empty list belonging to another playlist is left alone.
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            // Same list: use the service's copy
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            // Autoplay is turned off on each handoff, so only an explicit play intent starts
            // playback.
            audioService.setAutoPlay(false);

            // Use the potentially newer track titles, etc, from service
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // Set service playlist from initialized list
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        // On a fresh start, track 0 plays under the same condition as in refreshList; whichever of
        // the two runs first with both a playlist and a bound service clears the flag.
        if (autoPlayPending)
        {
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
          {
            playTrackAt(0);
          }
          autoPlayPending = false;
        }
      }

      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    // audioService keeps its old reference here; only onDestroy clears it.
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  /**
   * On connect, asks the cache service for this activity's cache file and starts a sync. The
   * LOADED broadcast that may follow triggers another sync against the loaded entries.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // We've bound to the service, cast the IBinder and get the service instance
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      cacheService.requestCache("Audio252322_cache.dat");
      runCacheTask();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      cacheServiceHandle = null;
    }
  };

  /**
   * Handles the cache service's LOADED, STATUS_CHANGE, DOWNLOADED and ALREADY_IN_CACHE broadcasts,
   * as registered in onStart.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.LOADED".equals(action))
      {
        // A loaded map may flag files that are gone since it was saved.
        runCacheTask();
      }
      else if ("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        // The rows show the cached flags, which change along with the status.
        if (recyclerView.getAdapter() != null)
        {
          recyclerView.getAdapter().notifyDataSetChanged();
        }
      }
      else if (playlist != null && intent.getBooleanExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY", false))
      {
        // DOWNLOADED or ALREADY_IN_CACHE after "download and play": the track plays from the cache.
        int index = playlist.indexOfUri(intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI"));
        // A uri that is not in this playlist is ignored.
        if (index != -1)
        {
          playTrackAt(index);
        }
      }
    }
  }

  /**
   * Once both the list and the cache service are there, shows the cache in the rows and runs the
   * task that brings the cached flags and row states in step.
   */
  private void runCacheTask()
  {
    if (playlist != null && cacheService != null)
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setCache(cacheService);
      }
      if (cacheSyncTask != null)
      {
        cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask(this);
      cacheSyncTask.execute();
    }
  }

  /**
   * Makes trackIndex current, gives the playlist to the service and sends a play intent naming the
   * index. It binds as well when no connection exists yet. The current index changes even when
   * there is no service or no row at that index, but nothing is played in those cases.
   */
  private void playTrackAt(int trackIndex)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
    if (item != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent startServiceIntent = new Intent(
            audioService.getPlayAction(),
            null,
            Audio252322.this,
            audioService.getClass());
        startServiceIntent.putExtra(
            "com.qualalio.nissasabyanmp3offline.extra.TRACK_INDEX",
            trackIndex);
        startService(startServiceIntent);

        // Dropping the cached view makes setupSeekBar fetch the title again from the service's
        // now-playing text.
        trackTitleView = null; // Will get when service reports on what it started

        if (!serviceBound)
        {
          serviceBinding = true;
          // The play intent doubles as the bind intent, and serviceBinding stops onStart from
          // binding a second time.
          bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          setupSeekBar();
        }
      }
    }
  }

  /**
   * Looks up the bar again on every call. It is enabled only while the service plays this
   * playlist; its maximum is then the track duration and it follows the current position, and -1
   * values show "0:00". Otherwise it is disabled and left as it was.
   */
  private void setupSeekBar()
  {
    // Update the seekbar position and enablement
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      // Don't set play or pause, because it might not be us currently playing
      if (audioService != null && isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // Only update the title if it isn't set,
          // so that we can show things like
          // "Connecting" or error messages
          if (trackTitleView == null)
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setTimeCurrent(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1)
          {
            setTimeTotal(TimeFormatter.format(duration));
          }
          else
          {
            setTimeTotal("0:00");
          }
          // Starts the once-a-second progress loop while playing.
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Only user drags seek, so programmatic progress updates do not cause seeks. The
            // elapsed time follows the drag even when another list is playing, but no seek happens
            // then.
            if (fromUser && audioService != null)
            {
              if (isPlayingCurrentPlaylist())
              {
                audioService.seekTo(progress);
              }
              setTimeCurrent(TimeFormatter.format(progress));
            }
          }
        });
        // Playing state only reaches the buttons while the service plays this playlist, which
        // updatePlayPauseButtons checks again.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
      }
    }
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Gives "audio_event": "Audio" lower-cased, followed by "_event".
   */
  private static String getEventName()
  {
    return EVENT_PART.toLowerCase() + ACTION_PART;
  }

  /**
   * Dispatches the control buttons by view id. Play, pause and stop go to the service as intents;
   * previous and next go to the service only while it plays this playlist, and otherwise just move
   * the local cursor; the indicators change modes.
   */
  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      int id;

      id = v.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          Intent startServiceIntent = new Intent(
              audioService.getPlayAction(),
              null,
              Audio252322.this,
              audioService.getClass());
          // Play resumes from the playlist's current index, or from 0 when there is no list.
          startServiceIntent.putExtra(
              "com.qualalio.nissasabyanmp3offline.extra.TRACK_INDEX",
              (playlist != null
                  ? playlist.getCurrentIndex()
                  : 0));
          startServiceIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.PLAYER_TYPE", 0);
          startService(startServiceIntent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(
              audioService.getPauseAction(),
              null,
              Audio252322.this,
              audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(
              audioService.getStopAction(),
              null,
              Audio252322.this,
              audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev)
      {
        if (isPlayingCurrentPlaylist())
        {
          Intent intent = new Intent(
              audioService.getPreviousAction(),
              null,
              Audio252322.this,
              audioService.getClass());
          startService(intent);
        }
        else
        {
          // With nothing playing from this list, previous only moves the highlighted current track
          // and redraws the rows.
          if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(Audio252322.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          Intent intent = new Intent(
              audioService.getNextAction(),
              null,
              Audio252322.this,
              audioService.getClass());
          startService(intent);
        }
        else
        {
          if (playlist != null)
          {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(Audio252322.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
        switch (repeatMode)
        {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Negative indexes from the adapter are ignored.
   */
  @Override
  public void onTrackSelected(int index)
  {
    if (index >= 0)
    {
      playTrackAt(index);

      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Builds the long-press menu. Each entry's group id names the action and its item id is the
   * track index, which onContextItemSelected reads back. Player entries only appear for the
   * current track of the list being played, and the cache entries depend on whether the track is
   * cached or downloading.
   */
  @Override
  public void onTrackLongPress(ContextMenu menu, int index)
  {
    if (playlist != null && playlist.isValidIndex(index))
    {
      AudioItem audioItem = playlist.getItem(index);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        menu.add(TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is hidden on devices without phone service, matching the check in
      // startSetAs.
      if (ringtoneEnabled && hasPhoneService())
      {
        menu.add(RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled)
      {
        menu.add(NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled)
      {
        menu.add(ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled)
      {
        menu.add(SHARE, index, 0, R.string.audio_context_menu_share);
      }
      if (audioItem != null)
      {
        // Without a bound cache service the track counts as neither cached nor downloading, so the
        // download entries are offered.
        boolean cached = cacheService != null && cacheService.isCached(audioItem.uri);
        boolean downloading = cacheService != null
            && cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
        // Play (PLAY_CACHED when it plays from the cache), pause, stop and reset act on the current track.
        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index))
        {
          menu.add(cached ? PLAY_CACHED : PLAY, index, 0, R.string.audio_context_menu_play);
          menu.add(PAUSE, index, 0, R.string.audio_context_menu_pause);
          menu.add(STOP, index, 0, R.string.audio_context_menu_stop);
          menu.add(RESET_POSITION, index, 0, R.string.audio_context_menu_restart);
        }
        // Download entries are only offered for cacheable tracks that are neither cached nor
        // already downloading.
        if (audioItem.isCacheable() && !cached && !downloading)
        {
          menu.add(PLAY_AND_CACHE, index, 0, R.string.audio_context_menu_download_and_play);
          menu.add(CACHE_LOCALLY, index, 0, R.string.audio_context_menu_download);
        }
        if (downloading)
        {
          menu.add(CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
        }
        if (cached)
        {
          menu.add(CLEAR_CACHE, index, 0, R.string.audio_context_menu_delete_from_cache);
        }
      }
    }
  }

  /**
   * Runs the menu action chosen in onTrackLongPress, with the group id selecting the action and
   * the item id giving the track index. Items with id -1 and unknown groups go to the superclass.
   * Handled groups return true even when their action was skipped.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();

    boolean result = false;

    if (itemId != -1)
    {
      switch (item.getGroupId())
      {
        case RINGTONE:
          // The write-settings grant comes first, through the system screen; requestWriteAndSet
          // then deals with storage permission.
          if (ringtoneEnabled)
          {
            if (canWriteSettings())
            {
              requestWriteAndSet(RINGTONE, itemId);
            }
            else
            {
              requestSettingsWriteAndSet(RINGTONE, itemId);
            }
          }
          result = true;
          break;
        case NOTIFICATION:
          if (notificationEnabled)
          {
            if (canWriteSettings())
            {
              requestWriteAndSet(NOTIFICATION, itemId);
            }
            else
            {
              requestSettingsWriteAndSet(NOTIFICATION, itemId);
            }
          }
          result = true;
          break;
        case ALARM:
          if (alarmEnabled)
          {
            if (canWriteSettings())
            {
              requestWriteAndSet(ALARM, itemId);
            }
            else
            {
              requestSettingsWriteAndSet(ALARM, itemId);
            }
          }
          result = true;
          break;
        case SHARE:
          if (shareEnabled)
          {
            Intent shareIntent = null;
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null)
              {
                String trackInfoTitle = describeTrack(audioItem);
                // Falls back to "listening to" the app label when the description comes out empty.
                if (trackInfoTitle.length() == 0)
                {
                  trackInfoTitle = getString(R.string.listening_to, LabelHelper.getLabel(this, appNameRes));
                }
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfoTitle);
              }
              else
              {
                Toast.makeText(Audio252322.this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG)
                    .show();
              }
            }
            else
            {
              Toast.makeText(Audio252322.this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG)
                  .show();
            }
            if (shareIntent != null)
            {
              startActivity(shareIntent);
            }
          }
          result = true;
          break;
        case TRACK_INFO:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null)
            {
              audioItem.type.isLiveStream();
              // trackInfoItem must be set before showDialog, because onPrepareDialog reads it to
              // choose and start a loader.
              trackInfoItem = audioItem;
              showDialog(GETTING_TRACK_INFO_DIALOG);
            }
          }
          result = true;
          break;
        case PLAY_AND_CACHE:
          if (playlist != null)
          {
            AudioItem thisItem = playlist.getItem(itemId);
            if (thisItem != null)
            {
              if (thisItem.isCacheable() && !thisItem.type.isLiveStream())
              {
                // With the cache service bound, the download is asked for directly. Otherwise an
                // intent starts the service, and its AUTOPLAY extra comes back on the DOWNLOADED
                // or ALREADY_IN_CACHE broadcast, where AudioCacheServiceReceiver plays the track.
                if (cacheService != null)
                {
                  cacheService.download(thisItem.uri, false, true);
                }
                else
                {
                  Intent downloadCacheIntent = new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
                  downloadCacheIntent.putExtra(
                      "com.qualalio.nissasabyanmp3offline.extra.FROM_URI",
                      thisItem.uri);
                  downloadCacheIntent.putExtra(
                      "com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY",
                      true);
                  startService(downloadCacheIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              }
            }
          }
          result = true;
          break;
        case CACHE_LOCALLY:
          if (playlist != null)
          {
            AudioItem thisItem = playlist.getItem(itemId);
            if (thisItem != null)
            {
              if (thisItem.isCacheable() && !thisItem.type.isLiveStream())
              {
                if (cacheService != null)
                {
                  cacheService.download(thisItem.uri, false, false);
                }
                else
                {
                  // Same as download-and-play, but with AUTOPLAY set to false, so the finished
                  // download does not start playback.
                  Intent downloadCacheIntent = new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
                  downloadCacheIntent.putExtra(
                      "com.qualalio.nissasabyanmp3offline.extra.FROM_URI",
                      thisItem.uri);
                  downloadCacheIntent.putExtra(
                      "com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY",
                      false);
                  startService(downloadCacheIntent);
                }
              }
            }
          }
          result = true;
          break;
        case CANCEL_DOWNLOAD:
          // Cancelling needs a bound cache service; otherwise the choice does nothing.
          if (playlist != null && cacheService != null)
          {
            AudioItem thisItem = playlist.getItem(itemId);
            if (thisItem != null)
            {
              cacheService.cancelDownload(thisItem.uri);
            }
          }
          result = true;
          break;
        case PLAY:
          playTrackAt(itemId);
          getEventName();
          getActivityTitleForAnalytics();
          result = true;
          break;
        // A cached current track is played the same way; the separate group only marks that it
        // plays from the cache.
        case PLAY_CACHED:
          playTrackAt(itemId);
          getEventName();
          getActivityTitleForAnalytics();
          result = true;
          break;
        case PAUSE:
          if (audioService != null && playlist != null)
          {
            // Checked again even though the menu only offers the entry for the current track,
            // because playback may have moved on while the menu was open.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              Intent startServiceIntent = new Intent(
                  audioService.getPauseAction(),
                  null,
                  Audio252322.this,
                  audioService.getClass());
              startService(startServiceIntent);
            }
          }
          result = true;
          break;
        case STOP:
          if (audioService != null && playlist != null)
          {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              Intent startServiceIntent = new Intent(
                  audioService.getStopAction(),
                  null,
                  Audio252322.this,
                  audioService.getClass());
              startService(startServiceIntent);
            }
          }
          result = true;
          break;
        // For the current track being played, this seeks to 0 and clears its cached progress. For
        // any other track it only clears the cached progress, which needs the cache service. The
        // rows are redrawn when something changed.
        case RESET_POSITION:
          if (audioService != null && playlist != null)
          {
            boolean listDirty = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null)
              {
                cacheService.setProgress(playlist.getUri(itemId), 0);
              }
              listDirty = true;
            }
            else if (cacheService != null)
            {
              cacheService.setProgress(playlist.getUri(itemId), 0);
              listDirty = true;
            }
            if (listDirty)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }
          result = true;
          break;
        case CLEAR_CACHE:
          if (playlist != null)
          {
            AudioItem thisItem = playlist.getItem(itemId);
            if (thisItem != null)
            {
              // Deletion goes through the bound service, or else through a DELETE intent that
              // starts it.
              if (cacheService != null)
              {
                cacheService.deleteCache(thisItem.uri);
              }
              else
              {
                Intent deleteCacheIntent = new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.DELETE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                deleteCacheIntent.putExtra(
                    "com.qualalio.nissasabyanmp3offline.extra.FROM_URI",
                    thisItem.uri);
                startService(deleteCacheIntent);
              }
            }
          }
          result = true;
          break;
        default:
          return super.onContextItemSelected(item);
      }
    }
    else
    {
      result = super.onContextItemSelected(item);
    }

    return result;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio252322_activity_title);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Parent activity class names come from a resource array.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return navigationHelper.isParentReachable(this, "material");
  }

  /**
   * Builds the screen in order: toolbar title, inflated media controls and their listeners, then
   * the list. It restores saved dialog and menu state, decides where the playlist comes from, and
   * finally routes the volume keys, loads the ad and applies theme colors. The services are bound
   * later, in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio252322_activity_title);

    // Always inflate the included media controls, and set the correct visibility
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the inflated layout's own root id instead of replacing it.
      stub.setInflatedId(ViewStub.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    // Attach listeners to the controls
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    ImageButton imageButton;
    imageButton = (ImageButton) findViewById(R.id.prev);
    if (imageButton != null)
    {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.next);
    if (imageButton != null)
    {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null)
    {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (imageButton != null)
    {
      imageButton.setOnClickListener(this);
    }

    // get a reference to the RecyclerView
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // improve performance if you know that changes in content
    // do not change the size of the RecyclerView
    recyclerView.setHasFixedSize(true);
    // use a linear layout manager
    // The linear layout manager is the default, and will scroll down vertically
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameRes == -1)
    {
      appNameRes = LabelHelper.getDefaultLabelId(this);
    }

    boolean restoringTrackInfo = false;
    if (savedInstanceState != null)
    {
      Bundle savedState = savedInstanceState;
      if (savedState != null)
      {
        showingTrackInfo = savedState.getBoolean(SHOWING_TRACK_INFO);
        lastBadHtml = savedState.getString(LAST_BAD_HTML);
        trackInfoItem = savedState.getParcelable(GETTING_TRACK_INFO);
        // A restore counts as restoring track info if an info fetch was pending or the dialog was
        // showing.
        restoringTrackInfo = (trackInfoItem != null ? true : showingTrackInfo);
        trackInfoTitle = savedState.getString(TRACK_INFO_TITLE);
        trackInfoAlbum = savedState.getString(TRACK_INFO_ALBUM);
        trackInfoArtist = savedState.getString(TRACK_INFO_ARTIST);
        trackInfoYear = savedState.getString(TRACK_INFO_YEAR);
        trackInfoShoutcast = savedState.getString(TRACK_INFO_SHOUTCAST);
        trackInfoDescription = savedState.getString(TRACK_INFO_DESCRIPTION);
        trackInfoScrollY = savedState.getInt(TRACK_INFO_SCROLLY, 0);

        statusText = savedState.getString(STATUS_TEXT);
        if (statusText != null)
        {
          setTrackTitle(statusText);
        }

        pendingRefreshAnimation = savedState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
        needRefreshAction = savedState.getBoolean(NEED_REFRESH_ACTION);
        playlistIsExpandable = savedState.getBoolean(PLAYLIST_IS_EXPANDABLE);
      }
    }

    // Only a fresh start autoplays; recreation after rotation does not.
    autoPlayPending = (savedInstanceState == null);

    // Start from saved playlist, or expand from defined resources
    if (Audio252322_PlaylistManager.isLoadingOrExpanding(this))
    {
      // While the manager is busy, no new request is sent and the broadcast already on its way
      // delivers the list. Expandability is computed only on a fresh start, because a restore
      // already has the saved value.
      if (savedInstanceState == null)
      {
        // Check if the playlist constructor returned
        // a playlist that is expandable
        playlistIsExpandable
            = Playlist.isExpandable(
            this,
            R.array.Audio252322_track_types,
            R.array.Audio252322_track_files);
        // Set the refresh icon visibility
        needRefreshAction = playlistIsExpandable;
      }

      // Load previously saved and refreshed playlist, if it exists
      if (Audio252322_PlaylistManager.isExpanding(this))
      {
        // Show progress: PlaylistManagerService is loading
        startRefreshAnimation();
      }
    }
    else
    {
      // Check if the playlist constructor returned
      // a playlist that is expandable
      playlistIsExpandable
          = Playlist.isExpandable(
          this,
          R.array.Audio252322_track_types,
          R.array.Audio252322_track_files);

      // On this path, playlist stays null until a manager broadcast arrives: PLAYLIST_LOADED
      // directly, or PLAYLIST_NOT_LOADED, then an expand, then PLAYLIST_EXPANDED.
      if (playlistIsExpandable)
      {
        // Set the refresh icon visibility
        needRefreshAction = playlistIsExpandable;

        // Use a one-day maximum age unless track info is being restored
        loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo
            ? 1000 * 60 * 60 * 24L : 0L);
      }
      else
      {
        // Build the playlist directly from the resource arrays
        Playlist.PlaylistExpander defaultExpander
            = new Playlist.PlaylistExpander(this);
        defaultExpander.playlistId
            = "Audio252322/playlist_733131_245788_252322";
        Playlist.PlaylistExpander resourceExpander = defaultExpander.fromResources(this,
            R.array.Audio252322_track_files,
            R.array.Audio252322_track_titles,
            R.array.Audio252322_track_descriptions,
            R.array.Audio252322_track_types);
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = Audio252322.this.getShuffleMode();
        resourceExpander.repeatMode = Audio252322.this.getRepeatMode();
        resourceExpander.ownerClassName = Audio252322.this.getClass().getName();
        // On the non-expandable path the list is built synchronously, so refreshList can bind the
        // rows straight away.
        playlist = resourceExpander.build();

        // Fill out the recyclerview with list items
        refreshList();
      }
    }

    // Route volume controls to this activity
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, contentAdLayout);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }

    // Theme defaults apply until onToolbarSwatchReady supplies swatch colors.
    applyThemeColors(-1);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    // The item is saved only while a fetch is pending, so onCreate restarts the fetch only in that
    // case.
    if (trackInfoItem != null)
    {
      savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
    }
    savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
    savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read only while the info dialog is showing; otherwise the previous
    // value is kept in the field but not written.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
      }
    }
    savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
    savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

    savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, pendingRefreshAnimation);
    savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);

    savedInstanceState.putString(STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    // Always call the superclass so it can restore the view hierarchy
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being recreated for a configuration change; onPause clears it
    // again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Only lists managed by the playlist service are refreshed on restart. An EXPANDED status
    // leads to a new expansion, and a SAVED status to a reload once the saved file is a day old;
    // any other status does nothing.
    if (playlistIsExpandable)
    {
      AdHelper.resume();
      PlaylistStatus status = Audio252322_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        // Refresh if it is a day old or more
        loadPlaylistIfStale(1000 * 60 * 60 * 24L);
      }
    }
  }

  /**
   * Keeps the refresh item only when refreshing is possible, and replays a spinner that was
   * requested before the menu existed. Without a refresh action the field is set to null, so later
   * animation calls only record a pending request.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (pendingRefreshAnimation)
      {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu is
   * about to show.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item;
    SubMenu subMenu;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    int checkedItem = -1;

    item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {
        shuffleMode = getShuffleMode();
        checkedItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        item = subMenu.findItem(checkedItem);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {
        repeatMode = getRepeatMode();
        switch (repeatMode) {
          // Any unexpected mode ticks Off.
          default:
          case OFF:
            checkedItem = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            checkedItem = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedItem = R.id.repeat_mode_all;
            break;
        }
        item = subMenu.findItem(checkedItem);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Explains the need and then opens the system write-settings screen for this package. Request
   * code 50 brings the result to onActivityResult, which continues with requestWriteAndSet if the
   * grant was given.
   */
  private void requestSettingsWriteAndSet(int type, final int trackIndex)
  {
    pendingType = type;
    pendingTrackIndex = trackIndex;
    // Better explain why we need this permission
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case Dialog.BUTTON_POSITIVE:
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.qualalio.nissasabyanmp3offline"));
                startActivityForResult(intent, 50);
                break;
              case Dialog.BUTTON_NEGATIVE:
              default:
                pendingType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingType = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        // With the grant in place the request goes through requestWriteAndSet, which still checks
        // storage permission.
        if (pendingType != -1 && pendingTrackIndex != -1)
        {
          requestWriteAndSet(pendingType, pendingTrackIndex);
        }
      }
      else
      {
        // Without the grant, the pending request is dropped.
        pendingType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The request codes are the menu group values 1 to 3, set in requestWriteAndSet. The pending
   * pair is cleared after every result, including codes passed on to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          startSetAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          startSetAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          startSetAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * The framework calls this once per id until removeDialog. The track info view is kept in a
   * field so onPrepareDialog can fill it, and the progress dialog's cancel stops the loader and
   * drops the dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;

    switch (id)
    {
      case TRACK_INFO_DIALOG:
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                // Closing only clears the flag; the dialog itself stays cached for the next
                // showDialog.
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            }).create();
        break;
      case GETTING_TRACK_INFO_DIALOG:
        ProgressDialog messageDialog = new ProgressDialog(this);
        dialog = messageDialog;
        messageDialog.setMessage(getString(R.string.getting_track_info));
        messageDialog.setIndeterminate(true);
        messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // A cancel with no loader running leaves the progress dialog cached as it is.
            if (trackInfoLoader != null)
            {
              trackInfoLoader.cancel(true);
              trackInfoLoader = null;
              trackInfoItem = null;
              removeDialog(GETTING_TRACK_INFO_DIALOG);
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

  /**
   * Refills the track info dialog from the fields on every show, and starts the right info loader
   * when the progress dialog shows. The loader depends on the item: stream info for live streams,
   * an asset loader for bundled files, and a file metadata task for everything else.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case TRACK_INFO_DIALOG:
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null)
          {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            {
              titleText.setText(trackInfoTitle);
            }
            else
            {
              titleText.setText(getString(R.string.track_has_no_title));
            }
          }

          // Every section follows one pattern: heading, rule and text are shown together when the
          // value is non-empty and hidden together otherwise.
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View hr = trackInfoView.findViewById(R.id.artist_line);
          TextView body = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (hr != null)
            {
              hr.setVisibility(View.VISIBLE);
            }
            if (body != null)
            {
              body.setText(trackInfoArtist);
              body.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (hr != null)
            {
              hr.setVisibility(View.GONE);
            }
            if (body != null)
            {
              body.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          hr = trackInfoView.findViewById(R.id.album_line);
          body = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (hr != null)
            {
              hr.setVisibility(View.VISIBLE);
            }
            if (body != null)
            {
              body.setText(trackInfoAlbum);
              body.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (hr != null)
            {
              hr.setVisibility(View.GONE);
            }
            if (body != null)
            {
              body.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          hr = trackInfoView.findViewById(R.id.year_line);
          body = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (hr != null)
            {
              hr.setVisibility(View.VISIBLE);
            }
            if (body != null)
            {
              body.setText(trackInfoYear);
              body.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (hr != null)
            {
              hr.setVisibility(View.GONE);
            }
            if (body != null)
            {
              body.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          hr = trackInfoView.findViewById(R.id.shoutcast_line);
          body = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (hr != null)
            {
              hr.setVisibility(View.VISIBLE);
            }
            if (body != null)
            {
              body.setText(trackInfoShoutcast);
              body.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (hr != null)
            {
              hr.setVisibility(View.GONE);
            }
            if (body != null)
            {
              body.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          hr = trackInfoView.findViewById(R.id.description_line);
          body = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (hr != null)
            {
              hr.setVisibility(View.VISIBLE);
            }
            if (body != null)
            {
              body.setText(trackInfoDescription);
              body.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // The scroll is posted so that it runs after layout, when the restored offset can
                // take effect.
                scrollView.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (hr != null)
            {
              hr.setVisibility(View.GONE);
            }
            if (body != null)
            {
              body.setVisibility(View.GONE);
            }
          }
        }
        break;
      case GETTING_TRACK_INFO_DIALOG:
      {
        // With no item, for example after a cancel, the progress dialog is removed again right
        // away.
        final AudioItem item = this.trackInfoItem;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            // A uri equal to lastBadHtml skips the network request and shows the item with the
            // empty info sentinel.
            if (isNewHtml(item.uri))
            {
              // For Shoutcast, process response from the stream's info feed
              ShoutcastInfoLoader shoutcastInfoLoader = new ShoutcastInfoLoader(new Audio252322_ShoutcastInfoCallback(this, item));
              trackInfoLoader = shoutcastInfoLoader;
              shoutcastInfoLoader.execute(new String[]{item.uri});
            }
            else
            {
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          }
          else
          {
            TrackInfoListener trackInfoListener = new Audio252322_TrackInfoCallback(this, item);
            // Asset uris are opened relative to the playlist folder: folder "audio" and uri
            // "a.mp3" give "audio/a.mp3". A restore comes before the playlist; the bare uri then
            // fails to open, and the item is shown alone.
            if (item.isAsset())
            {
              AssetInfoLoader assetInfoLoader = new AssetInfoLoader(trackInfoListener);
              trackInfoLoader = assetInfoLoader;
              try
              {
                String fullPath = item.uri;
                String folderPath = (playlist != null ? playlist.folder : null);
                if (folderPath != null && !"".equals(folderPath))
                {
                  fullPath = folderPath + "/" + fullPath;
                }
                AssetFileDescriptor afd = getAssets().openFd(fullPath);
                assetInfoLoader.execute(new AssetFileDescriptor[]{afd});
              }
              catch (IOException e)
              {
                // When the asset cannot be opened, the pending fetch is cleared and
                // Audio252322_EmptyTrackInfoRunnable is posted for the item.
                e.printStackTrace();
                trackInfoLoader = null;
                trackInfoItem = null;
                if (handler != null)
                {
                  handler.post(new Audio252322_EmptyTrackInfoRunnable(this, item));
                }
              }
            }
            else
            {
              // Any uri that is not an asset is given to FileMetadataTask as it is.
              FileMetadataTask fileMetadataTask = new FileMetadataTask(trackInfoListener);
              trackInfoLoader = fileMetadataTask;
              fileMetadataTask.execute(new String[]{item.uri});
            }
          }
        }
        else
        {
          if (handler != null)
          {
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                removeDialog(GETTING_TRACK_INFO_DIALOG);
              }
            });
          }
        }
        break;
      }
    }
  }

  /**
   * Binds the player and the cache service together, inside one guard based on the player's
   * binding flags. It registers the four receivers if they are not registered yet, and sets up the
   * seek bar with whatever service reference already exists.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    Intent intent;

    // Bind to the AudioService
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      intent = new Intent(
          "com.qualalio.nissasabyanmp3offline.audio.action.START",
          null,
          Audio252322.this,
          AudioService.class);
      // The bind intent always asks for player type 0.
      intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.PLAYER_TYPE", 0);

      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.START", null,
          Audio252322.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Register for player broadcasts
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.qualalio.nissasabyanmp3offline.broadcast.STATE_CHANGED");
      filter.addAction("com.qualalio.nissasabyanmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.qualalio.nissasabyanmp3offline.broadcast.POSITION_CHANGED");
      filter.addAction("com.qualalio.nissasabyanmp3offline.broadcast.TRACK_CHANGED");
      filter.addAction("com.qualalio.nissasabyanmp3offline.broadcast.ERROR");
      // CATEGORY_DEFAULT is added to each filter, so broadcasts must match both the action and
      // this category.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.qualalio.nissasabyanmp3offline.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.qualalio.nissasabyanmp3offline.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (cacheServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.LOADED");
      filter.addAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheServiceReceiver = new AudioCacheServiceReceiver();
      registerReceiver(cacheServiceReceiver, filter);
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.qualalio.nissasabyanmp3offline.Audio252322.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.qualalio.nissasabyanmp3offline.Audio252322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.qualalio.nissasabyanmp3offline.Audio252322.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.qualalio.nissasabyanmp3offline.Audio252322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.qualalio.nissasabyanmp3offline.Audio252322.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    setupSeekBar();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saving here keeps the scroll row and current track even if the process is ended while in the
    // background.
    savePlaybackPosition();
    retainingInstance = false;
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // A managed playlist is saved when stopping, unless the manager is already saving or expanding
    // it.
    if (playlistIsExpandable)
    {
      // Save the playlist, since it may have been refreshed
      if (!Audio252322_PlaylistManager.isSavingOrExpanding(this))
      {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds even when the bind has not connected yet, which also cancels a bind still pending.
    if (serviceBound || serviceBinding)
    {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheServiceBound)
    {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }

    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (cacheServiceReceiver != null)
    {
      unregisterReceiver(cacheServiceReceiver);
      cacheServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Views are dropped so they are looked up fresh after a restart.
    trackTitleView = null;
    seekBar = null;

    // Release the refresh animation
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // The blinker is stopped without restoring the time view's visibility, since the activity is
    // going away.
    if (progressBlinker != null)
    {
      progressBlinker.stop();
    }

    if (trackInfoLoader != null)
    {
      trackInfoLoader.cancel(true);
      trackInfoLoader = null;
    }
    trackInfoItem = null;

    audioService = null;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    // The superclass asks for the layout through this hook.
    setContentView(R.layout.audio_main);
  }

  /**
   * swatchRGB of -1 leaves the controls background unchanged. swatchBodyText is passed to
   * applyThemeColors, where -1 falls back to theme colors.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchRGB, int swatchBodyText)
  {
    if (swatchRGB != -1)
    {
      this.toolbarColor = swatchRGB;
      LinearLayout musicControls;
      musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null)
      {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(swatchBodyText);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false; // Whether you handled the event here or not

    switch (item.getItemId()) {
      // Share prefers the service's now-playing text when it has a track, skipping the no_track
      // placeholder, and adds the uri of a shareable link. Without a track it describes the
      // playlist's current item, and as a last resort it shares the app label.
      case R.id.share: {
        String trackInfoTitle = "";

        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null
              && trackTitle.length() > 0
              && !trackTitle.equals(getString(R.string.no_track))) {
            trackInfoTitle = getString(R.string.listening_to, trackTitle);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isShareableLink()) {
            if (trackInfoTitle.length() > 0) {
              trackInfoTitle += " ";
            }
            trackInfoTitle += audioItem.uri;
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            trackInfoTitle = describeTrack(playlist.getCurrentItem());
          }
        }

        if (trackInfoTitle.length() == 0) {
          trackInfoTitle = getString(R.string.listening_to, LabelHelper.getLabel(this, appNameRes));
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfoTitle);
        startActivity(shareIntent);

        result = true;
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(
              audioService.getStopAction(),
              null,
              Audio252322.this,
              audioService.getClass());
          startService(intent);
        }
        result = true;
        break;
      // Only shows a toast; it does not scroll to any row.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      // Shuffle items leave result false, so the superclass also sees the selection.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        result = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        result = false;
        break;
      case R.id.repeat_mode_all:
        // Without a playlist the repeat choice is not applied and the item goes to the superclass.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
      case R.id.refresh:
        // Save tracklist position, so we can get back here quickly
        savePlaybackPosition();

        // Load a fresh copy of the playlist
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        result = true;

        break;
    }
    // Anything not handled here, or deliberately left unhandled, goes to the superclass.
    return (result || super.onOptionsItemSelected(item));
  }
}
