/*
 * Runs an audio player screen that shows a playlist in a RecyclerView and controls a separately
 * running AudioService by sending it action intents, while an AudioCacheService downloads tracks
 * and keeps per-track cache state. onStart binds both services and registers four broadcast
 * receivers. onStop saves, unbinds and unregisters them, so service broadcasts reach this screen
 * only between those two calls. The playlist is built straight from string-array resources, or,
 * when it is expandable, comes through the playlist manager service, which loads or expands a
 * saved JSON copy and replies to PlaylistManagerReceiver. Shuffle and repeat modes live in shared
 * preferences, which are read first every time. Setting a track as a ringtone, notification or
 * alarm sound goes through a write-settings step and then a storage-permission step, and both
 * steps share the pending type and index fields.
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
import android.text.format.DateUtils;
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
 * Passes itself to PlaylistAdapter as both the tap listener and the long-press listener, and
 * handles clicks on its own control buttons by view id in onClick.
 */
public class Audio252333 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackLongPressListener {
    private static boolean enabled = true;
    /**
     * Static helper shared by every instance of this screen; it is used only to answer
     * isParentReachable for the material theme.
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

    /**
     * The track list. Every place that redraws rows, or reads the adapter back as a
     * PlaylistAdapter, looks it up from here.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the rows. Once the audio service connects with the same playlist, this
     * field is replaced by the service's own Playlist object, so index and mode changes made here
     * reach the service directly.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Every use checks it
     * for null, because clicks, menu items and broadcasts can arrive before binding finishes.
     */
    private AudioService audioService;
    int appNameRes = -1;    // string id of the label that share texts fall back to
    /**
     * Content view of dialog 2. onCreateDialog inflates it once, and onPrepareDialog fills it
     * again on every show from the trackInfo fields.
     */
    private View trackInfoView;

    /**
     * Sections of the track info dialog. They are kept in fields and saved in onSaveInstanceState
     * so dialog 2 can be filled again after recreation. A null or empty value hides that section's
     * heading, rule and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured from the live view
     * when state is saved, and reapplied in a posted runnable once the description has been laid
     * out. New results reset it to 0.
     */
    int trackInfoScrollY;

    /**
     * The last text put into the title view, which may be a track title, an error message or an
     * empty string. It is saved and restored so the title survives recreation. It is compared with
     * the no-track string to decide whether a Stopped state clears the title.
     */
    private String statusText;

    // request code (1 = ringtone, 2 = notification, 3 = alarm) and track waiting for a permission
    private int pendingType = -1;
    /**
     * Both are -1 when nothing is waiting. A request that is finished, refused or cancelled puts
     * both back to -1 so a later permission result cannot act on an old track.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once by showToast and then reused, so a new mode message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Swatch color received in onToolbarSwatchReady and painted as the background of the controls
     * bar.
     */
    private int toolbarColor;
    /**
     * The refresh menu item whose action view shows progress. It is null until the options menu is
     * created, and stays null when the menu drops refresh because the playlist is not expandable.
     */
    private MenuItem refreshItem;
    /**
     * The track whose info is being fetched for dialog 3. It is set before showDialog(3) and saved
     * across recreation so the fetch starts again in onPrepareDialog. It is cleared when a stream
     * result arrives, when the fetch is cancelled, or when an asset cannot be opened.
     */
    AudioItem gettingTrackItem;
    /**
     * Compared with a live stream's uri by isNewHtml. A matching uri skips the stream info fetch
     * and shows empty info. It is carried across recreation through instance state.
     */
    volatile String lastBadHtml;

    /**
     * The running info loader. It is kept so that cancelling dialog 3 or destroying the activity
     * can cancel it with interruption.
     */
    TrackInfoLoader trackInfoTask;

    /**
     * Tints for the control icons. The inactive tint marks shuffle and repeat when they are off.
     * applyThemeColors recomputes both from the toolbar theme or from the swatch text color.
     */
    private int activeTintColor = 0xDFFFFFFF;
    private int inactiveTintColor = 0xDFFFFFFF;

    /**
     * audioServiceBound turns true only in onServiceConnected. audioServiceStarted is set as soon
     * as bindService is called, so onStart does not bind twice while a bind is still pending, and
     * onStop unbinds when either flag is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True only for a fresh start without saved state. Whichever of onServiceConnected and
     * refreshTrackList first sees both a playlist and a service may start track 0, and then clears
     * the flag so the other does not start it again.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * True when the track resources need expanding by the playlist manager. It decides whether the
     * playlist is loaded, saved and refreshed through that service or built directly in onCreate.
     * It is saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Gates for the long-press menu entries and for their actions in onContextItemSelected. All of
     * them are fixed to true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, share is shown as an always-visible toolbar action with its own icon. Otherwise
     * the share item is removed from the menu.
     */
    private boolean shareAsAction = true;

