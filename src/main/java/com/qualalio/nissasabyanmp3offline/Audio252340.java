/*
 * Shows a list of audio tracks above a bar of player controls, and keeps both in step with a bound
 * playback service, a bound cache service and a playlist manager service, all three reached
 * through intents and broadcast receivers. The playlist is either built at once from resource
 * arrays, or, when those arrays need expanding, loaded or expanded by the manager, whose
 * broadcasts swap the new list into the adapter and hand it to the playback service. Shuffle and
 * repeat modes live in the named shared preferences file and are read back each time an indicator,
 * a menu check or a new playlist needs them, while list scroll and player state go to the
 * activity's own preferences on pause. Services are bound and receivers registered in onStart and
 * undone in onStop, so service fields and receivers are only live between those two calls. A long
 * press builds a context menu whose group id picks the action and whose item id carries the track
 * index, and onContextItemSelected decodes that pair.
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

/**
 * Acts as its own click listener for the control buttons and as the adapter's listener for row
 * taps and row long presses, so the adapter created in refreshTrackList calls straight back into
 * this activity.
 */
public class Audio252340 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackLongPressListener {
    private static boolean firstRun = true;
    public static final String PACKAGE_NAME = "com.qualalio.nissasabyanmp3offline";
    /**
     * Name of the shared preferences file that holds the shuffle and repeat keys; the list index,
     * player state and current track keys are written to the activity's own getPreferences file
     * instead, so the two groups never mix.
     */
    public static final String SHARED_PREFS = "com.qualalio.nissasabyanmp3offline.AudioActivity";
    /**
     * Read by refreshTrackList to scroll the list back, written by savePlaybackState; it holds the
     * first completely visible row, not the playing track.
     */
    public static final String SHARED_PREF_LIST_INDEX = "listIndex";
    public static final String SHARED_PREF_PLAYER_STATE = "playerState";
    public static final String SHARED_PREF_CURRENT_TRACK = "currentTrack";
    public static final String SHARED_PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String SHARED_PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * File name the playlist manager uses for load, save and expand requests; every intent to the
     * manager carries it, so all three act on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio252340_playlist.json";
    /**
     * Passed to the cache service in requestCache as soon as the cache connection comes up, which
     * makes the service load its stored map and later send the LOADED broadcast.
     */
    private static final String CACHE_FILENAME = "Audio252340_cache.dat";
    /**
     * Request code for the system write-settings screen; it comes back through onActivityResult,
     * apart from the codes 1 to 3 that return through onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private int toolbarColor;
    /**
     * Mirrors whatever setTrackTitle last showed, kept even when the view is missing so
     * onSaveInstanceState can store it; several branches compare it with the no-track string to
     * decide whether to blank the title.
     */
    private String statusText;

    /**
     * One helper shared by every instance of the activity; only isParentReachable uses it here.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop, which is how those methods avoid registering twice or
     * unregistering something never registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheServiceBinding cacheServiceRef;

    private View trackInfoView;
    /**
     * -1 until onCreate resolves the default label.
     */
    int appNameRes = -1;
    /**
     * The ringtone action waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm, and
     * -1 when nothing is pending; the same number doubles as the permission request code.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track waiting on a permission, or -1; it is reset together with
     * pendingPermissionType on every finish, cancel or denial path.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Replaced from the podcast preferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once on first use and then reused, so a quick run of toasts replaces the text on
     * screen instead of queuing one toast after another.
     */
    private Toast toast = null;
    /**
     * Foreground colour for the active controls; both colours start as the same translucent white
     * until applyToolbarColors recomputes them from the theme or the toolbar swatch.
     */
    private int normalColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; together with
     * serviceStarting it keeps onStart from binding twice and tells onStop whether to unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called but the connection has not yet arrived; onStop unbinds
     * in that state too, since the binding is already registered with the system.
     */
    private boolean serviceStarting = false;
    private boolean cacheServiceBound;
    /**
     * These flags gate which context menu entries onTrackLongPress adds and whether
     * onContextItemSelected acts on them; shareActionEnabled gates the toolbar share item instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Display rotation read once in onCreate.
     */
    private int lastRotation = -1;

