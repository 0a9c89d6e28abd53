/*
 * Runs the screen for one fixed audio playlist. The screen has a track list, a control bar with
 * seek bar, play, pause, skip, shuffle and repeat, and long-press actions for caching, sharing,
 * track info and setting a track as a system sound. The list either comes straight from resource
 * arrays or from a playlist-manager service, which loads a saved file or expands the resources and
 * answers by broadcast. The activity hands that list to a bound playback service and a bound cache
 * service. The service callbacks, four receivers and a background cache-sync task keep rows, seek
 * bar, title and mode icons in step with playback.
 */
package com.qualalio.nissasabyanmp3offline;

import android.Manifest;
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
 * Activity that listens to its own control buttons and to row taps and long presses from the list
 * adapter. The service fields below stay null until the matching ServiceConnection fires, so they
 * are checked before use.
 */
public class Audio252338 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackLongPressListener {
    /**
     * Id of the dialog that shows loaded track info; onCreateDialog builds it and onPrepareDialog
     * fills it from the trackInfo fields.
     */
    static final int DIALOG_TRACK_INFO = 2;

    // State dialog.
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Label resource id used in share text when no track title is available; LabelHelper supplies
     * it in onCreate.
     */
    int labelStyle = -1; // Initialized to an invalid value meaning not yet initialized.

    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private int rotation = -1;
    /**
     * The cache sync that is running, if any. runCacheTask cancels it before starting a new one,
     * and onStop cancels it and drops it.
     */
    private Audio252338.CacheSyncTask cacheSyncTask;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row position, carried across the
     * write-settings screen and the permission prompt. A value of -1 in either means nothing is
     * pending.
     */
    private int pendingRequest = -1;
    private int pendingPosition = -1;
    // Toolbar color related fields
    private int toolbarColor;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused for every later message.
     */
    private Toast toast = null;
    /**
     * Tints for the control icons. applyToolbarColor sets both, and the shuffle and repeat icons
     * take inactiveColor while their mode is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True when the resource track list goes through the playlist manager. It decides whether
     * onStop saves the playlist and whether onRestart reloads it, and it survives restarts through
     * the saved bundle.
     */
    private boolean playlistExpandable;

    /**
     * True after a creation without a saved bundle, until the first auto-play check has run.
     */
    private boolean initialStart;
    /**
     * Set while an instance is retained across a configuration change; onPause clears it.
     */
    private boolean retainingInstance;
    /**
     * Refresh menu item whose action view is expanded as a busy indicator. It is null until the
     * menu exists, and stays null when the menu drops the refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a startProgress call made before the menu existed, so onCreateOptionsMenu can show
     * the indicator once the item is there. It is also saved across restarts.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Last text written to the title view. It is saved across restarts and compared with the
     * no-track string when playback stops.
     */
    private String statusText;

    // Track info state
    int trackInfoScrollY;
    /**
     * Texts for the info dialog sections; null or empty hides a section in onPrepareDialog. All of
     * them survive restarts through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved as a Parcelable so a recreated activity can
     * repeat the request, and it is cleared when the request finishes, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info loader, kept so that the progress dialog's cancel and onDestroy can stop
     * it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * URL that onPrepareDialog compares with a live stream's URL; an equal URL skips the network
     * fetch and shows the item alone. It is volatile, so a write made on one thread is seen by
     * readers on any other.
     */
    volatile String lastBadHtml;