    /**
     * Flipped on every blink tick. The view becomes visible when the flag was true before the
     * flip, so the current-time text alternates between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Blinks the current-time text while paused. It starts on Paused and stops on Playing, Stopped
     * and Preparing, which also make the text visible again, and in onDestroy.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is only looked up lazily by setCurrentTimeText, so ticks that come
            // before the first time update change nothing.
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Set by showRefreshProgress when the refresh item does not exist yet. onCreateOptionsMenu
     * then starts the progress once the item is there. It is saved across recreation so a rotation
     * during an expand keeps showing progress.
     */
    private boolean progressPendingStart;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open. Its OK and cancel handlers clear it, onPrepareDialog fills the
     * view only while it is set, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Built with the no-argument constructor while the activity is created, so it is bound to the
     * UI thread's looper. Loader results posted to it therefore change the dialogs on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set in cacheConnection.onServiceConnected. Context menu actions call it directly when it is
     * present and fall back to intents for AudioCacheService when it is not.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private int lastRotation = -1;
    private CacheServiceBinding cacheSync;
    /**
     * runCacheRefreshTask cancels the previous task before it starts a new one, and onStop cancels
     * it too, so a stale pass skips its redraw.
     */
    private CacheRefreshTask cacheRefreshTask;

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title used in analytics, taken from the same string resource as the toolbar title.
        return getString(R.string.Audio252333_activity_title);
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
        // Asks the shared helper whether a parent screen can be reached under the material theme.
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen opened with request code 50. If the
     * permission is now granted, the stored ringtone request goes on to the storage-permission
     * step. Otherwise the stored request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both a type and a track must still be stored. requestWriteSettingsPermission
                    // sets them before the settings screen opens, and its cancel paths clear them.
                    if (pendingType != -1 && pendingTrackIndex != -1) {
                        saveToDeviceWithPermission(pendingType, pendingTrackIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // Every request code, including 50, still reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control button clicks by view id. Transport actions are start intents to the bound
     * service's own class, so they do nothing until the service has connected.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play first hands this screen's playlist to the service, so the list on
                        // screen plays even when the service held another one. It starts at the
                        // playlist's current index (0 with no playlist) from position 0.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service holds this same playlist, previous and next go through the
                    // service. Otherwise only the on-screen current index moves and the rows are
                    // redrawn to show it, without starting playback. With no playlist a toast is
                    // shown.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles. Any mode other than SEQUENTIAL counts as on, so the next
                    // click turns it off.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Each
                    // step stores the new mode and shows a toast naming it.
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Handles the long-press menu built in onTrackLongPress, where the group id names the action
     * and the item id carries the track index. Every known group is reported as handled even when
     * its feature is off or it finds nothing to act on. Unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    // With write-settings permission the request goes straight to the
                    // storage-permission step. Without it, the type and track are stored and the
                    // user is sent to the system screen, and onActivityResult carries on from
                    // there. Notification and alarm follow the same path.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveToDeviceWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 2: // notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveToDeviceWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 3: // alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveToDeviceWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 4: // share
                    if (shareEnabled) {
                        // Sharing from the menu uses the long-pressed track, not the playing one.
                        // An empty text falls back to the label.
                        AudioItem trackItem;
                        Intent intent = null;
                        if (playlist != null) {
                            trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                String text = buildNowPlayingText(trackItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, LabelHelper.getLabel(this, appNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    handled = true;
                    break;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (trackItem.type.isLiveStream()) {
                                gettingTrackItem = trackItem;
                                // Dialog 3 is the progress dialog. Its onPrepareDialog starts the
                                // fetch for gettingTrackItem, so the field must be set before
                                // showDialog is called.
                                showDialog(3);
                            } else {
                                gettingTrackItem = trackItem;
                                showDialog(3);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 11: // download track, play/stream when done
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            // Only cacheable tracks that are not live streams are downloaded. With
                            // the cache service bound, the call is made directly. Otherwise a
                            // DOWNLOAD intent starts the service with the uri and an AUTOPLAY
                            // extra, and AudioCacheServiceReceiver plays the track when a later
                            // broadcast carries that flag.
                            if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Same as download-and-play, except the AUTOPLAY flag is false, so the finished
                // download does not start playback.
                case 12: // download track, don't play/stream
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:    // cancel download
                    // Cancel needs the bound cache service. Unlike download and delete, it has no
                    // intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 both play the chosen track. 15 is the entry added when the
                // track is already cached.
                case 14: // play
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15: // play
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track. Autoplay is turned off first, so the service does not
                // restart on its own.
                case 16: // pause if it is playing this track
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 17: // stop if it is playing this track
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                // For the playing track, reset seeks to 0 and also clears its saved progress in
                // the cache. For any other track only the saved progress is cleared, which needs
                // the cache service. The rows are redrawn only if one of these happened.
                case 18: // reset playback position
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean needUpdate = false;
                        if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);

                            needUpdate = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                needUpdate = true;
                            }
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;
                // Removes the track's cached file, either directly or with a DELETE intent to the
                // cache service when it is not bound.
                case 19: // delete track from device
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the controls, wires the buttons and list, restores the dialog, title and refresh
     * state, and then gets the playlist. Expandable playlists go through the playlist manager
     * unless it is already busy; fixed playlists are built at once from the track arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio252333_activity_title);

        // finish initializing the views from the layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are kept in fields. updatePlayPauseButtons looks them up again if they are
        // still null.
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
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setOnClickListener(this);
        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setOnClickListener(this);

        // initialize the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no label resource has been chosen. Share texts fall back to the default label.
        if (appNameRes == -1) {
            appNameRes = LabelHelper.getDefaultLabelId(this);
        }

        // True when a track info fetch was under way before recreation. Together with
        // showingTrackInfo, this chooses the load age below.
        boolean configChange = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null)
                configChange = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved status back before any service broadcast arrives keeps the title
            // from going blank after a rotation.
            if (statusText != null)
                setTrackTitle(statusText);
            progressPendingStart = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start may autoplay. A recreation leaves whatever the service is doing
        // alone.
        autoPlayPending = savedInstanceState == null;
        // If the manager is already loading or expanding, its broadcast will bring the playlist,
        // so no new request is made. On a fresh start only the expandable flags are worked out,
        // and progress is shown while it expands.
        if (!Audio252333_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio252333_track_types, R.array.Audio252333_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean normalStart = !showingTrackInfo && !configChange;
                // On recreation, or while track info is shown or being fetched, 0 is passed instead.
                loadPlaylistIfStale(normalStart ? DateUtils.DAY_IN_MILLIS : 0);   // load if older than one day
            } else {
                // Fixed playlists are built here from the file, title, description and type
                // arrays, with the stored shuffle and repeat modes and this class as owner.
                // expandPlaylist sets the same playlist id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio252333/playlist_733131_245788_252333";
                expander = expander.fromResources(this,
                        R.array.Audio252333_track_files,
                        R.array.Audio252333_track_titles,
                        R.array.Audio252333_track_descriptions,
                        R.array.Audio252333_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                // Attaches or updates the adapter, scrolls to the saved row, may autoplay, and
                // refreshes the cache flags.
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio252333_track_types, R.array.Audio252333_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio252333_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the tint from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: 2 shows track info and 3 is the progress shown while that
     * info is fetched. Both are filled, or their fetch is started, in onPrepareDialog, which runs
     * on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                // get track info for this item
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress cancels the fetch and removes dialog 3, so the next
                // showDialog(3) builds a new one. With no task running, the cancel changes no
                // state.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here. A progress that was requested before the menu existed
        // starts now that the item is there.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPendingStart) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Stops the blinker and cancels any info fetch, and drops the service reference so later
     * callbacks see no service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles the toolbar menu. Repeat items need a playlist to count as handled. Shuffle items
     * change the mode but are not marked handled, so they also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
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
            // Refresh saves the scroll position and player state first, then asks the manager to
            // expand the playlist again. Progress shows until the reply arrives.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Share text prefers the service's current title and URL, and leaves out a title equal
            // to the no-track text. Without a service track it uses the playlist's current item,
            // and as a last resort the label.
            case R.id.share: {
                String text = "";
                // Example: with a service title "Song A" and a current item whose uri is a
                // shareable link, the text is the listening-to string for "Song A", then a space
                // and the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.isShareableLink()) {
                            if (text.length() > 0)
                                text += " ";
                            text += trackItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem trackItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(trackItem);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, LabelHelper.getLabel(this, appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first fully visible row, the player state and the current index on every pause.
     * refreshTrackList scrolls back to that row after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();
        retainingConfig = false;
    }

    /**
     * Runs before every show of a managed dialog. For 2 it fills the info view from the trackInfo
     * fields. For 3 it starts the loader that fits gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Filled only while showingTrackInfo is set. Each section's heading, rule and text
                // are shown together when its value is non-empty, and hidden together otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            // A missing or empty title still shows a placeholder, so the dialog
                            // always has a first line.
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View vHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View vLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView tvLine = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (vHeading != null)
                            vHeading.setVisibility(View.VISIBLE);
                        if (vLine != null)
                            vLine.setVisibility(View.VISIBLE);
                        if (tvLine != null) {
                            tvLine.setText(trackInfoArtist);
                            tvLine.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vHeading != null)
                            vHeading.setVisibility(View.GONE);
                        if (vLine != null)
                            vLine.setVisibility(View.GONE);
                        if (tvLine != null)
                            tvLine.setVisibility(View.GONE);
                    }

                    vHeading = trackInfoView.findViewById(R.id.album_heading);
                    vLine = trackInfoView.findViewById(R.id.album_line);
                    tvLine = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (vHeading != null)
                            vHeading.setVisibility(View.VISIBLE);
                        if (vLine != null)
                            vLine.setVisibility(View.VISIBLE);
                        if (tvLine != null) {
                            tvLine.setText(trackInfoAlbum);
                            tvLine.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vHeading != null)
                            vHeading.setVisibility(View.GONE);
                        if (vLine != null)
                            vLine.setVisibility(View.GONE);
                        if (tvLine != null)
                            tvLine.setVisibility(View.GONE);
                    }

                    vHeading = trackInfoView.findViewById(R.id.year_heading);
                    vLine = trackInfoView.findViewById(R.id.year_line);
                    tvLine = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (vHeading != null)
                            vHeading.setVisibility(View.VISIBLE);
                        if (vLine != null)
                            vLine.setVisibility(View.VISIBLE);
                        if (tvLine != null) {
                            tvLine.setText(trackInfoYear);
                            tvLine.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vHeading != null)
                            vHeading.setVisibility(View.GONE);
                        if (vLine != null)
                            vLine.setVisibility(View.GONE);
                        if (tvLine != null)
                            tvLine.setVisibility(View.GONE);
                    }

                    vHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    vLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tvLine = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (vHeading != null)
                            vHeading.setVisibility(View.VISIBLE);
                        if (vLine != null)
                            vLine.setVisibility(View.VISIBLE);
                        if (tvLine != null) {
                            tvLine.setText(trackInfoShoutcast);
                            tvLine.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vHeading != null)
                            vHeading.setVisibility(View.GONE);
                        if (vLine != null)
                            vLine.setVisibility(View.GONE);
                        if (tvLine != null)
                            tvLine.setVisibility(View.GONE);
                    }

                    vHeading = trackInfoView.findViewById(R.id.description_heading);
                    vLine = trackInfoView.findViewById(R.id.description_line);
                    tvLine = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (vHeading != null)
                            vHeading.setVisibility(View.VISIBLE);
                        if (vLine != null)
                            vLine.setVisibility(View.VISIBLE);
                        if (tvLine != null) {
                            tvLine.setText(trackInfoDescription);
                            tvLine.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable, after the new
                            // description has been laid out, so the scroll view knows its content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (vHeading != null)
                            vHeading.setVisibility(View.GONE);
                        if (vLine != null)
                            vLine.setVisibility(View.GONE);
                        if (tvLine != null)
                            tvLine.setVisibility(View.GONE);
                    }
                }
            }
            break;
            case 3: {
                // Kept in a final local because the loader callbacks run later, and by then
                // gettingTrackItem may already be cleared.
                final AudioItem trackItem = gettingTrackItem;
                if (trackItem != null) {
                    // Live streams are queried with ShoutcastInfoLoader unless their uri equals
                    // lastBadHtml. In that case the dialog opens at once with empty stream info.
                    if (trackItem.type.isLiveStream()) {
                        if (isNewHtml(trackItem.uri)) {
                            gettingTrackItem = trackItem;
                            ShoutcastInfoLoader.ResultListener listener = new Audio252333_ShoutcastInfoCallback(this, trackItem);
                            ShoutcastInfoLoader task = new ShoutcastInfoLoader(listener);
                            trackInfoTask = task;
                            task.execute(trackItem.uri);
                        } else {
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackItem = trackItem;
                        // Results for files are posted to the handler. There the progress dialog
                        // is removed and dialog 2 opens, with tag values when reading worked and
                        // with the playlist's title and description otherwise.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoShoutcast = "";
                                            if (trackInfo != null) {
                                                trackInfoTitle = trackInfo.title;
                                                trackInfoAlbum = trackInfo.album;
                                                trackInfoArtist = trackInfo.artist;
                                                trackInfoYear = trackInfo.year;
                                                String description = trackInfo.description;
                                                // A file without its own description keeps the
                                                // description from the playlist resources.
                                                if (description == null) {
                                                    description = trackItem.description;
                                                }
                                                trackInfoDescription = description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            } else {
                                                trackInfoTitle = trackItem.title;
                                                trackInfoAlbum = null;
                                                trackInfoArtist = null;
                                                trackInfoYear = null;
                                                trackInfoDescription = trackItem.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                                String toastText = trackItem.uri + ": " + getString(R.string.error_reading_file_metadata);
                                                Toast.makeText(Audio252333.this, toastText, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        // Asset tracks are opened through the AssetManager, with the playlist
                        // folder put in front when it is set. For example, folder "music" and uri
                        // "a.mp3" open "music/a.mp3".
                        if (trackItem.isAsset()) {
                            AssetInfoLoader task = new AssetInfoLoader(listener);
                            trackInfoTask = task;
                            try {
                                String name = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    name = folder + "/" + name;
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(name);
                                task.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = trackItem.title;
                                            trackInfoAlbum = null;
                                            trackInfoArtist = null;
                                            trackInfoYear = null;
                                            trackInfoDescription = trackItem.description;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            String toastText = trackItem.uri + ": " + getString(R.string.error_reading_file_metadata);
                                            Toast.makeText(Audio252333.this, toastText, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any non-asset track is read by FileMetadataTask using its uri.
                            FileMetadataTask task = new FileMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(trackItem.uri);
                        }
                    }
                } else {
                    // Without a track there is nothing to fetch. The progress dialog is removed in
                    // a posted call, after the show that led to this prepare has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from saveToDeviceWithPermission. When storage access is granted,
     * the stored track is set as that sound type. The pending fields are cleared afterwards in
     * every case, whether the permission was granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back to an expandable playlist: status EXPANDED runs a fresh expand, and SAVED
     * reloads the saved copy if it is older than a day. Fixed playlists need no work here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Audio252333_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);   // load if older than one day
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

    /**
     * Saves the info dialog, title and refresh state under the keys onCreate reads. The scroll
     * offset is taken from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View root = trackInfoView.findViewById(R.id.scrollview);
            if (root != null) {
                trackInfoScrollY = root.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPendingStart);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the four receivers, each only if that has
     * not been done yet. The services report back through audioConnection and cacheConnection once
     * bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // audio service intent and binding
        if (!audioServiceBound) {
            if (!audioServiceStarted) {
                audioServiceStarted = true;
                Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                // The cache service is bound inside the same guarded block, so it is bound once
                // per start, together with the audio service.
                bindService(new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.START", null, this, AudioCacheService.class),
                        cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // audio service receiver
        if (audioServiceReceiver == null) {
            // These five actions from the audio service go to AudioServiceReceiver, which acts
            // only while the service holds this playlist.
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

        // audio cache service receiver
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.LOADED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }

        // set ringtone service receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualalio.nissasabyanmp3offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.qualalio.nissasabyanmp3offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualalio.nissasabyanmp3offline.Audio252333.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.Audio252333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.Audio252333.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.Audio252333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.Audio252333.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until the audio service connects, this leaves the seek bar disabled.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is busy. Then it cancels the cache refresh,
     * unbinds both services and unregisters every receiver, so no broadcast reaches the stopped
     * activity.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio252333_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // stop updating list item icons
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding when the service was only started also releases a bind whose connection never
        // arrived.
        if (audioServiceBound || audioServiceStarted) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The title and seek bar views are looked up again on the next start. A null
        // trackTitleView also makes updateSeekBar write the now-playing text again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Builds the context menu for one row. Each item uses a group id for its action and the track
     * index as its item id, and onContextItemSelected reads both back. Invalid indexes give no
     * menu at all.
     */
    @Override
    public void onTrackLongPress(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        AudioItem trackItem = playlist.getItem(trackIndex);
        if (trackItem != null) {
            menu.setHeaderTitle(trackItem.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices that hasPhoneService reports as having a
        // phone radio.
        if (ringtoneEnabled && hasPhoneService())
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        if (trackItem != null) {
            boolean cached = cacheService != null && cacheService.isCached(trackItem.uri);
            boolean downloading = cacheService != null
                    && cacheService.getStatus(trackItem.uri) == CacheItem.CacheState.DOWNLOADING;
            // Play (15 when it plays from the cache), pause, stop and restart act on the current track.
            if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                // Example: a cached current track gets group 15 and an uncached one gets 14. Both
                // play the track the same way.
                menu.add(cached ? 15 : 14, trackIndex, 0, R.string.audio_context_menu_play);
                menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                menu.add(18, trackIndex, 0, R.string.audio_context_menu_restart);
            }
            // Download entries appear only for cacheable tracks that are neither cached nor
            // downloading. Cancel appears only while downloading, and delete only when cached.
            if (trackItem.isCacheable() && !cached && !downloading) {
                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
            }
            if (downloading)
                menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
            if (cached)
                menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_from_cache);
        }
    }

    @Override
    public void onTrackSelected(int trackIndex) {
        // Negative indexes are ignored, so a tap that does not resolve to a row plays nothing.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * -1 means no swatch color. Otherwise the swatch colors the controls bar. The text color
     * always goes to applyThemeColors, where -1 again means the theme's own tint.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The active tint is the given color, or for -1 the toolbar theme's foreground. The inactive
     * tint is the theme's secondary color derived from it, or the same color when the theme
     * attribute is missing. Shuffle and repeat start with the inactive tint.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeId);
                activeTintColor = ThemeUtils.getForegroundColor(toolbarTheme);
            }
        } else {
            activeTintColor = swatchColor;
        }
        inactiveTintColor = activeTintColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeId);
            inactiveTintColor = ThemeUtils.getSecondaryColor(toolbarTheme, activeTintColor);
        }
        ImageView view;
        view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeTintColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeTintColor);
        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeTintColor);
    }

    /**
     * Formats the title, then artist, album and year in parentheses with any missing part left
     * out, then the uri when it is a shareable link. Without a title the uri alone is used.
     * Example: title "Song", artist "Band", album "Live" gives "Song (Band, Live)". The result is
     * always wrapped in the listening-to string.
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        String result = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                result = title;
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            result += album;
                            if (hasYear) {
                                result += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                result += year;
                            }
                        }
                    }
                    result += ")";
                }
                if (trackItem.isShareableLink()) {
                    if (result.length() > 0)
                        result += " ";
                    result += trackItem.uri;
                }
            } else {
                String url = trackItem.uri;
                if (url != null && url.length() > 0)
                    result = trackItem.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Creates the adapter the first time, or gives the existing adapter the current playlist. It
     * then scrolls to the row saved in onPause, may autoplay, and refreshes the cache flags.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_audio252333);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // restore the recycler view scrolling position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // auto play
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts track 0 only when the service is stopped, or paused on a
                // different playlist. A paused same playlist is left for the user to resume.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
            runCacheRefreshTask();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON copy, passing the maximum age in
     * milliseconds. PlaylistManagerReceiver handles the reply, and PLAYLIST_NOT_LOADED there
     * starts an expand.
     */
    private void loadPlaylistIfStale(long stalePeriodMillisecs) {
        Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.Audio252333.PlaylistManager.action.LOAD", null, this, Audio252333_PlaylistManager.class);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME", "Audio252333_playlist.json");
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", stalePeriodMillisecs);
        startService(intent);
    }

    /**
     * Gives the manager a playlist built with id, modes and owner through its static holder. The
     * track arrays travel as resource ids in the intent, along with a request to save after
     * expanding. Progress shows until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.Audio252333.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio252333_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio252333/playlist_733131_245788_252333";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist myPlaylist = expander.build();
        Audio252333_PlaylistManager.setCurrentPlaylist(myPlaylist);

        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio252333_track_files);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio252333_track_titles);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio252333_track_descriptions);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio252333_track_types);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME", "Audio252333_playlist.json");
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The playlist reaches the manager through a static setter rather than the intent, so it is
     * set before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.Audio252333.PlaylistManager.action.SAVE", null, this, Audio252333_PlaylistManager.class);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME", "Audio252333_playlist.json");
        Audio252333_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // takes over the position of the audio service's playlist and hands the new playlist to the service
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepareComparison();
                // Position is carried over only when the service's list does not match the
                // current playlist. If the service's list is not isSamePlaylist with the new one
                // either, the method returns and the service keeps its own list untouched.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service's index is -1 or no longer holds the service's current item,
                    // that item is searched in the new list, first by item and then by uri.
                    // Example: found at 5 gives index 5. Not found gives -1, and then the new list
                    // keeps its own index.
                    int currentTrack = audioServicePlaylist.getCurrentIndex();
                    // if that track has moved, get the current audio service item and try to find it
                    if (currentTrack == -1 || !AudioItem.isSameTrack(audioServicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            currentTrack = newPlaylist.indexOf(currentTrackItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The playback state is copied whenever the service has a playlist, whether or not
                // positions were carried over.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // startPosition is reset to 0 every time a list is handed to the service, as
            // everywhere else the service's playlist is set.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateShuffleIndicatorAndRepeat() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active tint. Every other mode resets the
     * shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon, dimmed
     * for OFF and active for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, updates the icon, and
     * stores the mode as PLAYLIST_MODE, which getShuffleMode reads first. The message is shown
     * only when it is non-empty, so menu picks stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            // the service's playlist is shuffled only if it doesn't hold the same tracks as ours
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.qualalio.nissasabyanmp3offline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before this method
                // returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sends the mode to the service and sets it on this playlist, updates the icon, and stores it
     * as REPEAT_MODE for getRepeatMode. Menu picks pass no message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.qualalio.nissasabyanmp3offline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * True when the service is bound and holds the same playlist as the screen, whether it is
     * playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The stored preference wins. Its default is SEQUENTIAL, so valueOf always yields a mode, and
     * the playlist and service fallbacks are reached only if prefs is null. A stored name that is
     * not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.qualalio.nissasabyanmp3offline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: the stored REPEAT_MODE first, defaulting to OFF, and then the
     * playlist and service only if prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.qualalio.nissasabyanmp3offline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, in the activity's own preferences.
     * The player state and current index are stored too when a playlist exists. refreshTrackList
     * reads listIndex back.
     */
    private void savePlaybackPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE means there is no
     * radio.
     */
    private boolean hasPhoneService() {
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False without the cache service or for an empty url. Otherwise it checks that the cache's
     * file for that url exists on disk.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Stores the type and track, then offers to open the system write-settings screen for this
     * package with request code 50, which onActivityResult handles. Declining or cancelling clears
     * the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingType = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.qualalio.nissasabyanmp3offline"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Sends the track, the playlist folder and the ringtone type to SetRingtoneService. Before
     * that it checks that external storage is mounted, the track exists and is not a live stream,
     * and that a ringtone is set only on a device with a phone. Each failed check shows a toast
     * instead.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isMounted) {
            AudioItem trackItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex))
                    trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second step of the sound chain. With storage access already granted, the sound is set at
     * once and the pending request is cleared. Otherwise WRITE_EXTERNAL_STORAGE is requested with
     * the sound type as request code, after an explanation dialog when Android says one is due.
     * The result arrives in onRequestPermissionsResult.
     */
    private void saveToDeviceWithPermission(int requestCode, int trackIndex) {
        pendingType = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio252333.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Any other request code sets nothing, but the pending request is still cleared.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The text is stored even when the title view is missing, so it can be saved and put back
     * later.
     */
    private void setTrackTitle(String titleOrStatus) {
        statusText = titleOrStatus;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(titleOrStatus);
    }

    /**
     * The time views are looked up on first use and then kept.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * Callers pass only the three RingtoneManager types. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String result = "";
        switch (ringtoneType) {
            case (RingtoneManager.TYPE_ALARM):
                result = getString(R.string.alarm_sound);
                break;
            case (RingtoneManager.TYPE_NOTIFICATION):
                result = getString(R.string.notification_sound);
                break;
            case (RingtoneManager.TYPE_RINGTONE):
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * The same click listener serves both OK and Cancel, so the listeners passed in switch on
     * which button was pressed.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        AlertDialog alert = alertBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    /**
     * Sets the on-screen current index. If the adapter has an item there and the service exists,
     * it hands the service this playlist and sends a play intent for that index from position 0.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the kept title view makes the next updateSeekBar write the now-playing
                // text. If the service is not bound yet, the same intent is also bound, and
                // onServiceConnected refreshes the seek bar.
                trackTitleView = null;
                if (!audioServiceBound) {
                    audioServiceStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Shows pause instead of play only when the argument is true and the service also holds this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isCurrentPlaylist) {
        boolean isPlaying = isCurrentPlaylist && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The seek bar is enabled only while the service holds this playlist. It then takes its range,
     * position and time texts from the service, runs the one-second progress loop while playing,
     * and lets user drags seek the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress set by code also calls this listener with fromUser false, so
                        // only drags by the user seek the service.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Each run updates the seek bar and time text, and reposts itself one second later only while
     * the service plays, so a pause or stop ends the loop on its own.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives stream info results. It clears the fetch state at once, then on the UI thread
     * closes the progress dialog and opens dialog 2. The station title comes first, with the song
     * title two line breaks below when there is one, followed by lines for status, listeners and
     * bitrate. Null or empty info shows only the title.
     */
    void showTrackInfo(AudioItem audioItem, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            final AudioItem item = audioItem;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status is shown as online, and zero as offline.
                        String status = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = status + lineBreak +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for null and for the uri stored in lastBadHtml, true for anything else.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * @param message default duration is short
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with short duration and then only has its text replaced.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void setContentView() {
        // Layout that the base class installs as this screen's content.
        setContentView(R.layout.audio_main);
    }

    /**
     * On connect, takes the service from the binder and refreshes the seek bar and blinker, then
     * reconciles playlists. An empty service gets this playlist. A service holding the same
     * playlist becomes the source, and the adapter switches to its object so both share one state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            updateSeekBar();
            // A service that is already paused when binding completes starts the blink here.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null)
                    timeBlinker.start();
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                        // copy the current track list to the media player
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);   // don't autoplay here
                    } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);   // don't autoplay here

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                    // Runs the pending autoplay on track 0 under refreshTrackList's condition
                    // and clears the flag, so refreshTrackList does not repeat it.
                    if (autoPlayPending) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                            playTrackAt(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops here; the service reference is kept until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * On connect, loads the cache map for this screen's file and starts a refresh so the rows show
     * what is cached.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.requestCache("Audio252333_cache.dat");
            runCacheRefreshTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSync = null;
        }
    };

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Background pass over the playlist that brings cache entries into line with the files on disk
     * and with playback. It drops complete flags for files that are gone or not kept, starts
     * queued downloads when auto-download is on, and marks the current track playing, streaming or
     * paused. It reports whether anything changed.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio252333 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {

            boolean itemChanged;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item, so no row of this list counts as current.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    itemChanged = false;
                    // The loop also ends early once the task has been cancelled.
                    for (int track = 0; track < trackCount && !isCancelled(); track++) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameTrackAs(currentItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // a completed download only stays complete while it is kept and its file exists
                                if (cacheItem.complete && !(keepDownloads && activity.isCachedFileAvailable(url))) {
                                    activity.cacheService.setComplete(url, false);
                                    itemChanged = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;

                                // Queued entries start downloading when auto-download is on, but
                                // only for cacheable tracks that are not live streams.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!isSamePlaylist || !isCurrentItem)) {
                                    // set any item playing or streaming that isn't the current one back to stopped
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }
                            // Example: the current track of this playlist, playing from a stream,
                            // becomes STREAMING; playing a local file makes it PLAYING; paused
                            // makes it PAUSED. A stopped current track is left as it is.
                            if (isSamePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        itemChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        itemChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the complete flags are checked.
                    int trackCount = activity.playlist.size();
                    itemChanged = false;
                    for (int track = 0; track < trackCount && !isCancelled(); track++) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url)
                                    && activity.cacheService.getCacheItem(url).complete
                                    && !(keepDownloads && activity.isCachedFileAvailable(url))) {
                                activity.cacheService.setComplete(url, false);
                                itemChanged = true;
                            }
                        }
                    }
                }
            } else {
                itemChanged = false;
            }
            return new Boolean(itemChanged);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean itemChanged = (Boolean) o;
            // The rows are redrawn only if the pass was not cancelled and something changed.
            if (!isCancelled() && itemChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the audio service's broadcasts to the title, seek bar, buttons and time text, but
     * only while the service holds this screen's playlist. Broadcasts about any other list are
     * ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.qualalio.nissasabyanmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.STATE");
                    intent.getIntExtra("com.qualalio.nissasabyanmp3offline.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (timeBlinker != null && currentTimeView != null) {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused keeps the seek bar where it is, shows play, and starts the time
                        // text blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (timeBlinker != null)
                                timeBlinker.start();
                            break;
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (timeBlinker != null && currentTimeView != null) {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stop clears the title unless it already shows the no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the service's now-playing text and the pause button, and
                        // resets the position to 0:00 before playback starts.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (timeBlinker != null && currentTimeView != null) {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                    }
                    // The rows are redrawn after every state change so the current track's row
                    // shows its new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.qualalio.nissasabyanmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.qualalio.nissasabyanmp3offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.qualalio.nissasabyanmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows the no-track string. While stopped, a new text clears
                    // the title instead, unless the title already shows the no-track text.
                    String text = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if (!"com.qualalio.nissasabyanmp3offline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.qualalio.nissasabyanmp3offline.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.LOADED".equals(action)) {
                // A loaded map may flag files that are gone since it was saved.
                runCacheRefreshTask();
            } else if ("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The rows show the cached flags, which change along with the status.
                if (recyclerView.getAdapter() != null)
                    recyclerView.getAdapter().notifyDataSetChanged();
            } else if (playlist != null
                    && intent.getBooleanExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY", false)) {
                // DOWNLOADED or ALREADY_IN_CACHE after "download and play": the track plays from the cache.
                int trackIndex = playlist.indexOfUri(intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI"));
                // A uri that is not in the current list is ignored.
                if (trackIndex != -1)
                    playTrackAt(trackIndex);
            }
        }
    }

    /**
     * Once both the list and the cache service are there, shows the cache in the rows and runs the
     * task that brings the cached flags and row states in step.
     */
    private void runCacheRefreshTask() {
        if (playlist != null && cacheService != null) {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(cacheService);
            // The previous pass is cancelled, so a stale pass stops at its next loop check and
            // skips its redraw.
            if (cacheRefreshTask != null)
                cacheRefreshTask.cancel(true);
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = this;
            cacheRefreshTask.execute();
        }
    }

    /**
     * Expands the refresh item's action view as progress. Before the menu exists it only sets
     * progressPendingStart, so that onCreateOptionsMenu starts the progress later.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPendingStart = false;
        } else {
            progressPendingStart = true;
        }
    }

    /**
     * Also clears the pending start, so a menu created later shows no progress.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPendingStart = false;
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

    /**
     * Takes the playlist the manager loaded or expanded from its static holder, applies the stored
     * modes, syncs it with the service and shows it; a load also saves it back. A NOT_LOADED reply
     * starts an expand, and an expanding error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.qualalio.nissasabyanmp3offline.Audio252333.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = true;
                // Judged against the old list before it is replaced. It is false when there is no
                // service, or when the service holds a different non-null list. A service with no
                // list counts as the same.
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio252333_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    updateShuffleIndicatorAndRepeat();
                    // Only the load path saves straight away; the expand request already asked the
                    // manager to save after expanding.
                    savePlaylist();

                    if (samePlaylist) {
                        // the user is playing the same list they were playing before
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();

                    // If the service is paused on this playlist, the time text starts blinking
                    // again.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null)
                            timeBlinker.start();
                    }
                }
            } else if ("com.qualalio.nissasabyanmp3offline.Audio252333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is expanded from resources.
                expandPlaylist();
            } else if ("com.qualalio.nissasabyanmp3offline.Audio252333.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio252333_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    updateShuffleIndicatorAndRepeat();

                    if (samePlaylist) {
                        // the user is playing the same list they were playing before
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when the manager's holder had no playlist.
                hideRefreshProgress();
            } else if (!"com.qualalio.nissasabyanmp3offline.Audio252333.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.qualalio.nissasabyanmp3offline.Audio252333.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the progress. Other error statuses leave it as it is.
                String statusEnum = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.STATUS");
                if (statusEnum != null) {
                    switch (PlaylistStatus.valueOf(statusEnum)) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
