/*
 * Shows a playlist of audio tracks with transport controls, driving two bound services:
 * AudioService plays, AudioCacheService keeps downloaded copies. onCreate builds the list from
 * resource arrays or asks Audio252323_PlaylistManager to load or expand it; the manager's
 * broadcast answer reaches PlaylistManagerReceiver, which installs the list in the activity, the
 * adapter and the service. onStart binds both services and registers four receivers, and onStop
 * undoes both; in between, service callbacks and broadcasts drive the seek bar, title and buttons.
 * Shuffle and repeat modes persist in shared preferences, and long-press menu items carry the
 * action as group id and the playlist position as item id.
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

public class Audio252323 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackLongPressListener {
    private static boolean firstRun = true;
    /**
     * Static, so one helper serves every instance of this screen; only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Last toolbar background colour reported to onToolbarSwatchReady, applied to the music
     * controls bar.
     */
    private int controlsBackgroundColor;
    /**
     * Last text given to setTitleText. It is kept even when the title view is missing, so it can
     * be saved in instance state and compared against the no_track placeholder by the service
     * receiver.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set in cacheConnection once bound and null until then; cache actions check it and, where the
     * code offers one, fall back to sending an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * At most one cache-state pass is kept: runCacheTask cancels the previous task before starting
     * a new one, and onStop cancels and drops it.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text, saved across recreation and reset to 0
     * whenever fresh info arrives.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo, saved and restored through the
     * instance-state bundle, and rendered by onPrepareDialog; a null or empty one hides its
     * section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null from the info menu choice until a
     * result or failure arrives, and is saved as GettingTrackInfo so a recreated screen knows a
     * fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running info loader, kept so the progress dialog's cancel handler and onDestroy can stop
     * it.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * Uri compared by isDifferentBadHtml: a live stream whose uri equals it skips the Shoutcast
     * query and gets empty info. It is volatile and is carried through the instance state under
     * the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list needs Audio252323_PlaylistManager to load or expand it. It gates
     * saving in onStop and reloading in onRestart, and survives recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Consumed by whichever of refreshAdapter and playerConnection first has both a playlist and a
     * service, because either of the two may arrive second.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null before the menu exists or when no refresh action is needed; the
     * spinner helpers work through it.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was requested while refreshItem was still null, so
     * onCreateOptionsMenu can start it once the item exists.
     */
    private boolean startWhenReady;
    /**
     * Whether the refresh menu item is kept; it is set whenever the list is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is shown; its OK and cancel handlers clear it, and it is
     * saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's list. When the service already holds the same list, playerConnection swaps
     * this for the service's instance, so both share one current index and player state.
     */
    private Playlist playlist;
    private CacheServiceBinding cacheServiceBinding;
    /**
     * The views below are looked up lazily by their setters; onStop nulls seekBar and
     * trackTitleView so the next start finds fresh ones.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource for the app label used in fallback share text; -1 means unset, and onCreate
     * replaces it with LabelHelper's default.
     */
    int appNameRes = -1;
    /**
     * A ringtone request waiting on a permission: the context-menu type (1, 2 or 3) and a playlist
     * position, with -1 meaning none. The pair survives the storage prompt and the write-settings
     * screen, and is reset once the request ends either way.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so quick successive messages replace each other's text
     * instead of queueing.
     */
    private Toast toast = null;
    /**
     * ARGB colours with alpha 0xDF over white, used until applyToolbarColors replaces them with
     * theme or swatch colours; toolbarNavColor marks active controls and inactiveColor marks idle
     * indicators.
     */
    private int toolbarNavColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is set on connection and serviceBinding from the bind request onward. Together
     * they keep onStart from binding twice and let onStop unbind even before the connection has
     * arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches; each one gates both its long-press menu entry and the handling of that
     * entry.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the title blink; each timer tick applies it and then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread; loader results go through it
     * before they touch any dialog.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Receives the playback service. After binding it refreshes the controls and resumes blinking
     * when paused, then reconciles the playlists: a service holding the same list wins over the
     * activity's copy, an empty service gets the activity's list, and a service holding a
     * different list keeps it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Casting the binder to ServiceBinder works only because the service runs in this
            // process; serviceRef yields the service instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // audioService must be set before this call, because refreshPlaybackUi reads it.
            refreshPlaybackUi();
            isDebugMode();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null && playingPlaylist.size() != 0) {
                    // Adopting the service's instance keeps one shared current index and player
                    // state, and the adapter is pointed at it so the rows follow the service.
                    if (playlist.isSamePlaylist(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(isVerboseMode());
                        isVerboseMode();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                } else {
                    // The service has no list yet, so it receives this activity's list, with
                    // startPosition reset to 0 as at every hand-over.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(isVerboseMode());
                }
                isVerboseMode();
                // autoPlayPending is set only on a fresh launch (see onCreate). As in
                // refreshAdapter, a track already playing, or this list paused, is not
                // interrupted. The flag is cleared either way, so rebinding after a rotation or
                // restart never starts playback again.
                if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service, asks it for the cache file named after this screen, and runs a
     * cache-state pass in case the playlist is already there; otherwise refreshAdapter starts that
     * pass later.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.requestCache("Audio252323_cache.dat");
            isVerboseMode();
            runCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService is kept, so a late caller still sees the last instance.
            cacheBound = false;
            cacheServiceBinding = null;
            isVerboseMode();
        }
    };
    /**
     * While playback is paused the title blinks: each tick shows or hides it according to blinkOn.
     * stopBlinking halts the timer and forces the title visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (trackTitleView != null) {
                if (blinkOn) {
                    trackTitleView.setVisibility(View.VISIBLE);
                } else {
                    trackTitleView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Advances the seek bar and the elapsed time once a second while the service plays. It
     * re-posts itself only while isPlaying holds, so the chain ends on its own at the first tick
     * after a pause or stop; refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position yet; the label then shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    isDebugMode();
                }
            }
        }
    };

    /**
     * Builds the share text for a track: the title, then whichever of artist, album and year exist
     * in brackets, comma separated, then the uri when the item is a shareable link. Example: title
     * Song, no artist, album Best, year 2001 gives Song (Best, 2001). Without a title the uri
     * alone is used, and with neither, or with a null item, an empty string; the result is always
     * wrapped in the listening_to format.
     */
    private String getListeningText(AudioItem audioItem) {
        String trackText;
        if (audioItem != null) {
            trackText = audioItem.title;
            if (trackText != null && trackText.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean hasArtistName = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbumName = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasArtistName || hasAlbumName || hasYear) {
                    String text = trackText + " (";
                    if (hasArtistName) {
                        text = text + trackArtist;
                        if (hasAlbumName) {
                            text = text + ", " + trackAlbum;
                        }
                        if (hasYear) {
                            text = text + ", " + trackYear;
                        }
                    } else if (hasAlbumName) {
                        text = text + trackAlbum;
                        if (hasYear) {
                            text = text + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        text = text + trackYear;
                    }
                    trackText = text + ")";
                }
                // This branch is reached only when there is a title, so an untitled item shows its
                // uri once, not twice.
                if (audioItem.isShareableLink()) {
                    if (trackText.length() > 0) {
                        trackText = trackText + " ";
                    }
                    trackText = trackText + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = audioItem.uri;
                } else {
                    trackText = "";
                }
            }
        } else {
            trackText = "";
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Starts setting a track as ringtone, notification or alarm sound. The request is first stored
     * in pendingType and pendingPosition. Without storage permission it shows a rationale or asks
     * the system directly, using the type as the request code so onRequestPermissionsResult can
     * finish the job. With permission it starts the job at once and clears the pending pair.
     */
    private void setTrackAsSound(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to the system prompt; anything else
                        // drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio252323.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Context menu groups 1, 2 and 3 map to ringtone types 1, 2 and 4
            switch (type) {
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks Audio252323_PlaylistManager to read the saved playlist file, passing maxAgeMs on as the
     * age limit. The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * a full expansion.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.Audio252323.PlaylistManager.action.LOAD",
                null, this, Audio252323_PlaylistManager.class);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME",
                "Audio252323_playlist.json");
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Fills the dialog fields from an item and optional Shoutcast data. With data, the title gets
     * the stream's song title after a blank line, and the Shoutcast section lists status, current
     * and unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * always blanked, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem trackDetail, ShoutcastInfo metadata) {
        // Compared by reference with ShoutcastInfo.empty(), so only that instance counts as no
        // data.
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = trackDetail.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = trackDetail.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = trackDetail.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackDetail.description;
    }

    /**
     * Completion entry point for the info loaders. It may be called off the main thread, so the
     * dialog work is posted to handler: the progress dialog is discarded, the fields are filled,
     * the scroll is reset and the info dialog is shown.
     */
    void onTrackInfoReady(final AudioItem trackDetail, final ShoutcastInfo metadata) {
        // Cleared first, so a progress-dialog cancel arriving now finds no loader to cancel.
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next info request
                    // builds a new one.
                    removeDialog(3);
                    setTrackInfo(trackDetail, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentBadHtml(trackDetail.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with toolbarNavColor when shuffling and with inactiveColor
     * otherwise; the SHUFFLE case keeps whatever drawable is set and only retints it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.toolbarNavColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, updates the
     * button, stores the mode under PLAYLIST_MODE, and shows the message as a toast if one is
     * given; menu callers pass null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notification) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled only when its order differs from the activity's, so a
            // list shared with the activity, already shuffled above, is not shuffled again when
            // hasSameOrder reports the same order.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getSharedPreferences("com.qualalio.nissasabyanmp3offline.AudioActivity",
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference to disk before returning, and readers such as
                // getShuffleMode see the new value at once.
                editor.commit();
            }
        }
        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    /**
     * Picks icon and tint for the repeat button: the repeat-one icon for ONE_TRACK and the repeat
     * icon otherwise; the active colour for ONE_TRACK and ALL_TRACKS, the inactive colour for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.toolbarNavColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.toolbarNavColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Works like setShuffleMode, for repeat: the service and the activity's list get the mode, the
     * button is updated and the mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notification) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences("com.qualalio.nissasabyanmp3offline.AudioActivity",
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back presses and outside taps, which fire neither button.
     */
    private void showPermissionDialog(String permissionRationale, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(permissionRationale).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows one of play and pause. Pause appears only when the service is playing and holds this
     * activity's list, so playback of another list leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrentPlaylist = isPlaying && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingCurrentPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isAutoRefreshEnabled() {
        return true;
    }

    /**
     * True only when the cache service is bound and a file exists at the path it gives for the
     * uri. The check touches the file system, which is why CacheStateTask calls it off the main
     * thread.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * False for a null uri and for the uri held in lastBadHtml; true otherwise.
     */
    private boolean isDifferentBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Stores the pending request and explains why the system setting is needed. OK opens the
     * write-settings screen for this package with request code 50, which onActivityResult uses to
     * resume; cancel or dismissal drops the request.
     */
    private void showWriteSettingsDialog(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.qualalio.nissasabyanmp3offline"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded list to the service without disturbing playback. If the service has
     * no list, or its list still matches the activity's current list, the new list is installed
     * directly. If the service holds a list that is not the same playlist as the new one, nothing
     * changes. Otherwise the current track is carried over before installing.
     */
    private void setServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Takes the service's index unless it is -1 or no longer points at the item
                    // the service is playing; then that item is looked up in the new list, first
                    // as an item and then by uri. Example: service index 3 names track A but B is
                    // playing, and B sits at 7 in the new list, so 7 becomes the new list's
                    // current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentlyPlaying = this.audioService.getCurrentItem();
                        if (currentlyPlaying != null) {
                            index = newPlaylist.indexOf(currentlyPlaying);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentlyPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that the new list's isValidIndex rejects leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new list before the hand-over.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static boolean isDebugMode() {
        return false;
    }

    /**
     * Sets the active and inactive colours and tints every control with them. -1 means derive the
     * active colour from the toolbar theme's foreground; -1 is also the int value of opaque white,
     * which therefore takes that path too. The inactive colour is the theme's secondary colour for
     * the active one, or equals it when the theme attribute is missing.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.toolbarNavColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            this.toolbarNavColor = toolbarColor;
        }
        this.inactiveColor = this.toolbarNavColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), this.toolbarNavColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarNavColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarNavColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.toolbarNavColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.toolbarNavColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.toolbarNavColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.toolbarNavColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start inactive here; updateModeIndicators later gives the active one
        // toolbarNavColor.
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.toolbarNavColor);
        }
    }

    /**
     * Checks everything that can block setting a sound before handing the job to
     * SetRingtoneService: mounted external storage, a playlist, a valid position with an item, not
     * a live stream, and for TYPE_RINGTONE a device with a phone radio. Each failure shows a long
     * toast instead. The service reports back through RINGTONE_SET or ERROR broadcasts.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Play the track at the given playlist position.
     */
    private void playTrack(int position) {
        // The activity list's current index moves even when playback cannot start below, so the
        // selection still follows the tap.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback needs both an adapter row at this position and a service instance. The whole
        // list goes to the service with autoplay off, and the play action carries the index; using
        // startService keeps the service running after this screen unbinds.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi set the title from the
            // service's now-playing text again.
            trackTitleView = null;
            if (!serviceBound) {
                // Binds with the same intent; playerConnection then refreshes the controls.
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private static boolean isVerboseMode() {
        return false;
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Localised name of a RingtoneManager type, for messages; only the three constants handled
     * here are valid, and any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * statusText is stored even when no title view exists yet.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Starts a full rebuild of the list from the resource arrays. A playlist built with the id,
     * the stored modes and the owner class is placed in the manager via setCurrentPlaylist, then
     * the EXPAND intent names the arrays and the save file and asks for a save after expanding.
     * The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.Audio252323.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio252323_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio252323/playlist_733131_245788_252323";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio252323_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio252323_track_files);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio252323_track_titles);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio252323_track_descriptions);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio252323_track_types);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME",
                "Audio252323_playlist.json");
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Puts the current list into the RecyclerView: the first call creates the adapter with this
     * activity as its listeners, and later calls swap the list. It then restores the scroll
     * position saved by saveListState, handles a pending autoplay and runs a cache-state pass.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio252323));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // listIndex lives in this activity's own preferences (getPreferences), apart from
                // the shared file that holds the modes, and reads as 0 when never saved.
                int lastPosition = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(lastPosition);
                }
            }
            // Same autoplay rule as in playerConnection; whichever of the two runs with both the
            // list and the service clears the flag.
            if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
                boolean hasSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !hasSamePlaylist)) {
                    playTrack(0);
                }
                this.autoPlayPending = false;
            }
            runCacheTask();
        }
    }

    /**
     * Once both the list and the cache service are there, shows the cache in the rows and runs the
     * task that brings the cached flags and row states in step.
     */
    private void runCacheTask() {
        // Needs both the list and the cache service, so it is called from both sides,
        // refreshAdapter and cacheConnection, and does its work when the second one arrives; the
        // LOADED broadcast calls it again.
        if (this.playlist != null && this.cacheService != null) {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(this.cacheService);
            }
            if (this.cacheStateTask != null) {
                // cancel(true) may interrupt the old pass; its loop also stops on isCancelled
                // between items, and its onPostExecute does nothing once it is cancelled.
                this.cacheStateTask.cancel(true);
            }
            // A fresh task is made each time, since an AsyncTask instance executes only once; the
            // activity reference must be set before execute because doInBackground reads it.
            this.cacheStateTask = new CacheStateTask();
            this.cacheStateTask.activity = this;
            this.cacheStateTask.execute();
        }
    }

    /**
     * Reads the repeat mode stored under REPEAT_MODE, defaulting to OFF. The playlist, service and
     * OFF fallbacks apply only if getSharedPreferences returns null. valueOf throws
     * IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.qualalio.nissasabyanmp3offline.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same scheme for shuffle, stored under PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.qualalio.nissasabyanmp3offline.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", defaultValue));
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
     * Stores the first fully visible row for refreshAdapter to scroll back to, using 0 when the
     * layout manager returns -1 for none, along with the list's player state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Means the service holds this activity's list, not that sound is playing; many controls and
     * broadcasts act only when this holds.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From API 23, changing system sounds needs the WRITE_SETTINGS grant from the settings screen;
     * earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The timer may stop in its hidden phase, so the title is forced visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (trackTitleView != null) {
                trackTitleView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Treats a missing TelephonyManager as having a radio; only a phone type of NONE counts as no
     * cellular, which hides and blocks the ringtone option.
     */
    private boolean hasCellular() {
        TelephonyManager teleman = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return teleman == null || teleman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a spinner, or remembers the request in
     * startWhenReady when the menu is not built yet.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startWhenReady = false;
        } else {
            this.startWhenReady = true;
        }
    }

    /**
     * Also drops any remembered request, so a menu built later does not show a stale spinner.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startWhenReady = false;
    }

    /**
     * Zeroes the seek bar and the elapsed time after a stop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Rebuilds the playback controls from the service. The seek bar is enabled only while the
     * service holds this list; its maximum is then the track duration, progress and times come
     * from the service (0:00 for -1), the one-second updater starts when playing, a seek listener
     * is installed and the play and pause buttons are set. Otherwise the bar is disabled and the
     * buttons are left as they were.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // Runs only when no title view is cached, which happens after playTrack or
                    // onStop; otherwise the broadcast-driven title is kept.
                    if (this.trackTitleView == null) {
                        setTitleText(this.audioService.getNowPlayingText());
                    }
                    int currentPosition = this.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Installed on every refresh, replacing the previous one. Only user drags seek,
                // and only while the service still holds this list; the time label follows the
                // drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio252323.this.audioService != null) {
                            if (Audio252323.this.isPlayingPlaylist()) {
                                Audio252323.this.audioService.seekTo(progress);
                            }
                            Audio252323.this.setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Writes the current list to the playlist file: the list goes to the manager via
     * setCurrentPlaylist, and the SAVE intent names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.Audio252323.PlaylistManager.action.SAVE",
                null, this, Audio252323_PlaylistManager.class);
        intent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME",
                "Audio252323_playlist.json");
        Audio252323_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Reads both modes back from preferences, so the buttons show what is stored rather than what
     * either list holds.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Row tap from the adapter; negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id is its action and its item id
     * is the row position, which onContextItemSelected decodes: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 14 or 15 play, 16 pause, 17 stop, 18 restart, 11 download
     * and play, 12 download, 13 cancel download, 19 delete from cache. An invalid position leaves
     * the menu empty.
     */
    @Override
    public final void onTrackLongPress(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in startSetRingtone.
            if (ringtoneEnabled && hasCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null) {
                boolean cached = cacheService != null && cacheService.isCached(audioItem.uri);
                boolean downloading = cacheService != null
                        && cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
                // Play (15 when it plays from the cache), pause, stop and restart act on the
                // current track.
                if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
                    menu.add(cached ? 15 : 14, position, 0, R.string.audio_context_menu_play);
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
                // Download entries appear only for cacheable tracks that are neither cached nor
                // downloading; while a download runs only cancel is offered, and once cached only
                // delete.
                if (audioItem.isCacheable() && !cached && !downloading) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (cached) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio252323_activity_title);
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
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen (request 50): if the grant is now present, the stored
     * request continues, possibly into the storage permission prompt; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setTrackAsSound(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's list to the service and plays its current index, or 0
            // without a list; player type 0 is sent as in onStart.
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
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, previous and next go to the service. Otherwise
                // only the activity's selection moves and the rows redraw; nothing starts playing.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step showing a toast
                // with the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position (see onTrackLongPress). -1 is reserved for items
        // that are not per-track, which go straight to super.
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            // Each feature flag is checked again here. With the system-settings grant the request
            // goes to setTrackAsSound, which may still ask for storage permission; without it the
            // explanatory dialog runs first and onActivityResult resumes the request.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(1, itemId);
                            break;
                        }
                        showWriteSettingsDialog(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(2, itemId);
                            break;
                        }
                        showWriteSettingsDialog(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(3, itemId);
                            break;
                        }
                        showWriteSettingsDialog(3, itemId);
                    }
                    break;
                case 4:
                    // Share sends the track's listening text as plain text to any activity that
                    // handles ACTION_SEND, falling back to the app label when the text is empty.
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String listeningText = getListeningText(audioItem);
                                String shareText = listeningText.length() == 0
                                        ? getString(R.string.listening_to, LabelHelper.getLabel(this, appNameRes))
                                        : listeningText;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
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
                // Info stores the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the loader whose result fills the info dialog.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and play: the bound cache service downloads directly; without it, an
                // intent starts AudioCacheService. The autoplay flag comes back on the DOWNLOADED
                // or ALREADY_IN_CACHE broadcast, where AudioCacheServiceReceiver plays the track.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Plain download, handled the same way but with autoplay off.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancel needs the bound cache service; without it the choice does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 play the same way; 15 only marks a track that is cached.
                case 14:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service holds.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Restart: for the current track the service seeks to 0; for any track the cache's
                // stored progress for its uri is reset to 0 when the cache service is bound. Rows
                // redraw only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete from cache, either directly or through a DELETE intent to
                // AudioCacheService when the service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                // Other groups belong to the base class, and its result is returned as is.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the screen: inflates the control bar, wires the buttons, prepares the list, restores
     * saved state and starts obtaining the playlist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio252323_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view is given no new id and keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            // A stub that yields no view is hidden.
            if (stub.inflate() == null) {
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relaying out itself when only row content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = LabelHelper.getDefaultLabelId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            boolean wasShowingTrackInfo = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // Info counts as being restored if a fetch was under way or the dialog was showing;
            // either keeps the playlist load below from using the one-day age limit.
            restoringTrackInfo = trackInfoItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        autoPlayPending = bundle == null;
        // When the manager is idle, an expandable list is loaded from the saved file with a
        // one-day limit, or with 0 while track info is being restored; otherwise the list is built
        // at once from the resource arrays.
        if (!Audio252323_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio252323_track_types,
                    R.array.Audio252323_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Not expandable: the list is built in place with the modes from preferences and
                // shown straight away, without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio252323/playlist_733131_245788_252323";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio252323_track_files,
                        R.array.Audio252323_track_titles,
                        R.array.Audio252323_track_descriptions,
                        R.array.Audio252323_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // The manager is already busy, so no new request is sent; its result arrives through
            // PlaylistManagerReceiver once onStart registers it. A fresh launch still needs the
            // expandable flag, which saved state would otherwise supply.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio252323_track_types,
                        R.array.Audio252323_track_files);
            }
            if (Audio252323_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 asks for colours derived from the toolbar theme until onToolbarSwatchReady supplies
        // swatch colours.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress shown while
     * info loads. Each is created once per id and reused until removeDialog, and onPrepareDialog
     * fills it before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and discards the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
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

    /**
     * When enabled, share is always an action button; otherwise it is removed. The refresh item is
     * kept only when needRefreshAction is set, and a spinner requested earlier is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops the blink timer, cancels any info loader and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopBlinking();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This choice only tells the user that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position first, so the rebuilt list can return to it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat choices need a list; without one they fall through to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text prefers the service's now-playing text, unless it is the no_track
            // placeholder, plus the current item's uri when it is a shareable link; this may
            // describe a track from another list. Without a service track it uses the activity
            // list's current item, and with no text at all the app label.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, LabelHelper.getLabel(this, appNameRes))
                        : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog before it shows. For the info dialog, each section's heading, rule
     * and text show only when its field is non-empty. For the progress dialog, it starts the
     * loader that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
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
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem pendingItem = this.trackInfoItem;
            if (pendingItem != null) {
                // Live streams are queried for Shoutcast data unless their uri equals lastBadHtml,
                // in which case empty info is delivered at once.
                if (pendingItem.type.isLiveStream()) {
                    if (isDifferentBadHtml(pendingItem.uri)) {
                        this.trackInfoItem = pendingItem;
                        Audio252323_ShoutcastInfoCallback shoutcastCallback = new Audio252323_ShoutcastInfoCallback(this, pendingItem);
                        ShoutcastInfoLoader shoutcastTask = new ShoutcastInfoLoader(shoutcastCallback);
                        trackInfoLoader = shoutcastTask;
                        shoutcastTask.execute(new String[]{pendingItem.uri});
                    } else {
                        onTrackInfoReady(pendingItem, ShoutcastInfo.empty());
                    }
                } else {
                    this.trackInfoItem = pendingItem;
                    Audio252323_TrackInfoCallback trackInfoCallback = new Audio252323_TrackInfoCallback(this, pendingItem);
                    // Packaged assets are opened from the app's assets, with the path prefixed by
                    // the playlist folder when one is set: folder audio and uri a.mp3 give
                    // audio/a.mp3. An IOException clears the loader and posts empty info instead.
                    if (pendingItem.isAsset()) {
                        AssetInfoLoader assetTask = new AssetInfoLoader(trackInfoCallback);
                        trackInfoLoader = assetTask;
                        try {
                            String uri = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio252323_EmptyTrackInfoRunnable(this, pendingItem));
                            }
                        }
                    } else {
                        // Any other item is read from its uri by FileMetadataTask.
                        FileMetadataTask remoteTask = new FileMetadataTask(trackInfoCallback);
                        trackInfoLoader = remoteTask;
                        remoteTask.execute(new String[]{pendingItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio252323_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries for the stored shuffle and repeat modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the type from setTrackAsSound, and a grant uses the stored position;
     * denials do nothing. The pending pair is cleared for every code, including codes passed on to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // A denied or dismissed prompt can return an empty grantResults, hence the length
                // check before index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Coming back from stopped, for an expandable list: AdHelper resumes, and the manager's last
     * status decides the next step. After an expansion it expands again, and after a save it
     * reloads the file with the one-day limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio252323_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Flags that the instance is being retained across a configuration change; the next onPause
     * resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back, with matching keys, including LastBad7Html. The scroll
     * offset is taken from the live dialog only while it shows; otherwise no offset is saved and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the services and registers the receivers each time the screen becomes visible; onStop
     * reverses all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both binds sit behind the playback flags, so the cache service is bound only together
        // with the player.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Receivers are created only if onStop cleared them, so none is registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualalio.nissasabyanmp3offline.broadcast.STATE_CHANGED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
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
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualalio.nissasabyanmp3offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.qualalio.nissasabyanmp3offline.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualalio.nissasabyanmp3offline.Audio252323.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.Audio252323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.Audio252323.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.Audio252323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.Audio252323.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // audioService may still point to the instance from the last bind, since onStop does not
        // clear it, so the controls can refresh before the new connection arrives.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, stops the cache
     * pass, unbinds both services, unregisters the receivers and drops the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio252323_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // Unbinding also covers a bind that is still in progress.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Colours the control bar unless the swatch gives -1, then retints the controls from the
     * foreground colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    /**
     * Overridden with an empty body, so the base class's handling does not run.
     */
    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.qualalio.nissasabyanmp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.qualalio.nissasabyanmp3offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers to load, expand and save requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean shouldSetPlaylist = true;
            String action = intent.getAction();
            if ("com.qualalio.nissasabyanmp3offline.Audio252323.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the list is replaced: false when there is no service, or when the
                // service holds a list other than the activity's current one. It also guarantees
                // that audioService is non-null where the flag is acted on.
                if (Audio252323.this.audioService == null
                        || Audio252323.this.audioService.getPlaylist() != null
                        && !Audio252323.this.audioService.getPlaylist().isSamePlaylist(Audio252323.this.playlist)) {
                    shouldSetPlaylist = false;
                }
                // Modes come from preferences, so a loaded file cannot override the user's
                // choices.
                Playlist.RepeatMode repeatMode = Audio252323.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio252323.this.getShuffleMode();
                Playlist loadedPlaylist = Audio252323_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio252323.this.playlist = loadedPlaylist;
                    Audio252323.this.playlist.repeatMode = repeatMode;
                    Audio252323.this.playlist.shuffleMode = shuffleMode;
                    // setServicePlaylist already carries over the current track where it can; the
                    // flagged hand-over below installs the list again with startPosition 0.
                    Audio252323.this.setServicePlaylist(Audio252323.this.playlist);
                    Audio252323.this.refreshAdapter();
                    Audio252323.this.updateModeIndicators();
                    // The loaded list, now carrying the current modes, is written back to the
                    // file.
                    Audio252323.this.savePlaylist();
                    if (shouldSetPlaylist) {
                        Audio252323.this.audioService.setPlaylist(Audio252323.this.playlist);
                        Audio252323.this.audioService.startPosition = 0;
                    }
                    isAutoRefreshEnabled();
                    Audio252323.this.refreshPlaybackUi();
                    isDebugMode();
                    // A paused track of this list resumes blinking.
                    if (Audio252323.this.audioService != null && Audio252323.this.isPlayingPlaylist()
                            && Audio252323.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio252323.this.startBlinking();
                    }
                    isVerboseMode();
                }
            } else if ("com.qualalio.nissasabyanmp3offline.Audio252323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the list is expanded from resources instead.
                Audio252323.this.expandPlaylist();
            } else if ("com.qualalio.nissasabyanmp3offline.Audio252323.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, but without saving, since the expansion request already
                // asked for a save; the spinner is hidden afterwards.
                if (Audio252323.this.audioService == null
                        || Audio252323.this.audioService.getPlaylist() != null
                        && !Audio252323.this.audioService.getPlaylist().isSamePlaylist(Audio252323.this.playlist)) {
                    shouldSetPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio252323.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio252323.this.getShuffleMode();
                Playlist loadedPlaylist = Audio252323_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio252323.this.playlist = loadedPlaylist;
                    Audio252323.this.playlist.repeatMode = repeatMode;
                    Audio252323.this.playlist.shuffleMode = shuffleMode;
                    Audio252323.this.setServicePlaylist(Audio252323.this.playlist);
                    Audio252323.this.refreshAdapter();
                    Audio252323.this.updateModeIndicators();
                    if (shouldSetPlaylist) {
                        Audio252323.this.audioService.setPlaylist(Audio252323.this.playlist);
                        Audio252323.this.audioService.startPosition = 0;
                    }
                    isVerboseMode();
                }
                Audio252323.this.hideRefreshProgress();
            } else if (!"com.qualalio.nissasabyanmp3offline.Audio252323.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.qualalio.nissasabyanmp3offline.Audio252323.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra names a PlaylistStatus, and only ERROR_EXPANDING needs action,
                // ending the spinner; valueOf throws for an unknown name.
                String statusMessage = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio252323.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Cache service events: map loaded, status changes, and finished or already-cached downloads.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isVerboseMode();
            String action = intent.getAction();
            if ("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.LOADED".equals(action)) {
                // A loaded map may flag files that are gone since it was saved.
                Audio252323.this.runCacheTask();
            } else if ("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The rows show the cached flags, which change along with the status.
                if (Audio252323.this.recyclerView.getAdapter() != null) {
                    Audio252323.this.recyclerView.getAdapter().notifyDataSetChanged();
                }
            } else if (Audio252323.this.playlist != null
                    && intent.getBooleanExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY", false)) {
                // DOWNLOADED or ALREADY_IN_CACHE after "download and play": the track plays from the
                // cache.
                int index = Audio252323.this.playlist.indexOfUri(
                        intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI"));
                // The index is -1 when the downloaded uri is not in this list, and nothing plays
                // then.
                if (index != -1) {
                    Audio252323.this.playTrack(index);
                }
            }
        }
    }

    /**
     * Playback service events, ignored unless the service holds this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio252323.this.isPlayingPlaylist()) {
                if ("com.qualalio.nissasabyanmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.STATE");
                    intent.getIntExtra("com.qualalio.nissasabyanmp3offline.extra.PLAYER_TYPE", 0);
                    // Preparing shows the new title and the pause button; Stopped resets the times
                    // and clears the title unless it shows the placeholder; Playing refreshes the
                    // controls, which restarts the progress updater; Paused shows play and starts
                    // blinking.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (Audio252323.this.audioService != null) {
                                Audio252323.this.setTitleText(Audio252323.this.audioService.getNowPlayingText());
                            }
                            Audio252323.this.updatePlayPauseButtons(true);
                            Audio252323.this.stopBlinking();
                            if (Audio252323.this.seekBar != null) {
                                Audio252323.this.seekBar.setProgress(0);
                            }
                            Audio252323.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Audio252323.this.resetSeekBar();
                            Audio252323.this.updatePlayPauseButtons(false);
                            Audio252323.this.stopBlinking();
                            if (Audio252323.this.statusText != null
                                    && !Audio252323.this.statusText.equals(Audio252323.this.getString(R.string.no_track))) {
                                Audio252323.this.setTitleText("");
                            }
                            break;
                        case Playing:
                            isAutoRefreshEnabled();
                            Audio252323.this.refreshPlaybackUi();
                            Audio252323.this.updatePlayPauseButtons(true);
                            Audio252323.this.stopBlinking();
                            break;
                        case Paused:
                            Audio252323.this.updatePlayPauseButtons(false);
                            Audio252323.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows redraw on every state change, so their states follow the player.
                    RecyclerView.Adapter adapter = Audio252323.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.qualalio.nissasabyanmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio252323.this.seekBar != null) {
                        // Position pushes move the bar and the label; they are dropped when no
                        // seek bar is cached.
                        int position = intent.getIntExtra("com.qualalio.nissasabyanmp3offline.extra.SEEK_POSITION", 0);
                        Audio252323.this.seekBar.setProgress(position);
                        Audio252323.this.setCurrentTime(formatTime(position));
                    } else {
                        isDebugMode();
                    }
                } else if ("com.qualalio.nissasabyanmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingEnabled();
                    String nowPlayingText = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder; while stopped, a title other
                    // than the placeholder is blanked instead of updated.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio252323.this.audioService != null
                                && Audio252323.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && Audio252323.this.statusText != null
                                && !Audio252323.this.statusText.equals(Audio252323.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio252323.this.getString(R.string.no_track);
                    }
                    Audio252323.this.setTitleText(nowPlayingText);
                } else if (!"com.qualalio.nissasabyanmp3offline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.qualalio.nissasabyanmp3offline.broadcast.ERROR".equals(action)) {
                    // Errors replace the title with the service's message.
                    String errorMessage = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio252323.this.setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache flags in step with the disk and the player on a worker thread. For each
     * playlist item it clears the complete flag when caching is off or the file is gone. With the
     * service present it also starts auto-downloads, moves stale PLAYING or STREAMING entries to
     * STOPPED, and marks the current track STREAMING, PLAYING or PAUSED. The Boolean result says
     * whether any flag changed.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * Set by runCacheTask before execute; the worker thread reads the activity's fields
         * through it.
         */
        Audio252323 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changesMade;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is compared instead,
                    // and isPlayingPlaylist keeps the state updates below switched off.
                    AudioItem lastPlayedItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int plSize = activity.playlist.size();
                    changesMade = false;
                    for (int i = 0; i < plSize && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String itemUri = playlistItem.uri;
                            boolean isLastPlayedItem = playlistItem.isSameTrackAs(lastPlayedItem);
                            if (activity.cacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                                // The complete flag survives only if caching is enabled and the
                                // file is present, so with caching off every complete flag met is
                                // cleared.
                                if (cacheItem.complete && !(cacheEnabled && activity.isCachedFileAvailable(itemUri))) {
                                    activity.cacheService.setComplete(itemUri, false);
                                    changesMade = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Auto-download starts queued cacheable items that are not live
                                // streams, but this does not count as a change.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.download(playlistItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isLastPlayedItem)) {
                                    // A PLAYING or STREAMING entry for any track other than the
                                    // service's current track of this list is stale and becomes
                                    // STOPPED.
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }
                            // The current track's entry is set on every pass while playing or
                            // paused, so such a pass always reports a change and redraws the rows.
                            if (isPlayingPlaylist && isLastPlayedItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        changesMade = true;
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        changesMade = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the complete flags are checked.
                    int plSize = activity.playlist.size();
                    changesMade = false;
                    for (int i = 0; i < plSize && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String itemUri = playlistItem.uri;
                            if (activity.cacheService.containsItem(itemUri)
                                    && activity.cacheService.getCacheItem(itemUri).complete
                                    && !(cacheEnabled && activity.isCachedFileAvailable(itemUri))) {
                                activity.cacheService.setComplete(itemUri, false);
                                changesMade = true;
                            }
                        }
                    }
                }
            } else {
                changesMade = false;
            }
            return new Boolean(changesMade);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; rows redraw only for a pass that was not cancelled and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changesMade = (Boolean) result;
            if (!isCancelled() && changesMade && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