    /**
     * At most one cache status task is kept: runCacheTask cancels the previous one before starting
     * another, and onStop cancels and drops it.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Flipped on every blink tick, so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /** Handle events from the audio service. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All broadcasts from the playback service arrive here while the receiver is
            // registered, that is between onStart and onStop.
            String action = intent.getAction();

            // Events are dropped unless the service is bound, a playlist exists and the service is
            // playing this same playlist, so another list's playback never moves this screen's
            // seek bar or buttons.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.qualalio.nissasabyanmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.STATE");
                intent.getIntExtra("com.qualalio.nissasabyanmp3offline.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact name of an enum constant; a missing or unknown extra
                // makes it throw instead of falling to the default branch.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // While preparing, the pause button is already shown, the blink is stopped with
                // the time forced visible in case it stopped on an invisible tick, and position
                // resets to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkHandler != null && timeCurrentView != null) {
                        blinkHandler.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeCurrent("0:00");
                    break;
                // updateSeekBar re-reads duration and position from the service and restarts the
                // one-second position poll, which had ended when playback last stopped.
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    if (blinkHandler != null && timeCurrentView != null) {
                        blinkHandler.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                // A paused player makes the current-time text blink until playback resumes or
                // stops.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                    break;
                // onStop drops the seek bar reference, so a Stopped event that arrives after a
                // restart looks the view up again before resetting it to zero.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeCurrent("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkHandler != null && timeCurrentView != null) {
                        blinkHandler.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // The title is blanked only when it shows real text; an existing no-track
                    // message is left as it is.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Update the list having notified data is being changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.qualalio.nissasabyanmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra feeds the seek bar directly, so it is in the same units as
                // the maximum that updateSeekBar takes from the service's duration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.qualalio.nissasabyanmp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.qualalio.nissasabyanmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text shows the no-track string in place of a
                // blank title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Preserve existing "Stopped" status
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.qualalio.nissasabyanmp3offline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.qualalio.nissasabyanmp3offline.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the track title; a broadcast without a
                // message leaves the title as it was.
                String message = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.qualalio.nissasabyanmp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.qualalio.nissasabyanmp3offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Answers the cache service's broadcasts: LOADED and STATUS_CHANGE are named here, and
            // the two other registered actions, DOWNLOADED and ALREADY_IN_CACHE, reach the
            // autoplay branch.
            String action = intent.getAction();
            if ("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.LOADED".equals(action)) {
                // A loaded map may flag files that are gone since it was saved.
                runCacheTask();
            } else if ("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The rows show the cached flags, which change along with the status.
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            } else if (playlist != null && intent.getBooleanExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY", false)) {
                // DOWNLOADED or ALREADY_IN_CACHE after "download and play": the track plays from
                // the cache.
                int index = playlist.indexOfUri(intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI"));
                // indexOfUri gives -1 when the downloaded uri is not in this activity's playlist,
                // and then nothing is played.
                if (index != -1) {
                    playTrackAt(index);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles results from the playlist manager service, which works on the shared current
            // playlist set through its static accessors.
            String action = intent.getAction();
            if ("com.qualalio.nissasabyanmp3offline.Audio252340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service keeps following this activity's playlist only if it has none or plays the same one
                boolean serviceFollowsPlaylist = true;
                // The follow flag is worked out before playlist is replaced, so isSamePlaylist
                // compares the service's list with the old playlist; since the flag is false
                // whenever audioService is null, the later audioService calls never run without a
                // service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceFollowsPlaylist = false;
                }

                // New adapter could have different repeat and shuffle modes
                Playlist.RepeatMode sharedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode sharedShuffleMode = loadShuffleMode();

                // The manager hands over its result through a static holder; a null result leaves
                // the current playlist and the adapter unchanged.
                Playlist loaded = Audio252340_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Modes from the preferences override those stored with the loaded playlist,
                    // so a shuffle or repeat change made while the load ran is not lost.
                    playlist.repeatMode = sharedRepeatMode;
                    playlist.shuffleMode = sharedShuffleMode;
                    // updateServicePlaylist may already give this list to the service and carry
                    // its current track over; the follow branch below then sets it again and
                    // resets startPosition.
                    updateServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded playlist is put back into the manager's holder and saved again
                    // through a SAVE request.
                    savePlaylist();
                    if (serviceFollowsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Various state from service can be propagated here
                    updateSeekBar();
                    // A service already paused on this playlist gets the same blinking time as a
                    // Paused broadcast would give it.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.qualalio.nissasabyanmp3offline.Audio252340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist came back, so the list is built afresh by expansion,
                // which also shows the refresh spinner.
                expandPlaylist();
            } else if ("com.qualalio.nissasabyanmp3offline.Audio252340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded branch, without a save request here because the
                // expand intent already asked the manager to save after expanding.
                boolean serviceFollowsPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceFollowsPlaylist = false;
                }

                // New adapter could have different repeat and shuffle modes
                Playlist.RepeatMode sharedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode sharedShuffleMode = loadShuffleMode();

                Playlist expanded = Audio252340_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = sharedRepeatMode;
                    playlist.shuffleMode = sharedShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (serviceFollowsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden whether or not the manager returned a playlist.
                hideRefreshSpinner();
            } else if ("com.qualalio.nissasabyanmp3offline.Audio252340.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.qualalio.nissasabyanmp3offline.Audio252340.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING stops
                // the spinner, and any other error leaves the toolbar as it is.
                String statusString = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Runs once the playback service binding comes up; the activity then reads service state
     * directly through audioService until onStop unbinds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder exposes the running service through serviceRef, and the activity keeps
            // the result for direct calls.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The seek bar is synced first so the controls reflect the service even when no
            // playlist is there yet.
            updateSeekBar();

            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            // When the service already holds a non-empty copy of this playlist the activity adopts
            // the service's object, so both share one current index and one shuffle order; an
            // empty or missing service playlist is replaced by this one without starting playback.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The player has no current playlist or it is empty
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Pending autoplay comes only from a fresh onCreate; after the hand-over above the
                // service usually holds this playlist, so track 0 starts when the service is
                // stopped, and the flag is cleared either way so a later rebind does not start it
                // again.
                if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored modes once the service is known.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps pointing at the old service object
            // until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Runs once the cache service binding comes up; cacheService stays set afterwards and is read
     * by the background status task and the context menu.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Asks the service to load the cache map from its file; when that finishes the LOADED
            // broadcast runs the status task once more.
            cacheService.requestCache(CACHE_FILENAME);
            // Runs the status task at once as well; it does nothing until a playlist exists.
            runCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the bound flag; cacheService itself is not cleared here.
            cacheServiceBound = false;
            cacheServiceRef = null;
        }
    };

    /**
     * True when the resource track list needs the manager to expand it; this picks the load and
     * expand path over building the playlist at once, and onRestart and onStop act only when it is
     * set.
     */
    private boolean playlistExpandable;
    /**
     * True only after a create with no saved state; onServiceConnected or refreshTrackList,
     * whichever sees both playlist and service first, consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's current playlist; it can be replaced by manager broadcasts or by the
     * service's own object in onServiceConnected, so other code reads the field each time rather
     * than holding a copy.
     */
    private Playlist playlist;
    /**
     * The toolbar refresh item, set only when the refresh action is shown; the spinner helpers
     * expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * honours it once the refresh item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and restored
     * from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel handlers clear it, and it
     * is saved so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being looked up; non-null from the context menu choice until
     * showTrackInfo or a cancel clears it, and saved so a lookup can be restored.
     */
    AudioItem trackInfoItem;
    TrackInfoLoader trackInfoTask;
    /**
     * These strings are the track info dialog's contents; onPrepareDialog shows each section only
     * when its string is non-empty, and all of them survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Compared by isNewBadHtml to decide whether a live stream's info is fetched again; it is
     * saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Set by the service connections; a null value means the service is not bound yet and every
     * use checks for it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * View references are filled lazily by findViewById; onStop drops seekBar and trackTitleView
     * so the next start looks them up again in the new view state.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;

    /**
     * Each tick flips the current-time visibility; callers that stop the timer set the view back
     * to VISIBLE, since it may have stopped on an invisible tick.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Ticks before the time view has been looked up do nothing and do not flip
            // blinkVisible.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted to it from lookup
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second through the seek bar's message queue; it reposts itself only
     * while the service is playing, so the chain ends on pause or stop and updateSeekBar starts it
     * again.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setTimeCurrent(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setTimeCurrent("0:00");
            }
            // A position of -1 means the service has none, and the time text shows 0:00.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Stores the list scroll position and the playlist's player state and current index in the
     * activity's own preferences; called from onPause and before a refresh.
     */
    private void savePlaybackState() {
        int currentFocusedIndex;
        int firstFullyVisible;

        if (layoutManager != null) {
            firstFullyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, for example a single row taller than the list, index 0
            // is stored.
            currentFocusedIndex = firstFullyVisible != RecyclerView.NO_POSITION ? firstFullyVisible : 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(SHARED_PREF_LIST_INDEX, currentFocusedIndex);
                    if (playlist != null) {
                        editor.putString(SHARED_PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(SHARED_PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes at once, before the activity may be stopped.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the repeat mode from the shared preferences file, defaulting to OFF when the key is
     * absent.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (settings != null) {
            String repeatModeName = settings.getString(SHARED_PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        // valueOf either returns a constant or throws, so this fallback to the playlist, then the
        // service, then OFF is reached only when no preferences object came back.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as loadRepeatMode for the shuffle mode, defaulting to SEQUENTIAL, with the same
     * fallback reached only when no preferences object came back.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (settings != null) {
            String shuffleModeName = settings.getString(SHARED_PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Looks the indicator up on each call, since it lives in the inflated controls bar and is not
     * cached in a field.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Off states (sequential here, OFF for repeat) are tinted with inactiveColor and on
            // states with normalColor. The SHUFFLE case keeps the current drawable.
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Shows the repeat state: ONE_TRACK switches to the repeat-one icon, while OFF and ALL_TRACKS
     * share the plain repeat icon and differ only in tint, inactiveColor for OFF and normalColor
     * for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the playlist, the indicator and the
     * stored preference that loadRepeatMode, menu checks and later playlist builds read back; a
     * null or empty message shows no toast, which the options menu relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // The stored name is what onClick reads to pick the next mode, so the tap cycle goes OFF
        // to ONE_TRACK to ALL_TRACKS and back to OFF.
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, the service's playlist, the indicator and
     * the stored preference; choosing SHUFFLE reshuffles the activity's list each time, even when
     * it was already shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the freshly
                // shuffled activity list; when the two orders already match it is left alone so
                // the two do not end up in different orders, and with no activity playlist it is
                // always shuffled.
                boolean newShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (newShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Ignores null or empty text; otherwise shows the text in the single reused toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * False when the service is not bound or there is no playlist; receivers, controls and menus
     * use it to decide whether the service's state belongs to this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrentPlaylist;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
        } else {
            isCurrentPlaylist = false;
        }
        return isCurrentPlaylist;
    }

    /**
     * Builds the event name by lowercasing the activity type label, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is updated even when the title view is not found, so the text is still saved and
     * restored with the instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws, and
     * callers here only pass those three constants.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /** Whether the cached file for the given source exists on disk. */
    private boolean isCacheFilePresent(String source) {
        // False for a null or empty source or with no cache service bound; otherwise checks the
        // file at the path the cache service gives for that source.
        return cacheService != null && source != null && source.length() > 0
                && new File(cacheService.getFilePath(source)).exists();
    }

    /** Hands the given playlist to the service, keeping the service's current track selected. */
    private void updateServicePlaylist(Playlist updatePlaylist) {
        // A null playlist or an unbound service leaves everything unchanged.
        if (audioService != null && updatePlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service's list already matches the activity's current playlist, no
                // track is carried over and only the player state is copied below.
                if (!servicePlaylist.matches(playlist)) {
                    // A service busy with a different playlist is left alone, including its
                    // playlist and start position.
                    if (!servicePlaylist.isSamePlaylist(updatePlaylist)) {
                        return;
                    }
                    // Carries the service's current track into the new list: the service's index
                    // is kept when it points at the item the service is playing, for example index
                    // 2 when item 2 is playing; otherwise the item is searched in the new list by
                    // identity and then by uri.
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playlistIndex = updatePlaylist.indexOf(item);
                            if (playlistIndex == -1) {
                                // Try url matching in case track title has changed
                                playlistIndex = updatePlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1 when the track cannot
                    // be found, leaves the new list's current index as it was.
                    if (updatePlaylist.isValidIndex(playlistIndex)) {
                        updatePlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The service's playback state is copied so savePlaybackState stores the state the
                // service is really in.
                updatePlaylist.playerState = audioService.getPlaybackState();
            }
            // This point is reached when the service had no playlist or already plays this one. It
            // is always handed the new playlist and restarted from startPosition 0.
            audioService.setPlaylist(updatePlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Brings the cache service's per-track flags into line with the disk and the player on a
     * background thread; it reads the activity's fields directly, so runCacheTask sets the
     * activity before execute.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Set by runCacheTask before execute; the task reads playlist, services and views through
         * it.
         */
        Audio252340 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the playback service bound, playing and streaming marks are reconciled with
                // the player as well as the complete flags.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist an empty placeholder item takes the
                    // place of the service's current item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    modified = false;
                    // isCancelled is checked before each item, so a cancel from runCacheTask or
                    // onStop ends the walk part way.
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String source = playlistItem.uri;
                            boolean isCurrentTrack = playlistItem.isSameTrackAs(currentItem);
                            if (activity.cacheService.containsItem(source)) {
                                CacheItem item = activity.cacheService.getCacheItem(source);
                                // A complete entry stays complete only when caching is on and its
                                // file is still on disk. In every other case the flag is
                                // cleared.
                                if (item.complete && !(cacheEnabled && activity.isCacheFilePresent(source))) {
                                    activity.cacheService.setComplete(source, false);
                                    modified = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // With auto-download on, each queued item that is cacheable and
                                // not a live stream is sent for download with autoplay off, the
                                // same call the plain download menu action makes.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.download(playlistItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // A row still marked playing or streaming that is no longer
                                    // the service's current track of this playlist is set back to
                                    // STOPPED.
                                    activity.cacheService.setStatus(source, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current track takes its mark from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change when
                            // stopped; each such write counts as a change even if the mark was
                            // already set, so the list is redrawn while a current track plays or
                            // pauses.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(source, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.cacheService.setStatus(source, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(source, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the complete flags are checked against the
                    // cache setting and the files on disk.
                    int itemCount = activity.playlist.size();
                    modified = false;
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String source = playlistItem.uri;
                            if (activity.cacheService.containsItem(source)
                                    && activity.cacheService.getCacheItem(source).complete
                                    && !(cacheEnabled && activity.isCacheFilePresent(source))) {
                                activity.cacheService.setComplete(source, false);
                                modified = true;
                            }
                        }
                    }
                }
            } else {
                modified = false;
            }
            // The flag is boxed because the task's generic types are Object.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Once both the list and the cache service are there, shows the cache in the rows and runs the
     * task that brings the cached flags and row states in step.
     */
    private void runCacheTask() {
        // Nothing runs until both the playlist and the cache service exist; it is called again
        // from refreshTrackList, from the cache connection and from the LOADED broadcast, so
        // whichever arrives last starts the task.
        if (playlist != null && cacheService != null) {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            // Only the newest task's result is used: an earlier task is cancelled with
            // interruption before the new one starts.
            if (cacheStatusTask != null) {
                cacheStatusTask.cancel(true);
            }
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = this;
            cacheStatusTask.execute();
        }
    }

    /**
     * Looks the current-time view up on first use and keeps it, so the blink runnable can use the
     * same reference.
     */
    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Looks the total-time view up on first use; the text does nothing if the view is missing.
     */
    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void applyToolbarColors(int tint) {
        // A tint of -1 means no swatch colour, so the foreground colour comes from the toolbar
        // theme; if that theme attribute does not resolve, normalColor keeps its earlier value.
        if (tint == -1) {
            int resID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resID != 0) {
                normalColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resID));
            }
        } else {
            normalColor = tint;
        }
        // inactiveColor equals normalColor unless the toolbar theme resolves, in which case it is a
        // blend of the two. It tints only the shuffle and repeat indicators.
        inactiveColor = normalColor;
        // The indicators get inactiveColor here; updateShuffleIndicator and updateRepeatIndicator
        // later recolour them to normalColor for active modes.
        int resID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resID != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resID), normalColor);
        }
        // Runs at the end of onCreate and again from onToolbarSwatchReady, so each view is looked
        // up every time rather than cached.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(normalColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(normalColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(normalColor);
        }
    }

    private boolean isNewBadHtml(String url) {
        // True for a non-null url that differs from lastBadHtml; for example with lastBadHtml null
        // any url gives true, and a null url always gives false.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 no runtime write-settings permission exists, so writing is always
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void startPlaylistLoad(long maxAge) {
        // Asks the manager to load the saved playlist no older than maxAge milliseconds; the
        // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to the playlist receiver.
        Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.Audio252340.PlaylistManager.action.LOAD", null, this, Audio252340_PlaylistManager.class);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.Audio252340.PlaylistManager.action.SAVE", null, this, Audio252340_PlaylistManager.class);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is put into the manager's static holder before the SAVE intent is sent, so
        // the manager saves this object.
        Audio252340_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the lookup state at once, so a save or cancel after this point no longer sees a
        // lookup in progress.
        trackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            // May be called from a lookup callback, so the dialog work is posted to the
            // main-thread handler.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String lineSeparator = System.getProperty("line.separator");
                    // Without stream info the dialog shows only the item title and no stream
                    // section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A song title is added below the item title after a blank line, for
                        // example station name, two line separators, then the song.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder shoutcast = new StringBuilder();
                        // Builds five lines: online or offline from a non-zero status, current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = shoutcast.append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE reports
     * false, which hides and refuses the ringtone action.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        int phoneType = tm.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtoneOrSound(int track, int typeEnum) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and telephony for ringtones only; each failure shows a long toast and sends nothing.
        String extStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            CharSequence toastText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(typeEnum));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            return;
        }
        final AudioItem item;
        if (playlist != null) {
            if (playlist.isValidIndex(track)) {
                item = playlist.getItem(track);
            } else {
                item = null;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    CharSequence toastText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(typeEnum));
                    Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && typeEnum == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The set-ringtone service receives the item, the playlist folder and the
                    // sound type; its result comes back as a broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.RINGTONE_TYPE", typeEnum);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void requestStoragePermissionAndSet(int type, final int track) {
        // Pending values are stored first so every path below, including a later permission
        // callback, can find the track.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        boolean hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // With storage permission already granted the sound is set at once and the pending values
        // are cleared.
        if (hasPermission) {
            switch (type) {
            case 1:
                setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // When a rationale should be shown, a dialog explains the request; OK asks for the
            // permission, Cancel or dismissing clears the pending request.
            final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The pending type doubles as the request code, so
                        // onRequestPermissionsResult can tell ringtone, notification and alarm
                        // apart.
                        ActivityCompat.requestPermissions(Audio252340.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            };
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            };
            showPermissionDialog(message, clickListener, cancelListener);
        } else {
            // No rationale needed: permission is requested directly with the type as request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    private void requestWriteSettingsPermission(int type, final int track) {
        // Pending values survive the trip to the system settings screen, so onActivityResult can
        // retry the same action.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Opens the system write-settings screen for this package; returning from it
                    // lands in onActivityResult with REQUEST_WRITE_SETTINGS.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and switches on which; dismissing with back or
        // outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Ids for the managed dialogs shown with showDialog; onCreateDialog builds them and
     * onPrepareDialog fills or starts them each time.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        AudioItem selected;
        // The menu item id carries the track index and the group id carries the action. Groups 1
        // to 4, 6 and 11 to 19 come from onTrackLongPress.
        int track = item.getItemId();
        // An item id of -1 carries no track, so the base class handles it.
        if (track == -1) {   // No track was specified by the user
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 set a sound: write-settings access is checked first, then storage
        // permission. For example on Android 6.0 without write access: settings dialog, system
        // screen, onActivityResult, storage permission, then the sound is set.
        switch (item.getGroupId()) {
        case 1: // Ringtone
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(1, track);
                } else {
                    requestWriteSettingsPermission(1, track);
                }
            }
            break;
        case 2: // Notification sound
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(2, track);
                } else {
                    requestWriteSettingsPermission(2, track);
                }
            }
            break;
        case 3: // Alarm sound
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(3, track);
                } else {
                    requestWriteSettingsPermission(3, track);
                }
            }
            break;
        case 4: // Share now playing
            // With sharing disabled the item is still consumed but does nothing.
            if (shareEnabled) {
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(track);
                    if (currentTrack != null) {
                        String message = buildNowPlayingText(currentTrack);
                        if (message.length() == 0) {
                            // Falls back to the default label when no text could be built.
                            message = getString(R.string.listening_to, LabelHelper.getLabel(this, appNameRes));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    intent = null;
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case 6: // Track info
            // The chosen item is stored before showDialog, because onPrepareDialog for the
            // progress dialog reads trackInfoItem to start the lookup.
            if (playlist != null) {
                selected = playlist.getItem(track);
                if (selected != null) {
                    selected.type.isLiveStream();
                    trackInfoItem = selected;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        case 11: // Download and play
            if (playlist != null) {
                selected = playlist.getItem(track);
                if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                    // With the cache service bound the download starts directly with autoplay;
                    // otherwise the service is started with a DOWNLOAD intent and AUTOPLAY true,
                    // and AudioCacheServiceReceiver plays the track once it is downloaded or
                    // already cached.
                    if (cacheService != null) {
                        cacheService.download(selected.uri, false, true);
                    } else {
                        // The application context is used because the started service can outlive
                        // this activity.
                        intent = new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI", selected.uri);
                        intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
        case 12: // Download
            if (playlist != null) {
                selected = playlist.getItem(track);
                if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                    if (cacheService != null) {
                        // The break skips the intent path once the bound service has the request.
                        cacheService.download(selected.uri, false, false);
                        break;
                    }
                    intent = new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI", selected.uri);
                    intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            break;
        case 13: // Cancel download
            // Cancelling needs the bound cache service; without it the choice does nothing.
            if (playlist != null && cacheService != null) {
                selected = playlist.getItem(track);
                if (selected != null) {
                    cacheService.cancelDownload(selected.uri);
                }
            }
            break;
        case 14:
            // Groups 14 and 15 both play from the start through playTrackAt; onTrackLongPress uses
            // 15 for a cached track.
            playTrackAt(track);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case 15:
            playTrackAt(track);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case 16: // Pause
            if (audioService != null && playlist != null) {
                // Pause, stop and restart act only on the service's current track of this
                // playlist, the same condition under which onTrackLongPress offered them.
                boolean isRightContext = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(track);
                if (isRightContext) {
                    // startPosition and autoplay are reset before the pause intent is sent.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;
        case 17: // Stop
            if (audioService != null && playlist != null) {
                boolean isRightContext = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(track);
                if (isRightContext) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;
        case 18: // Rewind
            if (audioService != null && playlist != null) {
                boolean isRightContext = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(track);
                boolean needsRefresh;
                // For the current track playback seeks to zero and the cached progress is reset;
                // for another track only the cached progress is reset, and with no cache service
                // nothing changes and no redraw is made.
                if (isRightContext) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(track), 0);
                    }
                    needsRefresh = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(track), 0);
                    needsRefresh = true;
                } else {
                    needsRefresh = false;
                }
                if (needsRefresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19: // Delete cached file
            if (playlist != null) {
                selected = playlist.getItem(track);
                if (selected != null) {
                    if (cacheService != null) {
                        cacheService.deleteCache(selected.uri);
                        break;
                    }
                    intent = new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI", selected.uri);
                    startService(intent);
                }
            }
            break;
        // Other group ids are passed to the base class.
        default:
            return super.onContextItemSelected(item);
        }
        // Returning true marks the item as handled even when an enabled flag or a missing playlist
        // made it do nothing.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type reported to analytics; the title comes from the activity title string.
        return getString(R.string.Audio252340_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the material style name.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the write-settings request is handled here; every result also goes to the base
        // class.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Settings saved, retry requested action
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestStoragePermissionAndSet(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        // The base class always sees the result, including REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // Inflates the main layout, which holds the list, the control bar stub and the content ad
        // container.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands the whole playlist to the service and starts it at the playlist's current
        // index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The track index extra tells the service which entry of the given playlist to
                // play.
                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next go to the service; otherwise
            // they only move the highlighted row in the activity's playlist.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                // The adapter is told the data changed so the highlight redraws.
                if (playlist != null) {
                    // No "currently playing" state, merely reposition the highlighted list item
                    playlist.previous();

                    // Update the list having notified data is being changed.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    // No "currently playing" state, merely reposition the highlighted list item
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Update the list having notified data is being changed.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes, reading the stored value rather
            // than the playlist's field.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each step
            // showing a toast.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode) {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets up the window and toolbar before the views are looked up.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio252340_activity_title);
        // Find the audio controls block
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // A NO_ID inflated id leaves the inflated root with the id it has in its own layout, which
        // onToolbarSwatchReady later looks up as the controls bar.
        if (stub != null) {
            // Inflate the ViewStub
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view is required; later code calls it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default label id is resolved once and used by the share fallback text.
        if (appNameRes == -1) {
            appNameRes = LabelHelper.getDefaultLabelId(this);
        }

        boolean restoringTrackInfo;
        // Keys match those written in onSaveInstanceState; a lookup in progress or an open info
        // dialog both count as restoring track info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Autoplay is armed only on a fresh start, never after recreation, so rotating the screen
        // does not start playback.
        autoPlayPending = savedInstanceState == null;

        // When the manager is idle the playlist is either loaded or expanded by it, or built here;
        // when it is busy its coming broadcast delivers the playlist.
        if (!Audio252340_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio252340_track_types, R.array.Audio252340_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeInMillis;
                // A saved playlist up to one day old is accepted, but while track info is being
                // restored any age is refused with 0, so the manager reports not loaded and the
                // list is expanded again.
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAgeInMillis = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAgeInMillis = 0L;
                }
                startPlaylistLoad(maxAgeInMillis);
            } else {
                // The expander builds the playlist straight from the four resource arrays, with
                // the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same playlist id string is used in expandPlaylist, so both build paths name
                // the same playlist.
                expander.playlistId = "Audio252340/playlist_733131_245788_252340";
                expander = expander.fromResources(this, R.array.Audio252340_track_files, R.array.Audio252340_track_titles, R.array.Audio252340_track_descriptions, R.array.Audio252340_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                // refreshTrackList then creates the adapter and may start autoplay or the cache
                // task.
                playlist = expander.build();

                // No expansions to be done, so the playlist manager is not needed
                refreshTrackList();
            }
        } else {
            // After recreation the saved values already hold these flags, so they are only
            // recomputed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio252340_track_types, R.array.Audio252340_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is requested now; if the menu is not built yet the flag lets
            // onCreateOptionsMenu start it.
            if (Audio252340_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, ad);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colours are applied until the toolbar swatch arrives with its own colours.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialogs are built once per id and kept by the activity; onPrepareDialog fills them each
        // time they are shown.
        switch(id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                    .create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // The progress dialog is indeterminate and cancelable; its cancel listener stops the
            // lookup.
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling stops the lookup, clears its state and removes the dialog so the
                    // next showDialog builds a fresh one; with no task running it stays cached.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog's text views are refreshed from the trackInfo fields every time it is
        // shown.
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled when the dialog is not marked as showing or its view has not been
            // built.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the no-title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section, artist, album, year, stream info and description, shows its
                // heading, line and text only when its string is non-empty, and hides all three
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout, because scrolling
                        // before the text is laid out would have no height to scroll.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Restore the scroll position once the layout is done
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Showing the progress dialog starts the lookup for trackInfoItem; with no item the
            // failure runnable is posted instead.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A live stream is queried for stream info only when its uri differs from
                // lastBadHtml; otherwise the dialog opens at once with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        ShoutcastInfoLoader infoTask = new ShoutcastInfoLoader(new Audio252340_ShoutcastInfoCallback(this, item));
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    } else {
                        // Opens the info dialog directly with empty stream info, without a network
                        // fetch.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Non-stream items go through a metadata task; the callback object gets this
                    // activity and the item to report back.
                    trackInfoItem = item;
                    TrackInfoListener listener = new Audio252340_TrackInfoCallback(this, item);
                    // Asset items are read through an asset file descriptor, other items by uri
                    // through the file metadata task.
                    if (item.isAsset()) {
                        AssetInfoLoader infoTask = new AssetInfoLoader(listener);
                        trackInfoTask = infoTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set, for
                            // example folder "music" and url "a.mp3" give "music/a.mp3". A restore
                            // comes before the playlist; the bare url then fails to open and the
                            // item shows alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio252340_EmptyTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // The file metadata task receives the item's uri as its only parameter.
                        FileMetadataTask infoTask = new FileMetadataTask(listener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no item to look up, the progress dialog is removed and a toast tells the
                // track info is unavailable.
                handler.post(new Audio252340_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The base class runs first; then the blink timer stops and any running lookup is
        // cancelled and dropped.
        super.onDestroy();
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        // Interrupting the task keeps it from calling back into the destroyed activity's dialogs.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * If the refresh icon exists on the toolbar, show its progress state.
     * If the icon is not present, raise a flag that starts the progress
     * as soon as the icon is created.
     */
    private void showRefreshSpinner() {
        // Expanding the refresh item's action view shows the spinner; the pending flag is cleared
        // because the request has been served.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        // Collapses the spinner if the item exists and clears the pending flag, so a menu built
        // later does not start it again.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void expandPlaylist() {
        // Asks the manager to expand the resource track list into the playlist; the result comes
        // back as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING status.
        Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.Audio252340.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio252340_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio252340/playlist_733131_245788_252340";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        // An empty shell playlist with id, modes and owner is put in the manager's static holder
        // first, so the manager expands into that object.
        Audio252340_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio252340_track_files);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio252340_track_titles);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio252340_track_descriptions);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio252340_track_types);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // With save after expanding set, the expanded list is written to the playlist file, which
        // is why the EXPANDED branch sends no save.
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until the receiver hides it on EXPANDED or ERROR_EXPANDING, or onStop
        // hides it.
        showRefreshSpinner();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on, the share item is pinned to the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Depending on contents of the playlist, do or do not include the refresh item
        if (needRefreshAction) {
            // The refresh item is kept so the spinner helpers can expand and collapse its action
            // view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                // A refresh was started before the refresh item existed
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class gets the inflater and menu through its own overload to add its items.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case sets handled; unhandled items fall through to the base class through the final
        // or.
        boolean handled = false;
        String message;
        switch (item.getItemId()) {
        case R.id.stop:
            handled = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        // Shuffle menu items apply the mode silently and leave handled false, so the base class
        // also sees them.
        case R.id.shuffle_mode_on:
            handled = false;
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            handled = false;
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        // Repeat choices count as handled only when a playlist exists.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        // The scroll position is saved before expanding so refreshTrackList can return to it when
        // the new list arrives.
        case R.id.refresh:
            handled = true;
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.share:
            // The message starts empty so the fallbacks below can test its length.
            handled = true;
            message = "";
            // The shared text is, in order of preference: the service's current track, then the
            // playlist's current item, then a generic line built from the default label.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                // The service's now-playing text is used unless it is empty or the no-track
                // string.
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, trackTitle);
                }
                // When the service's current item is a shareable link its uri is appended, for
                // example the listening-to line with the title, then a space and the stream uri.
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareableLink()) {
                    // For streams, share the stream url as well
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, LabelHelper.getLabel(this, appNameRes));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the text for sharing a track, always wrapped in the listening-to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String message;
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artistName = item.artist;
                String albumName = item.album;
                String yearNumber = item.year;
                boolean haveArtist = artistName != null && artistName.length() > 0;
                boolean haveAlbum = albumName != null && albumName.length() > 0;
                boolean haveYear = yearNumber != null && yearNumber.length() > 0;
                // With title T, artist R and album L the text is T (R, L); with only album L and
                // year Y it is T (L, Y); with none of them, just T.
                if (haveArtist || haveAlbum || haveYear) {
                    message = trackTitle + " (";
                    if (haveArtist) {
                        message += artistName;
                        if (haveAlbum) {
                            message += ", " + albumName;
                        }
                        if (haveYear) {
                            message += ", " + yearNumber;
                        }
                    } else if (haveAlbum) {
                        message += albumName;
                        if (haveYear) {
                            message += ", " + yearNumber;
                        }
                    } else if (haveYear) {
                        message += yearNumber;
                    }
                    message += ")";
                } else {
                    message = trackTitle;
                }
                // Shareable items get their uri appended after a space.
                if (item.isShareableLink()) {
                    // For streams, share the stream url as well
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // Without a title the uri stands in, and with neither the wrapped text is empty.
                message = item.uri;
            } else {
                message = "";
            }
        } else {
            message = "";
        }
        return getString(R.string.listening_to, message);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the shuffle and repeat submenus check the entry matching the
        // stored modes, so they follow changes made through the indicator buttons.
        int id = R.id.shuffle_mode;
        MenuItem menuItem = menu.findItem(id);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem currItem = subMenu.findItem(itemId);
                if (currItem != null) {
                    currItem.setChecked(true);
                }
            }
        }
        id = R.id.repeat_mode;
        menuItem = menu.findItem(id);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemId;
                switch (repeatMode) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem currItem = subMenu.findItem(itemId);
                if (currItem != null) {
                    currItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and player state are saved whenever the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    private void refreshTrackList() {
        // Connect to the new adapter for this playlist
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as both row listeners; later
            // calls only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio252340));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The stored scroll index is restored on every refresh, including after a manager
            // reload.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt(SHARED_PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // This handles autoplay when the playlist arrives after the service connected;
            // onServiceConnected handles the other order.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The first track starts only while the service is stopped, or while it is paused
                // on another playlist. Otherwise the service's current activity is left
                // alone. The flag is cleared in every case.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
            // Started last so the adapter already holds the new playlist when the cache task
            // redraws it.
            runCacheTask();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the pending types used by requestStoragePermissionAndSet; a
        // denial does nothing more.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, so a later result cannot act on
        // stale values.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status expands again, a
        // SAVED status reloads with a one-day age, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.resume();

            // The manager's status tells what its last run left behind.
            PlaylistStatus status = Audio252340_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        // Marks that a configuration change is keeping the instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item being looked up is saved only while a lookup is in progress.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // nothing is written and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
    protected void onStart() {
        super.onStart();
        // The player type preference is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The playback and cache bindings start together and only once; serviceStarting blocks a
        // second bind before the first connection arrives.
        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;
                Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE creates the service if needed, and the connection callback then
                // fills audioService.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                // The cache service is bound only here, alongside the first playback bind.
                bindService(new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered only if not already, with the default category added to each
        // filter.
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
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualalio.nissasabyanmp3offline.Audio252340.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.Audio252340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.Audio252340.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.Audio252340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.Audio252340.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Syncs the seek bar in case the service is already bound and playing.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is saving or expanding it already.
        if (playlistExpandable && !Audio252340_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist in its current state goes to the manager to be saved.
            savePlaylist();
        }
        // Cancel any background task that is running
        if (cacheStatusTask != null) {
            // The running cache task is cancelled so it does not touch the services after
            // unbinding.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinds even if the connection has not arrived yet, since bindService was already
        // called.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // The cache binding is released only after it has connected.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these views makes the next updateSeekBar look them up again, and a null title
        // view also makes it reload the now-playing title.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed and its pending flag cleared; onCreate or the receiver shows it
        // again if needed.
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls bar colour unchanged.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // foregroundColor may be -1, which makes applyToolbarColors fall back to the theme colour.
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onTrackLongPress(ContextMenu menu, int index) {
        // Builds the long-press menu; each entry's group is the action decoded by
        // onContextItemSelected and its item id is the row index.
        if (playlist == null) {
            return;
        }
        // An invalid index adds no entries.
        if (playlist.isValidIndex(index)) {
            AudioItem currentTrack = playlist.getItem(index);
            if (currentTrack != null) {
                menu.setHeaderTitle(currentTrack.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also hidden on devices without telephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            if (currentTrack != null) {
                // Cached and downloading state decide which cache entries appear; with no cache
                // service bound both are false.
                boolean cached = cacheService != null && cacheService.isCached(currentTrack.uri);
                boolean downloading = cacheService != null
                        && cacheService.getStatus(currentTrack.uri) == CacheItem.CacheState.DOWNLOADING;
                // Play (15 when it plays from the cache), pause, stop and restart act on the
                // current track.
                if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index)) {
                    menu.add(cached ? 15 : 14, index, 0, R.string.audio_context_menu_play);
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    menu.add(18, index, 0, R.string.audio_context_menu_restart);
                }
                // For example a playing cached current track gets info, sound, share, play (15),
                // pause, stop, restart and delete, but no download entries.
                if (currentTrack.isCacheable() && !cached && !downloading) {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
                // An item being downloaded shows only cancel among the cache entries.
                if (downloading) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                if (cached) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_from_cache);
                }
            }
        }
    }

    @Override
    public void onTrackSelected(int index) {
        if (index < 0) {
            // Negative index also covers an empty playlist
            return;
        }
        // Starts playback of the tapped row and touches the analytics helpers.
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrackAt(int index) {
        if (playlist != null) {
            // The playlist's current index moves even when the service is not bound, so the
            // highlight follows the tap.
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter; with no adapter or no item, nothing is sent to the
        // service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // The service receives the whole playlist, start position 0 and autoplay off before the
        // play intent with the index.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the title view makes updateSeekBar reload the now-playing title.
            trackTitleView = null;
            // When not yet bound the same play intent is used to bind, and onServiceConnected
            // syncs the controls; otherwise they are synced now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playing and the service plays this playlist; exactly one of
        // play and pause is visible.
        boolean pauseButtonVisible = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseButtonVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseButtonVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up again each time, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only when the service plays this playlist; otherwise it is
            // disabled and left as it is.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the service's duration, which sets the range for both the
                    // position updates and user seeks.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    // The one-second position poll is started only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each sync, replacing the last one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set by code is ignored. A drag to
                        // p seeks the service to p and shows p as the current time.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play and pause buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service or another playlist playing, the bar is disabled so it cannot
                // seek.
                seekBar.setEnabled(false);
            }
        }
    }
}