    // Music playback related fields
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the playback service from its binder, matches the seek bar and blink to its state,
        // and reconciles playlists. If the service holds no list, it gets this one without
        // auto-play. If it holds the same playlist, the activity adopts the service's instance. If
        // it holds another playlist, it keeps playing that one.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The bar is refreshed first, so position, duration and buttons match the service
            // right after binding.
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Blink the current time while paused.
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Sharing the service's instance means rows and service see one current index
                    // and one player state.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (null != adapter) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Only a fresh creation auto-plays, and only once. Whichever of this callback and
                // updateList sees the flag first decides, with the same condition, and clears it,
                // so later rebinds don't restart playback.
                if (initialStart) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                    initialStart = false;
                }
            }

            // The icons come from stored preferences, so they are right before the service reports
            // anything.
            updateIndicators();
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy nulls
        // it, which is why other code still reads it after an unbind.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Switches for the long-press actions. Each one both adds its context item in onTrackLongPress
     * and gates it again in onContextItemSelected, and all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When set, onCreateOptionsMenu pins share as an always-visible action; otherwise it removes
     * the item.
     */
    private boolean showShareAction = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Each receiver is created and registered in onStart only while null, and is unregistered and
     * nulled in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    /**
     * The list on screen. The playlist manager's broadcasts may replace it, or the service's
     * instance of the same playlist may replace it on connect.
     */
    private Playlist playlist;
    /**
     * serviceBound follows the connection callbacks. bindRequested stops a second bind while one
     * is pending, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills its views, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be up. After a restart it makes onCreate pass a max
     * age of 0 to the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Connection to the cache service. On connect it asks the service to load this screen's cache
     * file and starts a sync pass; the LOADED broadcast runs another pass once the records are in.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Request the cache records for this playlist.
            cacheService.requestCache("Audio252338_cache.dat");
            runCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    /**
     * Set on connect and cleared on disconnect or unbind; onStop unbinds the cache service only
     * while it is set.
     */
    private boolean cacheBound;
    private CacheServiceBinding cacheBinding;
    /**
     * Cached view lookups. titleView and seekBar are nulled in onStop, and playTrack also nulls
     * titleView, so the next use looks them up again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    /**
     * The visibility that the next blink tick applies.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so the runnables posted to it run there.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the elapsed-time label between visible and invisible. startBlinking runs it
     * while paused, and stopBlinking ends it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Copies the service's position to the seek bar and elapsed time, then reposts itself every
     * 1000 ms while the service plays. It ends by itself when playback stops, and updateSeekBar
     * starts it again later.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Quit if service object hasn't been created yet.
            if (audioService == null) {
                return;
            }

            // Quit if we haven't been initialized yet.
            if (seekBar == null) {
                return;
            }

            // Update the progress bar.
            int position = audioService.getCurrentPosition();

            // The service reports -1 when it has no position; the label then shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                // Run this method again in a moment to show more current progress.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Reads the repeat mode name from the shared audio preferences, defaulting to OFF. Enum
     * valueOf never returns null and throws on an unknown name, so the playlist, service and OFF
     * fallbacks run only when no preferences object comes back.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode loadedMode = null;
        SharedPreferences settings = getSharedPreferences("com.qualalio.nissasabyanmp3offline.AudioActivity",
                MODE_PRIVATE);

        if (settings != null) {
            String modeName = settings.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            loadedMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (loadedMode == null) {
            if (playlist != null) {
                loadedMode = playlist.repeatMode;
            } else if (audioService != null) {
                loadedMode = audioService.getRepeatMode();
            } else {
                loadedMode = Playlist.RepeatMode.OFF;
            }
        }

        return loadedMode;
    }

    /**
     * Same lookup as loadRepeatMode, but for the shuffle mode under PLAYLIST_MODE with SEQUENTIAL
     * as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode loadedMode = null;
        SharedPreferences settings = getSharedPreferences("com.qualalio.nissasabyanmp3offline.AudioActivity",
                MODE_PRIVATE);

        if (settings != null) {
            String modeName = settings.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            loadedMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (loadedMode == null) {
            if (playlist != null) {
                loadedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                loadedMode = audioService.getShuffleMode();
            } else {
                loadedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return loadedMode;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
     * along with the file name. The answer comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.Audio252338.PlaylistManager.action.LOAD",
                null, this, Audio252338_PlaylistManager.class);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME",
                "Audio252338_playlist.json");
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds a playlist with this screen's id, the stored modes and this class as owner. It then
     * asks the manager to fill the playlist from the four resource arrays and save the result.
     * PLAYLIST_EXPANDED later replaces the list and hides the busy indicator that startProgress
     * shows here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.Audio252338.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio252338_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio252338/playlist_733131_245788_252338";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist currentPlaylist = expander.build();
        // Published through the manager's static slot, the same one the receivers read back with
        // getCurrentPlaylist.
        Audio252338_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio252338_track_files);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio252338_track_titles);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio252338_track_descriptions);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio252338_track_types);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME",
                "Audio252338_playlist.json");
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * Puts the current playlist into the RecyclerView, scrolls to the saved row, may start track 0
     * on a fresh start, and syncs cache state. It does nothing until onCreate has found the
     * RecyclerView.
     */
    private void updateList() {
        // Quit if we're not ready.
        if (recyclerView == null) {
            return;
        }

        // Attach the adapter to the list view.
        if (recyclerView.getAdapter() == null) {
            // The activity serves as context and as both the select listener and the long-press
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio252338));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last list position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (null != prefs) {
            // Written by saveListIndex in onPause; 0 when nothing has been saved yet.
            int listIndex = prefs.getInt("listIndex", 0);

            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play current track if necessary.
        if (initialStart && playlist != null && audioService != null) {
            Playlist musicPlaylist = audioService.getPlaylist();
            boolean playingCurrentList = playlist.isSamePlaylist(musicPlaylist);

            // Example: a stopped service plays track 0; a service paused on another playlist plays
            // track 0; a playing service, or one paused on this list, is left alone.
            boolean autoPlay = (audioService.isStopped()) || (audioService.isPaused() && !playingCurrentList);

            if (autoPlay) {
                playTrack(0);
            }

            initialStart = false;
        }

        runCacheTask();
    }

    /**
     * Once both the list and the cache service are there, shows the cache in the rows and runs the
     * task that brings the cached flags and row states in step.
     */
    private void runCacheTask() {
        if (playlist != null && cacheService != null) {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (null != adapter) {
                adapter.setCache(cacheService);
            }

            // Only the newest pass should count. The older pass is cancelled, and its
            // onPostExecute then skips the row refresh.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }

            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and services through this back reference, so it must be
            // set before execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, to this activity's own preferences. It
     * also saves the playlist's player state and current index. commit writes before returning.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both objects exist and the service holds the same playlist as judged by
     * isSamePlaylist. The seek bar, prev/next routing and the playback receiver depend on it.
     */
    private boolean isPlayingThisList() {
        boolean playingCurrentList = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playingCurrentList = playlist.isSamePlaylist(servicePlaylist);
        }

        return playingCurrentList;
    }

    /**
     * True when the device has a phone radio; a missing TelephonyManager also counts as a phone.
     * The ringtone item and ringtone setting depend on it.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Expands the refresh item's action view as a busy indicator. Before the menu exists it sets a
     * flag instead, which onCreateOptionsMenu and the saved bundle carry forward.
     */
    private void startProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the pending flag, so a later menu creation won't show the indicator again.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Leaves the label visible, since the timer may stop during the hidden half of a blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and the elapsed time. The bar is looked up again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void updateIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * True only when a cache service is bound, the url is non-empty, and the file at the service's
     * path for that url exists. CacheSyncTask uses it to find stale complete flags.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Hands a newly loaded list to the playback service while keeping its track. A service on a
     * different playlist is left untouched. If the service holds this playlist but its copy
     * doesn't match, the service's current track is located in the new list by old index, item or
     * URI. That track is selected there, and the service's playback state is copied in before the
     * list is set.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                Playlist.prepareComparison();

                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Try to keep the current item of the service's playlist selected in the new playlist.
                    int loadedIndex = audioServicePlaylist.getCurrentIndex();

                    // The old index is kept only if it still names the service's current item.
                    // Otherwise the item is searched for: a track at index 4 that moved to index 2
                    // in the reloaded list is found by indexOf, and indexOfUri catches a copy that
                    // only shares its URI.
                    if (loadedIndex == -1 || !AudioItem.isSameTrack(
                            audioServicePlaylist.getItem(loadedIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            loadedIndex = newPlaylist.indexOf(currentItem);

                            if (loadedIndex == -1) {
                                loadedIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            loadedIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(loadedIndex)) {
                        newPlaylist.setCurrentIndex(loadedIndex);
                    }
                }

                // Copying the service's state lets rows show the track as playing or paused right
                // after the swap.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Refreshes the control bar from the service. The bar is enabled only when the service plays
     * this list; it then gets the track's duration as max, position, total time, the title when
     * titleView was cleared, a scrub listener and play/pause. progressUpdater starts one second
     * later while playing. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisList()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Get current playback values and update the seek bar.
                    seekBar.setMax(audioService.getDuration());

                    // playTrack and onStop null titleView, so the title is rewritten only after
                    // those calls, not on every refresh.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Start updating the progress bar after a second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Reinstalled on each refresh. Only user drags seek, and only while this list is
                // playing, but the label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Let the user scrub the current track.
                                if (fromUser && audioService != null) {
                                    // Only seek if the service is playing this list.
                                    if (isPlayingThisList()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Makes position current in the local list. When the adapter has that row and the service is
     * known, it hands the list to the service and sends a play intent with the index. If not
     * bound, the same intent is used to bind, so the connection callback refreshes the bar; when
     * bound, the bar is refreshed now.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the view makes the next updateSeekBar write the new track's title.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The label is looked up once and then kept; if the layout has no such view the text is
     * dropped.
     */
    private void setCurrentTime(String currentTime) {
        // Lazy initialize this field if necessary.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        // Lazy initialize this field if necessary.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Also records the text in statusText, which is saved across restarts and checked when
     * playback stops.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        // Lazy initialize this field if necessary.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Publishes the current list through the manager's static slot and asks the manager to write
     * the playlist file; the PLAYLIST_SAVED answer needs no action here.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.Audio252338.PlaylistManager.action.SAVE",
                null, this, Audio252338_PlaylistManager.class);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME",
                "Audio252338_playlist.json");
        Audio252338_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause shows and play hides only when playing is true and the service holds this list;
     * otherwise play shows. Example: if another screen's list is playing, this screen shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = playing && isPlayingThisList();

        // Lazy initialize the play and pause buttons, if necessary.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A backColor of -1 leaves the control bar's background as it is; any other value paints the
     * bar to match the toolbar.
     */
    @Override
    protected void onToolbarSwatchReady(int backColor, int foreColor) {
        if (backColor != -1) {
            toolbarColor = backColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(foreColor);
    }

    /**
     * Sets activeColor from foreColor, or from the toolbar theme's foreground when foreColor is
     * -1. inactiveColor is derived from the theme's secondary color and stays equal to active if
     * no toolbar theme resolves. Every control is then tinted, with shuffle and repeat in the
     * inactive tint until updateIndicators applies the modes.
     */
    private void applyToolbarColor(int foreColor) {
        if (foreColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = foreColor;
        }

        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio252338_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control bar from its stub, wires each control to onClick, prepares the list,
     * restores the bundle and starts getting a playlist. It either asks the manager to load one or
     * builds it from resources at once. If the manager is still busy from an earlier instance,
     * only flags and the busy indicator are set, and a later broadcast supplies the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio252338_activity_title);

        // Implement control listeners.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            // Inflate the audio player stub into the root layout of this screen.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep the id from its own XML instead of taking one
            // from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            // Hide the audio control bar if something happened during inflation.
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get a RecyclerView reference.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Tells RecyclerView that adapter changes never change its own size, so it can skip
        // relaying itself out for them.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Kept if already set; -1 means no label has been chosen yet.
        if (labelStyle == -1) {
            labelStyle = LabelHelper.getDefaultLabelId(this);
        }

        boolean gettingTrackInfo = false;

        // The bundle is read here rather than in onRestoreInstanceState, because the playlist
        // decision below depends on these values.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (null != statusText) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A recreated activity, for example after rotation, gets false, so it leaves playback
        // alone.
        initialStart = (savedInstanceState == null);

        // Load or build the playlist unless the playlist manager is already loading or expanding it.
        if (!Audio252338_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio252338_track_types,
                    R.array.Audio252338_track_files);

            if (playlistExpandable) {
                // Expandable lists get the refresh action and always go through the manager.
                needRefreshAction = true;
                long maxAgeMillis;

                // While track info is shown or pending, the max age is 0 instead of 86,400,000 ms
                // (24 × 60 × 60 × 1000).
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    // One day in milliseconds.
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from the resource arrays, so it
                // appears without waiting for any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio252338/playlist_733131_245788_252338";

                Playlist.PlaylistExpander trackExpander = expander.fromResources(
                        this,
                        R.array.Audio252338_track_files,
                        R.array.Audio252338_track_titles,
                        R.array.Audio252338_track_descriptions,
                        R.array.Audio252338_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                updateList();
            }
        } else {
            // Only a first creation recomputes expandability; a restore has already read it from
            // the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio252338_track_types,
                        R.array.Audio252338_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Otherwise, just update the UI that there's something happening related to the playlist.
            if (Audio252338_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Implement the volume control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 selects the toolbar theme's foreground until onToolbarSwatchReady supplies a color.
        applyToolbarColor(-1);
    }

    /**
     * Stops the blink and any info request, and drops the playback service reference; unbinding
     * has already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopBlinking();

        // Disconnect from the async task if it's active.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Saves everything that onCreate restores. That covers the pending info item so the request
     * can be repeated, the info texts and scroll offset, the busy and refresh flags, expandability
     * and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // If we are getting track info, save the item so the request can be repeated after a restart.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // nothing is stored and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Handled in the main body of onCreate.
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list position on every pause, so coming back or rotating restores the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Inflates the menu and pins or drops the share item. The refresh item stays only while
     * needRefreshAction is set, and any pending busy indicator is started on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem actionMenuItem = menu.findItem(R.id.share);

            if (actionMenuItem != null) {
                actionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (actionMenuItem != null) {
                    actionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so changes
     * made from the control bar show up. Any shuffle mode other than SEQUENTIAL checks the on
     * entry; repeat modes map one to one, and unknown values map to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Make sure we set the shuffle and repeat modes appropriately.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenuItem != null) {
            SubMenu submenu = shuffleModeMenuItem.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int shuffleItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                MenuItem modeMenuItem = submenu.findItem(shuffleItemId);

                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null) {
            SubMenu submenu = repeatModeMenuItem.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatItemId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeMenuItem = submenu.findItem(repeatItemId);

                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, updates the icon and stores
     * the name under PLAYLIST_MODE. SHUFFLE reorders the local list, and the service's list is
     * reordered only when hasSameOrder reports that it differs. SEQUENTIAL only sets the mode. A
     * toast shows only for non-empty text, and menu choices pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean mustShuffle = true;

                if (playlist != null) {
                    mustShuffle = !audioServicePlaylist.hasSameOrder(playlist);
                }

                if (mustShuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Also make sure the shuffle mode is set the next time this player is shown.
        SharedPreferences appPreferences = getSharedPreferences("com.qualalio.nissasabyanmp3offline.AudioActivity",
                Context.MODE_PRIVATE);

        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current icon and only tints it active; other modes reset to the plain
     * shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
     * active. OFF and any other mode show the plain icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the local list, updates the icon, and stores the
     * name under REPEAT_MODE for loadRepeatMode on the next start.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Also make sure the repeat mode is set the next time this player is shown.
        SharedPreferences appPreferences = getSharedPreferences("com.qualalio.nissasabyanmp3offline.AudioActivity",
                Context.MODE_PRIVATE);

        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Request code 50 belongs to the write-settings screen opened by requestWriteSettings. If the
     * right is now granted, the saved request moves on to the storage-permission step; otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continue with the storage permission and then perform the save.
                if (pendingRequest != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingRequest, pendingPosition);
                }
            } else {
                pendingRequest = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio and cache services once per start and registers the four receivers. onStop
     * undoes each of these and clears the fields, so this method sets them up again next time.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if not already bound.
        if (!serviceBound && !bindRequested) {
            // Both services are bound together under this one guard, so the cache service is bound
            // again only when the playback bind is.
            bindRequested = true;
            Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while null, so onStart never registers a second copy
        // before onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualalio.nissasabyanmp3offline.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.LOADED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualalio.nissasabyanmp3offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.qualalio.nissasabyanmp3offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.qualalio.nissasabyanmp3offline.Audio252338.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.qualalio.nissasabyanmp3offline.Audio252338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.qualalio.nissasabyanmp3offline.Audio252338.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.qualalio.nissasabyanmp3offline.Audio252338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.Audio252338.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService still holds its last instance after onStop, so the bar can be refreshed
        // before the connection callback returns.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then it
     * cancels the cache sync, unbinds both services, unregisters the four receivers and drops view
     * lookups, so onStart can set everything up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio252338_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested counts too, so a bind still waiting for its callback is released as well.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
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

        titleView = null;
        seekBar = null;
        stopProgress();
    }

    /**
     * For expandable lists, reloads on return. A last status of EXPANDED expands again, SAVED
     * reloads the file with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            final PlaylistStatus prevStatus = Audio252338_PlaylistManager.getStatus(this);

            if (prevStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (prevStatus == PlaylistStatus.SAVED) {
                // One day in milliseconds.
                final long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Context items carry the track position as the item id and the action as the group id (see
     * onTrackLongPress). Groups 1–3 also serve as permission request codes and map to
     * RingtoneManager types in onRequestPermissionsResult and requestStoragePermission, so these
     * numbers must stay in step. An id of -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        int absolutePosition = item.getItemId();

        // The current track is referenced by the context menu item's ID.
        if (absolutePosition != -1) {
            result = true;

            switch (item.getGroupId()) {
                case 1: {
                    // If ringtones are enabled, process the item.
                    if (ringtoneEnabled) {
                        // Write-settings permission comes first: requestWriteSettings opens the
                        // settings screen, and onActivityResult resumes with the storage step.
                        if (!canWriteSettings()) {
                            requestWriteSettings(1, absolutePosition);
                        } else {
                            requestStoragePermission(1, absolutePosition);
                        }
                    }

                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(2, absolutePosition);
                        } else {
                            requestStoragePermission(2, absolutePosition);
                        }
                    }

                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(3, absolutePosition);
                        } else {
                            requestStoragePermission(3, absolutePosition);
                        }
                    }

                    break;
                }

                case 4: {
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        String trackTitle = null;

                        if (playlist != null) {
                            AudioItem clickedItem = playlist.getItem(absolutePosition);

                            if (clickedItem != null) {
                                trackTitle = getNowPlayingText(clickedItem);

                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to,
                                            LabelHelper.getLabel(this, labelStyle));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                int errorId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int errorId = R.string.error_no_playlist;
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }

                    break;
                }

                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(absolutePosition);

                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // Show a progress dialog until we get the track info.
                            pendingTrackInfoItem = selectedItem;
                            // onPrepareDialog starts the loader for pendingTrackInfoItem, so the
                            // item is set before showDialog.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                }

                case 11: {
                    if (playlist != null) {
                        AudioItem addItem = playlist.getItem(absolutePosition);

                        // Live streams and non-cacheable items get no download. A bound cache
                        // service is called directly; otherwise an intent starts it with AUTOPLAY
                        // true, which the cache receiver uses on DOWNLOADED or ALREADY_IN_CACHE to
                        // play the track.
                        if (addItem != null && addItem.isCacheable() && !addItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(addItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.qualalio.nissasabyanmp3offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                String fromUri = addItem.uri;
                                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI", fromUri);
                                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem addItem = playlist.getItem(absolutePosition);

                        if (addItem != null && addItem.isCacheable() && !addItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(addItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.qualalio.nissasabyanmp3offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                String fromUri = addItem.uri;
                                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI", fromUri);
                                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                // Needs the bound cache service; without it nothing is cancelled.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem addItem = playlist.getItem(absolutePosition);

                        if (addItem != null) {
                            cacheService.cancelDownload(addItem.uri);
                        }
                    }

                    break;
                }

                // Groups 14 and 15 both play the track; onTrackLongPress picks 15 when the track
                // is cached.
                case 14: {
                    playTrack(absolutePosition);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                case 15: {
                    playTrack(absolutePosition);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

                        // Pause, stop and restart act only on the current track of the list that
                        // the service is playing.
                        if (playingCurrentList && playlist.isCurrentIndex(absolutePosition)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (playingCurrentList && playlist.isCurrentIndex(absolutePosition)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }

                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

                        boolean updated = false;

                        // The current track seeks back to 0 and has its stored progress reset. Any
                        // other track only has its stored progress reset. Rows are redrawn when
                        // either happened.
                        if (playingCurrentList && playlist.isCurrentIndex(absolutePosition)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (null != cacheService) {
                                cacheService.setProgress(playlist.getUri(absolutePosition), 0);
                            }

                            updated = true;
                        } else if (null != cacheService) {
                            cacheService.setProgress(playlist.getUri(absolutePosition), 0);

                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the service is unbound.
                case 19: {
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(absolutePosition);

                        if (deleteItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(deleteItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.qualalio.nissasabyanmp3offline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                String fromUri = deleteItem.uri;
                                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI", fromUri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                // Unknown groups go to super, and its result is returned.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Handles the options menu. Any item that returns false also reaches
     * super.onOptionsItemSelected through the final OR. That includes both shuffle items after
     * they set the mode, and the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }

            case R.id.refresh: {
                // The row is saved first because updateList scrolls back to the stored row once
                // the expanded list arrives.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            }

            // Builds share text from the service's track when it has one: the listening_to text
            // with its title, skipped when the title is the no-track string, plus the URI for
            // shareable links. Otherwise the local current item is used, and as a last resort the
            // label. Example: title Song with a shareable link gives listening_to(Song), a space,
            // then the URI.
            case R.id.share: {
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    // The audio service has something to play. Get the track title.
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isShareableLink()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, LabelHelper.getLabel(this, labelStyle));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);

                processed = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                processed = true;
                break;
            }

            default: {
                processed = false;
                break;
            }
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Result of the storage prompt. Codes 1 to 3 set the saved row as ringtone, notification or
     * alarm sound if the first permission was granted, and other codes go to super. The pending
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the sound now that we have permission to do so.
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the sound now that we have permission to do so.
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the sound now that we have permission to do so.
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequest = -1;
        pendingPosition = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar. Play hands the list to the service and plays its current index,
     * or 0 without a list. Prev and next go to the service when it plays this list, else they move
     * the local cursor and redraw. Shuffle toggles, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS
     * → OFF with a toast at each step.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisList()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int errorId = R.string.error_no_playlist;
                    Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisList()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int errorId = R.string.error_no_playlist;
                    Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Update the playlist and service.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist.ShuffleMode newMode = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                // The toast follows the new state: from SEQUENTIAL, shuffle turns on and the on
                // text shows.
                int toastResId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off;
                String toastText = getString(toastResId);
                setShuffleMode(newMode, toastText);
            } else if (id == R.id.indicator_repeat) {
                // Update the playlist and service.
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Creates the two managed dialogs: the info dialog, whose OK and cancel both clear
     * showingTrackInfo, and an indeterminate progress dialog whose cancel stops the loader. Other
     * ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Audio track info dialog.
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                int messageId = R.string.getting_track_info;
                String message = getString(messageId);
                progDialog.setMessage(message);
                progDialog.setIndeterminate(true);

                progDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                // Acts only while a loader runs; removeDialog discards the dialog
                                // so that the next showDialog creates it afresh.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields, and for the progress dialog starts the
     * loader for the pending item. onPrepareDialog runs on each showDialog, so each display of the
     * progress dialog starts one request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each section below follows one pattern: non-empty text shows its heading, divider
            // and text, while null or empty hides all three. The title instead falls back to the
            // no-title string.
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
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is restored only when there is a description. It is
                        // posted to the view, so the scroll runs after the new text has been laid
                        // out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams are queried over the network unless their URL equals lastBadHtml. Other
            // items read local metadata, either from the app's assets or from the item's URI.
            final AudioItem selectedItem = pendingTrackInfoItem;

            if (selectedItem != null) {
                boolean shoutcast = selectedItem.type.isLiveStream();

                if (shoutcast) {
                    if (isNewHtml(selectedItem.uri)) {
                        pendingTrackInfoItem = selectedItem;
                        ShoutcastInfoLoader.ResultListener observer = new ShoutcastInfoCallback(this, selectedItem);

                        ShoutcastInfoLoader loader = new ShoutcastInfoLoader(observer);
                        trackInfoTask = loader;
                        loader.execute(new String[]{selectedItem.uri});
                    } else {
                        // Same URL as the last failed request.
                        showTrackInfo(selectedItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = selectedItem;
                    TrackInfoListener observer = new TrackInfoCallback(this, selectedItem);

                    if (selectedItem.isAsset()) {
                        AssetInfoLoader loader = new AssetInfoLoader(observer);
                        trackInfoTask = loader;

                        try {
                            String url = selectedItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist folder when one is set: folder music
                            // with url a.mp3 gives music/a.mp3. A restore comes before the
                            // playlist; the bare url then fails to open and the item shows alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // An asset that can't be opened clears the request and posts
                            // EmptyTrackInfoRunnable on the main handler instead of a loader.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new EmptyTrackInfoRunnable(this, selectedItem));
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(observer);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{selectedItem.uri});
                    }
                }
            } else {
                // With nothing pending, the progress dialog is removed right after it is prepared,
                // and a toast tells the track info is unavailable.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * True before Build.VERSION_CODES.M, where there is no runtime check for this, or when the
     * write-settings right has been granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Stores the request and asks in a dialog for the write-settings right. OK opens the system
     * screen for this package with request code 50. Cancel, any other button or dismissing the
     * dialog drops the pending request.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        // Store the request and position for use after the settings screen returns.
        pendingRequest = requestCode;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Clear the pending request and position.
                                pendingRequest = -1;
                                pendingPosition = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.qualalio.nissasabyanmp3offline"));
                                startActivityForResult(intent, 50);

                                break;
                            }

                            default: {
                                pendingRequest = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Clear the pending request and position.
                        pendingRequest = -1;
                        pendingPosition = -1;
                    }

                }
        );
    }

    /**
     * Second step of setting a sound. Without the external-storage permission it asks for it,
     * first through a rationale dialog when the system says one should be shown, and
     * onRequestPermissionsResult finishes the job. With the permission granted it calls setAsSound
     * at once (1 ringtone, 2 notification, 3 alarm, any other code nothing) and clears the pending
     * request.
     */
    private void requestStoragePermission(int requestCode, int position) {
        // Store the request and position for use if requesting permission.
        pendingRequest = requestCode;
        pendingPosition = position;

        // If writing to external storage is not currently allowed, ask for it.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Clear the pending request and position.
                                        pendingRequest = -1;
                                        pendingPosition = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequest was set at the start of this method, so
                                        // the result callback receives the same code.
                                        ActivityCompat.requestPermissions(
                                                Audio252338.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;
                                    }

                                    default: {
                                        pendingRequest = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Clear the pending request and position.
                                pendingRequest = -1;
                                pendingPosition = -1;
                            }

                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);

                    break;
                }

                case 2: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                }

                case 3: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            // Clear the pending request and position.
            pendingRequest = -1;
            pendingPosition = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener buttonClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Each item's group id is the action and its item id
     * is the row position, which onContextItemSelected reads back. An invalid position or a
     * missing list leaves the menu empty.
     */
    @Override
    public void onTrackLongPress(ContextMenu menu, int trackPosition) {
        if (playlist != null && playlist.isValidIndex(trackPosition)) {
            AudioItem item = playlist.getItem(trackPosition);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackPosition, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, trackPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, trackPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, trackPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, trackPosition, Menu.NONE, R.string.audio_context_menu_share);
            }

            if (item != null) {
                // Both flags come from the cache service and are false while it is unbound, so the
                // download items then show for every cacheable track.
                boolean cached = cacheService != null && cacheService.isCached(item.uri);
                boolean downloading = cacheService != null
                        && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;

                // Play (15 when it plays from the cache), pause, stop and restart act on the
                // current track.
                if (isPlayingThisList() && playlist.isCurrentIndex(trackPosition)) {
                    menu.add(cached ? 15 : 14, trackPosition, Menu.NONE, R.string.audio_context_menu_play);
                    menu.add(16, trackPosition, Menu.NONE, R.string.audio_context_menu_pause);
                    menu.add(17, trackPosition, Menu.NONE, R.string.audio_context_menu_stop);
                    menu.add(18, trackPosition, Menu.NONE, R.string.audio_context_menu_restart);
                }

                // Download offers appear only for cacheable tracks that are neither cached nor
                // downloading; onContextItemSelected still refuses live streams.
                if (item.isCacheable() && !cached && !downloading) {
                    menu.add(11, trackPosition, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackPosition, Menu.NONE, R.string.audio_context_menu_download);
                }

                if (downloading) {
                    menu.add(13, trackPosition, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }

                if (cached) {
                    menu.add(19, trackPosition, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String typeLabel = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeLabel = getString(R.string.ringtone);

                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeLabel = getString(R.string.notification_sound);

                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                typeLabel = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return typeLabel;
    }

    /**
     * Checks that external storage is mounted, the index is valid, the track is not a live stream
     * and, for ringtones, that the device has a phone. It then starts SetRingtoneService with the
     * item, the playlist folder and the type. Each failed check shows its own toast instead.
     */
    private void setAsSound(int index, int type) {
        boolean externalStorageAvailable = false;

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageAvailable = true;
        }

        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(ringtoneIntent);
                    }
                } else {
                    int errorId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                }
            } else {
                int errorId = R.string.error_no_playlist;
                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One Toast is kept and reused, so a new message replaces the shown text instead of queuing
     * another toast. Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Always returns audio_event, the lower-cased literal joined to the suffix.
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Builds share text wrapped in the listening_to string. A titled item gets whichever of album,
     * artist and year are present, in parentheses and comma-separated, then its URI if the link is
     * shareable. An untitled item falls back to its URI, or to empty. Example: title Song, album
     * Live, artist Band, no year, not shareable gives Song (Live, Band).
     */
    private String getNowPlayingText(AudioItem item) {
        String trackTitle;

        if (item != null) {
            trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                // Add any other descriptors.
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";

                    if (hasAlbum) {
                        trackTitle += album;

                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                if (item.isShareableLink()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }
            } else {
                // There's no title, so fall back to the track's URL.
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                } else {
                    trackTitle = "";
                }
            }
        } else {
            trackTitle = "";
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * True for a non-null URL other than lastBadHtml; onPrepareDialog fetches only such URLs.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Shows info for a live-stream item. It clears the request, then on the main handler removes
     * the progress dialog, fills the trackInfo fields and shows the info dialog. It has package
     * visibility, so classes in this package can call it.
     */
    void showTrackInfo(
            final AudioItem selectedItem,
            final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            String delimiter = System.getProperty("line.separator");

                            if (info != null && info != ShoutcastInfo.empty()) {
                                if (info.getSongTitle().length() > 0) {
                                    // Example: item title Radio and song title Tune give Radio,
                                    // two line separators, then Tune.
                                    trackInfoTitle = selectedItem.title + delimiter + delimiter + info.getSongTitle();
                                } else {
                                    trackInfoTitle = selectedItem.title;
                                }

                                // Online or offline depends on info.status being non-zero. The
                                // lines are joined with the line.separator system property.
                                trackInfoShoutcast =
                                        (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + delimiter +
                                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delimiter +
                                                getString(R.string.metadata_peak_listeners, info.peakListeners) + delimiter +
                                                getString(R.string.metadata_max_listeners, info.maxListeners) + delimiter +
                                                getString(R.string.metadata_bitrate, info.bitrate);
                            } else {
                                trackInfoTitle = selectedItem.title;
                                trackInfoShoutcast = "";
                            }

                            // Artist, album and year are blanked, so those sections stay hidden
                            // for streams.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";

                            trackInfoDescription = selectedItem.description;
                            // A new item starts at the top rather than at an old scroll offset.
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);

                            isNewHtml(selectedItem.uri);
                        }
                    });
        }
    }

    /**
     * Follows the playback service's broadcasts, but only while the service plays this screen's
     * list; otherwise every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisList()) {
                if ("com.qualalio.nissasabyanmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateText = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.STATE");
                    intent.getIntExtra("com.qualalio.nissasabyanmp3offline.extra.PLAYER_TYPE", 0);
                    // valueOf throws for null or for a name that is not a PlaybackState constant.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateText);

                    switch (playbackState) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Pause shows already while preparing, since the track is about to
                            // play.
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        }

                        case Stopped: {
                            resetProgress();

                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // If the title is currently set, clear it.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        }

                        case Playing: {
                            // updateSeekBar reads the new duration and restarts progressUpdater.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            break;
                        }

                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();

                            break;
                        }

                        default:
                            break;
                    }

                    // Rows are redrawn after any state change so that they show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.qualalio.nissasabyanmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekLocation = intent.getIntExtra("com.qualalio.nissasabyanmp3offline.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(seekLocation);
                        setCurrentTime(TimeFormatter.format(seekLocation));
                    }
                } else if ("com.qualalio.nissasabyanmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.qualalio.nissasabyanmp3offline.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no-track string. While stopped, any other current
                    // title is blanked, as in the Stopped case above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.qualalio.nissasabyanmp3offline.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                } else if ("com.qualalio.nissasabyanmp3offline.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                            "com.qualalio.nissasabyanmp3offline.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Follows the cache service. LOADED reruns the sync and STATUS_CHANGE redraws rows. DOWNLOADED
     * or ALREADY_IN_CACHE with AUTOPLAY set plays the track whose URI matches.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.LOADED".equals(action)) {
                // A loaded map may flag files that are gone since it was saved.
                runCacheTask();
            } else if ("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The rows show the cached flags, which change along with the status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if (playlist != null
                    && intent.getBooleanExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY", false)) {
                // DOWNLOADED or ALREADY_IN_CACHE after "download and play": the track plays from
                // the cache.
                int index = playlist.indexOfUri(intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI"));

                if (index != -1) {
                    playTrack(index);
                }
            }
        }
    }

    /**
     * Takes the playlist manager's results. A loaded or expanded list replaces the current one,
     * NOT_LOADED falls back to expanding from resources, and an expansion error hides the busy
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.qualalio.nissasabyanmp3offline.Audio252338.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the list is replaced, so it compares the service with the old
                // list: true when the service has no list or holds the same playlist.
                boolean restart = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio252338_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded file holds.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    updateList();
                    updateIndicators();
                    // The list, now carrying the stored modes, is written back through the
                    // manager.
                    savePlaylistFile();

                    // In that case the service is given the new instance again, with start
                    // position 0.
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisList()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.qualalio.nissasabyanmp3offline.Audio252338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved file, the list is built from resources instead.
                expandPlaylist();
            } else if ("com.qualalio.nissasabyanmp3offline.Audio252338.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean restart = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio252338_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    updateList();
                    updateIndicators();

                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The busy indicator from expandPlaylist is hidden even when no list came back.
                stopProgress();
            } else if ("com.qualalio.nissasabyanmp3offline.Audio252338.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do.
            } else if ("com.qualalio.nissasabyanmp3offline.Audio252338.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String playlistStatusText = intent.getStringExtra(
                        "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.STATUS");

                if (playlistStatusText != null) {
                    // valueOf throws for an unknown status name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusText);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopProgress();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; neither
     * branch changes the screen.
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
     * Background pass that brings cache records in step with files and playback. Off the main
     * thread it clears complete flags for missing files or when caching is off, and starts
     * downloads for queued items under auto-download. It also sets playing, streaming, paused or
     * stopped status by comparing each row with the service's current item. It returns whether
     * anything changed, and onPostExecute redraws rows unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by runCacheTask before execute; the task reads the activity's playlist and services
         * through it.
         */
        Audio252338 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist playing, the current item is AudioItem.empty(), so no
                    // row matches it.
                    AudioItem currentItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // Stop as soon as possible if this task has been cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem musicItem = activity.playlist.getItem(i);

                        if (musicItem != null) {
                            String url = musicItem.uri;
                            boolean isCurrentItem = musicItem.isSameTrackAs(currentItem);

                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // Clear the complete flag when the cached file can't be used.
                                if (cacheItem.complete && !(cacheEnabled && activity.cachedFileExists(url))) {
                                    activity.cacheService.setComplete(url, false);
                                    result = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Start downloads for queued items, or mark playing items that aren't current as stopped.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (musicItem.isCacheable() && !musicItem.type.isLiveStream()) {
                                        activity.cacheService.download(musicItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!isSameList || !isCurrentItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current row's status then follows the service: streaming or
                            // playing while it plays, paused while it is paused.
                            if (isSameList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                url,
                                                CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(
                                            url,
                                            CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the complete flags are checked.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem musicItem = activity.playlist.getItem(i);

                        if (musicItem != null) {
                            String url = musicItem.uri;

                            if (activity.cacheService.containsItem(url)
                                    && activity.cacheService.getCacheItem(url).complete
                                    && !(cacheEnabled && activity.cachedFileExists(url))) {
                                activity.cacheService.setComplete(url, false);
                                result = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean updateList = (Boolean) o;

            // A cancelled pass, or one that changed nothing, leaves the rows as they are.
            if (!isCancelled() && updateList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
