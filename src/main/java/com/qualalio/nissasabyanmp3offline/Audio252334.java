/*
 * Runs one audio playlist screen: it gets a track list, binds to a playback service and a cache
 * service, and mirrors their state in a list, a seek bar and play/pause controls. Loading,
 * expanding and saving the list go as intents to a playlist manager service. Its broadcasts come
 * back to PlaylistManagerReceiver, which swaps in the new list and passes it to the playback
 * service through syncServicePlaylist. Playback commands go out as startService intents, and
 * playback state comes back as broadcasts to AudioServiceReceiver. Services are bound and
 * receivers registered in onStart, and all are released in onStop. The playlist, audioService and
 * audioCacheService fields are shared by almost every method, and each may be null until its load
 * or connection finishes.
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
import android.support.v4.content.ContextCompat;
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
 * The activity is its own click listener for the control buttons and its own row listener for taps
 * and long presses from PlaylistAdapter, so all control input arrives in this class's callbacks.
 */
public class Audio252334 extends AndromoActivity implements View.OnClickListener,
                                        PlaylistAdapter.OnTrackSelectedListener,
                                        PlaylistAdapter.OnTrackLongPressListener {
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and shown again in onCreate, and the Stopped handling compares it with
     * the no-track string.
     */
    private String statusText;
    /**
     * Set from the binder in playerServiceConnection and cleared only in onDestroy, so it is null
     * until the first connection and every use must check it.
     */
    private AudioService audioService;
    /**
     * Each of the four receivers is created and registered in onStart only while its field is
     * null, and unregistered and nulled in onStop, so each is registered at most once per start.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * serviceBound turns true when the connection arrives. serviceBindRequested is set before
     * bindService, so onStart does not bind again while a connection is still pending. onStop
     * unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True only on a fresh create (no saved state). Whichever of refreshPlaylistView or the
     * service connection first sees both a playlist and a service may start track 0, then clears
     * it so this happens once.
     */
    private boolean needsInitialTrack;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the rows. It is replaced as a whole by loads and expansions, and by the
     * service's copy when the service already holds the same playlist.
     */
    private Playlist playlist;

    /**
     * Scroll offset and texts for the track-info dialog. showTrackInfo fills them, onPrepareDialog
     * copies them into the views, and onSaveInstanceState saves them so the dialog can be rebuilt
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    View trackInfoView;
    /**
     * Loader filling the track-info dialog. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable, so after recreation
     * onPrepareDialog can start the fetch again for the same item.
     */
    AudioItem gettingTrackInfo;
    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel. It is saved with the
     * instance state, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Read only by isNewHtml. A live stream whose URI equals it skips the Shoutcast fetch and
     * shows empty info. It is carried across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * View lookups are cached lazily. onStop nulls trackTitleView and seekBar so the next use
     * finds them again, and playTrackAt nulls trackTitleView so updateSeekBar rewrites the title.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Computed from the track-type and file arrays. When true, the list goes through the playlist
     * manager (load, expand, save). When false, onCreate builds it straight from the resource
     * arrays.
     */
    private boolean playlistExpandable;

    /**
     * At most one task is kept. runCacheStatusTask cancels the previous one before starting a new
     * one, and onStop cancels it and clears the field.
     */
    private CacheStatusTask cacheStatusTask;
    private AudioCacheService audioCacheService;
    private CacheServiceBinding pendingCacheRequest;
    private boolean cacheServiceBound;
    /**
     * Toolbar swatch colour, stored only when the swatch supplies one that is not -1, and used as
     * the background of the music control bar.
     */
    private int color;

    /**
     * Set true when a non-configuration instance is retained and set false again in every onPause.
     */
    private boolean retainingInstance;

    /**
     * The refresh item shows an expanded action view while the list is being expanded. When the
     * menu does not exist yet, progressStartPending remembers to expand it once
     * onCreateOptionsMenu runs. needRefreshAction decides whether the item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressStartPending;
    private boolean needRefreshAction;

    /**
     * Static, so one helper serves every instance of this screen when it checks whether a parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();

    /**
     * -1 means no share label has been chosen yet. onCreate replaces it with the default label id,
     * whose label becomes the share text when nothing better is known.
     */
    int shareSourceId = -1;
    private static boolean sFirstRun = true;

    /**
     * Both are -1 when nothing is pending. They carry the request code and the playlist row index
     * through the confirm dialogs, the system settings screen and the permission callbacks, and
     * every path that ends a request resets them.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Codes 1 to 3 serve both as runtime-permission request codes and as selectors for the system
     * sound type. Code 50 marks the return from the write-settings screen in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;

    /**
     * One Toast is created on first use and then reused, so each new message updates the same
     * toast through setText.
     */
    private Toast toast = null;
    /**
     * Both start as the same translucent white and are replaced by applyToolbarTheme. Active tints
     * mark enabled modes and the main controls, inactive tints mark modes that are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // Constants for context menu grouping
    private static final int SET_RINGTONE_GROUP_ID = 1;
    /**
     * Each context-menu entry uses one of these as its group id and the playlist row index as its
     * item id, so onContextItemSelected gets the action from the group and the row from the id.
     */
    private static final int SET_NOTIFICATION_GROUP_ID = 2;
    private static final int SET_ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    /**
     * Groups 11 to 19 cover downloading, cancelling, deleting from the cache, and play, pause,
     * stop and restart of the current track.
     */
    private static final int CACHE_AND_PLAY_GROUP_ID = 11;
    private static final int CACHE_BUT_DONT_PLAY_GROUP_ID = 12;
    private static final int CANCEL_CACHING_GROUP_ID = 13;
    private static final int PLAY_FROM_STREAM_GROUP_ID = 14;
    private static final int PLAY_FROM_CACHE_GROUP_ID = 15;
    private static final int PAUSE_TRACK_GROUP_ID = 16;
    private static final int STOP_TRACK_GROUP_ID = 17;
    private static final int RESUME_TRACK_GROUP_ID = 18;
    private static final int DELETE_FROM_CACHE_GROUP_ID = 19;

    /**
     * Each flag starts true and is only read here. They gate both the long-press entries and the
     * matching actions, and shareActionEnabled decides whether the toolbar share item is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every tick of timeBlinker, so the current-time label alternates between shown and
     * hidden while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread. Loader callbacks post dialog work through it
     * so that work runs on the UI thread.
     */
    private final Handler handler = new Handler();

    // Analytics
    private static String getAnalyticsEventName() {
        // Lowercasing "Audio" and adding the suffix gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The save intent carries only the file name. The list itself goes through the manager's
     * static current-playlist slot, which must be filled before the service is started. The
     * receiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.qualalio.nissasabyanmp3offline.Audio252334.PlaylistManager.action.SAVE",
                null,
                Audio252334.this,
                Audio252334_PlaylistManager.class);

        playlistIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME",
                                "Audio252334_playlist.json");

        Audio252334_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Rebuilds the list from the four parallel resource arrays (files, titles, descriptions, track
     * types) through the manager service and asks it to save the result. A bare expander-built
     * playlist with this screen's id, modes and owner is placed in the current-playlist slot
     * first. The refresh spinner is started here and hidden by the PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        // Built on the application context, unlike the load and save intents, which use the
        // activity.
        Intent playlistIntent = new Intent("com.qualalio.nissasabyanmp3offline.Audio252334.PlaylistManager.action.EXPAND",
                                            null,
                                            getApplicationContext(),
                                            Audio252334_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio252334/playlist_733131_245788_252334";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle and repeat come from the saved preferences, so the expanded list starts in the
        // modes the user last chose.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = Audio252334.this.getClass().getName();
        // Must be set before startService, because only the resource ids and flags travel in the
        // intent.
        Audio252334_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILES_RES_ID",
                                R.array.Audio252334_track_files);

        playlistIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TITLES_RES_ID",
                                R.array.Audio252334_track_titles);

        playlistIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                R.array.Audio252334_track_descriptions);

        playlistIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                R.array.Audio252334_track_types);

        playlistIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME",
                                "Audio252334_playlist.json");

        playlistIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                true);
        startService(playlistIntent);
        showRefreshAction();
    }

    /**
     * maxAgeMillis is passed through to the manager unchanged. onCreate passes one day, or 0 while
     * a track-info dialog is being shown or restored, and onRestart passes one day. When the
     * manager reports PLAYLIST_NOT_LOADED, the receiver falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.qualalio.nissasabyanmp3offline.Audio252334.PlaylistManager.action.LOAD",
                null,
                Audio252334.this,
                Audio252334_PlaylistManager.class);
        playlistIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME",
                "Audio252334_playlist.json");
        playlistIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistIntent);
    }
    
    /**
     * Called when a track-info fetch ends, possibly off the UI thread, so all dialog work is
     * posted to the handler. The fetch fields are cleared at once so a recreation does not start
     * the same fetch again. With a Shoutcast song title "Live Set", the dialog title becomes the
     * item title, a line separator, a blank line and then "Live Set".
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        gettingTrackInfo = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    // Uses an identity comparison with the shared empty instance, so only that
                    // exact object takes the no-Shoutcast branch. An empty song title still fills
                    // the stream statistics.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + lineSeparator
                                    + lineSeparator
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 is shown as offline; any other value is shown as
                        // online.
                        trackInfoShoutcast = (info.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // With no stream info, only the item title is shown and the Shoutcast
                        // section is left empty, so onPrepareDialog hides it.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked because this path never fills them, and
                    // stale values from an earlier dialog would otherwise show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog always opens scrolled to the top. A restored one gets its
                    // scroll offset from the saved state instead.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog once and then calls onPrepareDialog on every
                    // show, which copies these fields into the views. That is why the fields are
                    // set first.
                    showDialog(DLG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds share text from the item's own fields and wraps it in the listening-to string. Title
     * "Song", artist "Band" and album "Live" give "Song (Band, Live)". Album and year without an
     * artist give "Live, year" inside the brackets. A shareable link adds a space and the URI.
     * With no title, the URI alone is used, and a null item wraps an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                nowPlayingText = trackTitle;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                if (trackArtist != null && trackArtist.length() > 0) {
                    hasArtist = true;
                }

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    hasAlbum = true;
                }

                if (trackYear != null && trackYear.length() > 0) {
                    hasYear = true;
                }

                // Brackets are added only when at least one of artist, album or year is present.
                // Commas go only between present parts, so there is never a leading or doubled
                // comma.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";

                    if (hasArtist) {
                        nowPlayingText += trackArtist;

                        if (hasAlbum) {
                            nowPlayingText += ", " + trackAlbum;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += trackAlbum;

                        if (hasYear) {
                            nowPlayingText += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        nowPlayingText += trackYear;
                    }

                    nowPlayingText += ")";
                }

                // The link is added only on the titled path. On the untitled path the URI is
                // already the whole text.
                if (item.isShareableLink()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            } else {
                String trackUri = item.uri;

                if (trackUri != null && trackUri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stores the pending request first, because the confirm dialog and the permission callback
     * read it later. If storage access is already granted, the system sound is set at once and the
     * pending fields are reset. Otherwise the request is made, with or without a rationale dialog
     * first, and onRequestPermissionsResult carries on.
     */
    private void requestStoragePermission(final int requestType, int index) {
        pendingPermissionRequest = requestType;
        pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale is offered only when the platform says so, typically after the user has
            // already declined once. OK then starts the real request and any other outcome drops
            // it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show explanation
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code is reused as the permission
                                        // request code, so onRequestPermissionsResult can map it
                                        // back to the ringtone, notification or alarm type.
                                        ActivityCompat.requestPermissions(Audio252334.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Codes without a case (anything but 1 to 3) set nothing, but still clear the pending
            // fields below.
            switch (requestType) {
                case REQUEST_CODE_RINGTONE:
                    setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_NOTIFICATION_SOUND:
                    setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_ALARM_SOUND:
                    setSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, updates the
     * indicator and persists the mode. SHUFFLE reorders the activity's list right away. SEQUENTIAL
     * only changes the mode and leaves the current order as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's list already has the same order as the activity's
                // just-shuffled list, it is not shuffled a second time. Without an activity list,
                // the service's list is always shuffled.
                boolean samePlaylist = (playlist != null ? servicePlaylist.hasSameOrder(playlist) : false);

                if (!samePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Stored by enum name under PLAYLIST_MODE in a shared preference file, which
        // getShuffleMode reads back. commit writes synchronously before the method returns.
        SharedPreferences prefs = getSharedPreferences("com.qualalio.nissasabyanmp3offline.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Toolbar menu choices pass null for a silent change, and the indicator button passes a
        // message.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Same sequence as setShuffleMode, but for repeat: service, activity list, indicator, then
     * REPEAT_MODE in the shared preference file. No reordering is involved.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.qualalio.nissasabyanmp3offline.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * A null URI counts as not new, so a live stream without a URI never starts a Shoutcast fetch.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * False whenever the cache service is not bound or the URI is empty. Otherwise the file at the
     * path the cache service derives for the URI must exist on disk.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null
                && uri != null
                && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Starts playback of a row. The list's current index is moved, the item is looked up through
     * the adapter, and the whole list is handed to the service with start position 0 and autoplay
     * off. Then the play intent names the row in TRACK_INDEX. With no connected service, only the
     * index moves and nothing plays.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    Audio252334.this,
                    audioService.getClass());
            intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar look it up again and write the
            // service's now-playing text for the new track.
            trackTitleView = null;

            // The play intent doubles as the bind intent when no connection exists yet. The seek
            // bar is refreshed later by the connection callback instead of here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent,
                        playerServiceConnection,
                        BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Assumes a phone when no TelephonyManager is available. It returns false only for
     * PHONE_TYPE_NONE devices, which lose the ringtone entry and are refused a ringtone.
     */
    private boolean isPhoneCapable() {
        boolean capable = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                capable = false;
            }
        }

        return capable;
    }

    /**
     * Syncs the seek bar and time labels with the service, but only while the service holds this
     * screen's playlist. Otherwise the bar is disabled. A position or duration of -1 shows as
     * "0:00". While playing, progressUpdater is posted to refresh the bar every second.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();

                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    // fromUser is checked so the updater's own setProgress calls never seek. Only
                    // user drags reach seekTo, and only while this list is the service's list.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // Play/pause visibility is refreshed whenever the bar is enabled, so the buttons
                // match the service state after a reconnect.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True when the service holds a list that isSamePlaylist considers equal to the activity's
     * list. It says nothing about whether audio is actually playing.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when none is stored. valueOf needs
     * the stored text to be a ShuffleMode constant name. The fallback chain (activity list,
     * service, SEQUENTIAL) runs only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.qualalio.nissasabyanmp3offline.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.
                            getString("PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same pattern as getShuffleMode for repeat, with OFF as the stored default. The stored text
     * must be a RepeatMode constant name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.qualalio.nissasabyanmp3offline.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.
                            getString("REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()));
        }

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
     * Binds the current playlist to the list, creating the adapter on first use and swapping its
     * list afterwards. It then restores the saved scroll row, may start the first track once, and
     * reconciles cache state. Nothing happens before the RecyclerView exists.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, Audio252334.this, Audio252334.this,
                        playlist, R.layout.audio_list_row_audio252334));
            } else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // listIndex comes from saveListPosition in this activity's own preferences, not the
            // shared mode file, and defaults to the top row.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsInitialTrack && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Track 0 starts when the service is stopped, or paused on a different list. A
                // service paused on this same list is left so the user can resume it.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist )) {
                    playTrackAt(0);
                }

                needsInitialTrack = false;
            }

            // Run on every refresh so the cached flags follow each newly bound list.
            runCacheStatusTask();
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL and any other value put
     * back the plain shuffle icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon with the active tint. ALL_TRACKS uses the plain
     * repeat icon with the active tint. OFF and any other value use the plain icon with the
     * inactive tint.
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
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(Audio252334.this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the screen layout to the superclass, which calls this hook.
        setContentView(R.layout.audio_main);
    }

    /**
     * Derives the two tint colours and paints the controls. A textColor of -1 means the active
     * colour comes from the toolbar theme's foreground. The inactive colour is the theme's
     * secondary colour for it, or equals the active colour when no toolbar theme resolves. Because
     * -1 is also opaque white as an ARGB int, a pure white swatch text colour takes the theme path
     * too.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(Audio252334.this,
                    R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                Context themed = ThemeUtils.getThemedContext(Audio252334.this, toolbarTheme);
                activeColor = ThemeUtils.getForegroundColor(themed);
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(Audio252334.this,
                R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            Context themed = ThemeUtils.getThemedContext(Audio252334.this, toolbarTheme);
            inactiveColor = ThemeUtils.getSecondaryColor(themed, activeColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);

        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);

        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView) findViewById(R.id.prev);

        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);

        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start inactive here. updateShuffleIndicator and updateRepeatIndicator
        // retint them for the current modes when called.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);

        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);

        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchTextColor) {
        // -1 means the swatch has no colour, so the control bar keeps its current background. Text
        // colours are still recomputed from swatchTextColor below.
        if (color != -1) {
            this.color = color;

            LinearLayout musicControlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.color);
            }
        }

        applyToolbarTheme(swatchTextColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio252334_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return parentReachability.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of screens that may act as this screen's parent, read from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M), writing system settings needs no runtime grant, so this is true
        // there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                            Settings.System.canWrite(this) : true);
    }

    /**
     * Explains the need, then on OK opens the system write-settings page for this package with
     * request code 50. onActivityResult resumes the chain with the storage step. Declining or
     * cancelling resets the pending fields, which ends the chain.
     */
    private void requestWriteSettingsPermission(final int requestType, int index) {
        pendingPermissionRequest = requestType;
        pendingPermissionIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app directly
                                // instead of the full app list.
                                intent.setData(Uri.parse("package:com.qualalio.nissasabyanmp3offline"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Maps a RingtoneManager type to its display label for error messages. Any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Asks SetRingtoneService to install a playlist track as the ringtone, notification or alarm
     * sound. The checks run in order: external storage must be mounted, a playlist must exist, the
     * index must be valid, the track must not be a live stream, and a ringtone needs a
     * phone-capable device. Each failure shows a long toast naming the reason.
     */
    private void setSystemSound(int index, int type) {
        String extState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (playlist != null) {
                // The index came from a menu item id and the list may have been replaced since, so
                // it is range-checked before use.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio252334.this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio252334.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist's folder and the sound type, and
                        // does the copying and registering itself.
                        Intent intent = new Intent(Audio252334.this,
                                SetRingtoneService.class);
                        intent.putExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio252334.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio252334.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio252334.this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the return from the write-settings page is handled here. If writing is now allowed
        // and a request is pending, the chain moves on to the storage permission. Otherwise the
        // request is dropped. Every result still reaches the superclass.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A grant sets the sound type matching the request code for the row saved in
     * pendingPermissionIndex. A denial, or an empty result array from an interrupted request, does
     * nothing. The pending fields are reset on every path, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service as intents and need a
     * connected service. Prev and next go to the service only while it holds this list. Otherwise
     * they just move the list's current row and redraw, without playing. The shuffle button
     * toggles between its two modes, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The activity's list is handed over first, so play starts from this screen's
                    // list even when the service was on another one. Without a list, track index 0
                    // is requested.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            Audio252334.this,
                            audioService.getClass());
                    intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            Audio252334.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Audio252334.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            Audio252334.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio252334.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            Audio252334.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio252334.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds the screen in order: toolbar, control bar, button wiring, list, restored state, and
     * then the playlist source. The playlist manager's state decides the last step. If it is idle,
     * the list is loaded (expandable) or built from resources (fixed). If it is busy, the activity
     * waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio252334_activity_title);

        // The control bar is inflated into the stub. Setting the inflated id to NO_ID lets the
        // inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(Audio252334.this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio252334.this);
        }

        ImageButton ib = (ImageButton) findViewById(R.id.prev);

        if (ib != null) {
            ib.setOnClickListener(Audio252334.this);
        }

        ib = (ImageButton) findViewById(R.id.next);

        if (ib != null) {
            ib.setOnClickListener(Audio252334.this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (ib != null) {
            ib.setOnClickListener(Audio252334.this);
        }


        ib = (ImageButton) findViewById(R.id.indicator_repeat);

        if (ib != null) {
            ib.setOnClickListener(Audio252334.this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not resize the RecyclerView itself, so it can skip layout passes for
        // its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareSourceId == -1) {
            shareSourceId = LabelHelper.getDefaultLabelId(Audio252334.this);
        }

        boolean restoringTrackInfo = false;

        // Restores dialog and title state. restoringTrackInfo is true when the info dialog was
        // showing or an info fetch was in progress, and that choice changes how the list is loaded
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            restoringTrackInfo = showingTrackInfo;
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (gettingTrackInfo != null) ? true : restoringTrackInfo;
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

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh launch may auto-start the first track. After recreation the service already
        // has its own state.
        needsInitialTrack = (savedInstanceState == null);

        if (!Audio252334_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio252334_track_types,
                    R.array.Audio252334_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Load Play List
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
                        android.text.format.DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // Without expandable entries, the list is built straight from the four resource
                // arrays with the saved modes and shown right away, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio252334/playlist_733131_245788_252334";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio252334_track_files,
                        R.array.Audio252334_track_titles,
                        R.array.Audio252334_track_descriptions,
                        R.array.Audio252334_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = Audio252334.this.getClass().getName();
                playlist = loaded.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, its broadcast will bring the list. On a fresh create,
            // expandability is worked out here because there is no saved value. The spinner is
            // shown only for an expansion in progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio252334_track_types,
                        R.array.Audio252334_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio252334_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, ll);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initial tints come from the toolbar theme. onToolbarSwatchReady repaints once a swatch
        // is available.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The label is looked up once and then cached. Calls made before the controls exist are
     * ignored.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Exactly one of the two buttons is shown. Pause appears only when playback is running and the
     * service holds this list, and play appears in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean serviceIsPlayingPlaylist = (playing && isServicePlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (serviceIsPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (serviceIsPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still survives in the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Reads the player type, binds the playback and cache services once per start, registers the
     * four receivers and refreshes the seek bar. Broadcasts received before the service connects
     * are filtered out by the receivers' own checks.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio252334.this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.audio.action.START",
                    null,
                    Audio252334.this,
                    AudioService.class);
            intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.PLAYER_TYPE",
                    0);
            // BIND_AUTO_CREATE creates the service if needed, and playerServiceConnection gets the
            // binder asynchronously.
            bindService(intent,
                    playerServiceConnection,
                    BIND_AUTO_CREATE);
            // The cache service is bound in the same block, so it is bound only when the playback
            // binding was also needed. cacheServiceBound turns true only on connection.
            bindService(new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.START",
                            null,
                            Audio252334.this,
                            AudioCacheService.class),
                    cacheServiceConnection,
                    BIND_AUTO_CREATE);
        }

        // Register for service status broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualalio.nissasabyanmp3offline.broadcast.STATE_CHANGED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.broadcast.ERROR");
            // Each filter adds the default category to its actions, which matches broadcasts sent
            // without a category as well.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.LOADED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver,
                    filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualalio.nissasabyanmp3offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.qualalio.nissasabyanmp3offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualalio.nissasabyanmp3offline.Audio252334.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.Audio252334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.Audio252334.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.Audio252334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.Audio252334.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }

        // Before the service connects, this leaves the seek bar disabled.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs only after the screen was stopped. For expandable lists it syncs with the manager's
     * last status: an expanded list is expanded again, and a saved one is loaded with a one-day
     * maximum age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus =
                    Audio252334_PlaylistManager.getStatus(Audio252334.this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(android.text.format.DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the scroll row and current track are on disk before the screen
        // can be killed.
        saveListPosition();
        retainingInstance = false;
    }

    private int displayRotation = -1;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Background pass that brings cache entries in line with files on disk and with the playback
     * state. It reads the activity's fields from a worker thread without locking, checks
     * isCancelled between rows, and returns whether any entry changed. onPostExecute then redraws
     * the rows on the UI thread.
     */
    final class CacheStatusTask extends AsyncTask<Object, Void, Object> {
        Audio252334 activity;

        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheOnTheGo = CacheSettings.isAutoDownloadEnabled();

                // With a service, the current item counts only when the service holds this list.
                // Otherwise the empty AudioItem placeholder is compared against.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();

                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem playlistAudioItem = activity.playlist.getItem(i);

                        if (playlistAudioItem != null) {
                            String playlistAudioItemUri = playlistAudioItem.uri;
                            boolean isCurrentItem = playlistAudioItem.isSameTrackAs(currentItem);

                            if (activity.audioCacheService.containsItem(playlistAudioItemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistAudioItemUri);

                                // A complete entry whose file is missing is marked incomplete.
                                // When caching is disabled, every complete entry is marked
                                // incomplete, because exists is then false for all of them.
                                if (cacheItem.complete) {
                                    boolean exists = cacheEnabled
                                            && activity.cachedFileExists(playlistAudioItemUri);

                                    if (!exists) {
                                        activity.audioCacheService.setComplete(playlistAudioItemUri, false);
                                        playlistChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Auto-download starts a queued entry only when it is cacheable
                                // and not a live stream.
                                if (cacheOnTheGo && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistAudioItem.isCacheable() &&
                                            !playlistAudioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(playlistAudioItem.uri, false,
                                                false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(playlistAudioItemUri, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }

                            // The current row takes the service state: STREAMING while playing a
                            // stream, PLAYING while playing otherwise, PAUSED while paused. A
                            // stopped service leaves the mark unchanged.
                            if (samePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(playlistAudioItemUri, CacheItem.CacheState.STREAMING);
                                        playlistChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(playlistAudioItemUri, CacheItem.CacheState.PLAYING);
                                        playlistChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(playlistAudioItemUri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Don't touch STREAMING or PLAYING states
                    int playlistCount = activity.playlist.size();

                    // Without a service only the file check runs, because playback state cannot be
                    // read.
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem playlistAudioItem = activity.playlist.getItem(i);

                        if (playlistAudioItem != null) {
                            String playlistAudioItemUri = playlistAudioItem.uri;

                            if (activity.audioCacheService.containsItem(playlistAudioItemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistAudioItemUri);

                                if (cacheItem.complete) {
                                    boolean exists = cacheEnabled
                                            && activity.cachedFileExists(playlistAudioItemUri);

                                    if  (!exists) {
                                        activity.audioCacheService.setComplete(playlistAudioItemUri, false);
                                        playlistChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return new Boolean(playlistChanged);
        }

        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. A cancelled task or an unchanged result causes no redraw.
         */
        protected final void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean) result;

            if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * If the menu is not created yet, the request is stored in progressStartPending and
     * onCreateOptionsMenu applies it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Also clears any pending request, so a spinner asked for before the menu existed is never
     * shown later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStartPending = false;
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (no rows, or no row fully
     * visible), for refreshPlaylistView to scroll back to. With a list present, it also stores the
     * player state name and the current track index.
     */
    private void saveListPosition() {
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
     * Tears down in order: the list is saved when expandable and the manager is not already saving
     * or expanding, then the cache task is cancelled, both services are unbound, the four
     * receivers are unregistered, cached views are dropped and the spinner is collapsed. onStart
     * sets all of this up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio252334_PlaylistManager.isSavingOrExpanding(Audio252334.this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // A requested but not yet connected binding is unbound too, since bindService was already
        // called for it.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Managed dialogs are created once per id and kept until removeDialog. Cancelling the progress
     * dialog cancels the loader and clears the fetch state. The info dialog clears
     * showingTrackInfo when closed by OK or cancel.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DLG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Audio252334.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DLG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(Audio252334.this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio252334.this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs on every show. For the info dialog, each section's heading, underline and text are
     * shown when its value is non-empty and hidden otherwise. For the progress dialog, a loader
     * matching the pending item's kind is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View underlineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                underlineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                underlineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                underlineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                underlineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out,
                        // which restores the saved offset instead of one from the old layout.
                        final ScrollView v = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (v != null) {
                            v.post(new Runnable() {
                                public void run() {
                                    v.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DLG_GETTING_TRACK_INFO) {
            final AudioItem currentItem = gettingTrackInfo;

            // Live streams use the Shoutcast loader unless their URI equals lastBadHtml, in which
            // case empty info is shown at once. Assets are read through a file descriptor, and any
            // other item goes to the file metadata task.
            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    if (isNewHtml(currentItem.uri)) {
                        // Continue to get shoutcast info
                        gettingTrackInfo = currentItem;
                        ShoutcastInfoLoader.ResultListener listener = new Audio252334_ShoutcastInfoCallback(this, currentItem);

                        ShoutcastInfoLoader shoutcastInfoLoader =
                                new ShoutcastInfoLoader(listener);
                        trackInfoTask = shoutcastInfoLoader;
                        shoutcastInfoLoader.execute(currentItem.uri);
                    } else {
                        showTrackInfo(currentItem, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackInfo = currentItem;
                    TrackInfoListener listener = new Audio252334_TrackInfoCallback(this, currentItem);

                    if (currentItem.isAsset()) {
                        AssetInfoLoader assetInfoLoader =
                                new AssetInfoLoader(listener);
                        trackInfoTask = assetInfoLoader;

                        try {
                            String filename = currentItem.uri;
                            String music = playlist != null ? playlist.folder : null;

                            // Asset names are relative to the playlist folder when there is one.
                            // Folder "audio" and URI "a.mp3" give "audio/a.mp3".
                            if (music != null && !"".equals(music)) {
                                filename = music + "/" + filename;
                            }

                            assetInfoLoader.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Audio252334_EmptyTrackInfoRunnable(this, currentItem));
                            }
                        }
                    } else {
                        FileMetadataTask fileInfoLoader = new FileMetadataTask(
                                listener);
                        trackInfoTask = fileInfoLoader;
                        fileInfoLoader.execute(currentItem.uri);
                    }
                }
            } else {
                // With no item to fetch, removal is posted so it runs after the current showDialog
                // call has finished.
                if (handler != null) {
                    handler.post(new Runnable(){
                        public void run() {
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the blinker, cancels any info loader and drops the service reference. The services
        // themselves were already unbound in onStop.
        super.onDestroy();
        if (timeBlinker != null) {
            timeBlinker.stop();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * On connect, the service is taken from the binder, the seek bar is refreshed, and the blinker
     * starts when the service is paused. If the service holds a non-empty list equal to this one,
     * the activity adopts the service's copy so order and position match. If the service list is
     * empty or missing, the service is given this one with autoplay off.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A different non-empty list in the service is left alone. This screen then shows
                // its own list while the service keeps playing the other one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // An up-to-date playlist
                        // may already be in the service
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter  playlistAdapter =
                                (PlaylistAdapter) recyclerView.getAdapter();

                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Track 0 is started at most once, by whichever of this callback or
                // refreshPlaylistView first sees both a service and a playlist, and only while the
                // service is stopped or paused on another list.
                if (needsInitialTrack) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrackAt(0);
                    }
                    needsInitialTrack = false;
                }
            }

            // Indicators follow the stored modes, which may differ from those in the list just
            // adopted.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache for this screen's own data file is requested and a reconciliation pass
     * runs. A disconnect clears the bound flag and the pending request.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Audio252334_cache.dat");
            runCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheRequest = null;
        }
    };


    /**
     * Refreshes the bar and current-time label once per second. It reposts itself only while the
     * service reports playing, so the loop ends when playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    // Toggles the current time label while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until the time label has been looked up. After that each tick flips its
            // visibility.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Ids of the two managed dialogs, handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DLG_GETTING_TRACK_INFO = 3;
    private static final int DLG_TRACK_INFO = 2;

    
    /**
     * Applies playback broadcasts to the controls, but only while the service holds this screen's
     * list. Broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isServicePlayingPlaylist()) {
                if ("com.qualalio.nissasabyanmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateName =
                        intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.STATE");
                    int playerTypeId =
                        intent.getIntExtra("com.qualalio.nissasabyanmp3offline.extra.PLAYER_TYPE",
                        0);
                    // The STATE extra must hold the name of a PlaybackState constant for valueOf
                    // to resolve it.
                    AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState
                        .valueOf(playbackStateName);

                    switch (playbackState) {
                        // A new track is being prepared: the title is refreshed, the controls show
                        // pause, blinking stops and the time resets to the start.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (timeBlinker != null) {
                                if (currentTimeView != null) {
                                    timeBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (timeBlinker != null) {
                                if (currentTimeView != null) {
                                    timeBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // A stopped service clears the title, except when it already reads the
                            // no-track text.
                            if (statusText != null &&
                                    !statusText.equals(
                                            getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (timeBlinker != null) {
                                if (currentTimeView != null) {
                                    timeBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;

                        // A pause shows play and starts blinking the time. Any other state
                        // (Preparing, Stopped, Playing) stops the blinker and shows the label.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }

                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so the playing marker follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.qualalio.nissasabyanmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int currentPosition =
                            intent.getIntExtra("com.qualalio.nissasabyanmp3offline.extra.SEEK_POSITION",
                                    0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.qualalio.nissasabyanmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying =
                        intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no-track string. Other text is blanked while the
                    // service is stopped, unless the title already reads no-track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }

                    setTrackTitle(nowPlaying);
                } else if ("com.qualalio.nissasabyanmp3offline.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.qualalio.nissasabyanmp3offline.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                        intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: a loaded map triggers reconciliation, a status change
     * redraws the rows, and a download or already-cached notice with AUTOPLAY true plays that
     * track.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.LOADED".equals(action)) {
                // A loaded map may flag files that are gone since it was saved.
                runCacheStatusTask();
            } else if ("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The rows show the cached flags, which change along with the status.
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            } else if (playlist != null &&
                    intent.getBooleanExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY", false)) {
                // DOWNLOADED or ALREADY_IN_CACHE after "download and play": the track plays from
                // the cache.
                int index = playlist.indexOfUri(
                        intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI"));

                // A URI that is no longer in the list gives -1 and is ignored.
                if (index != -1) {
                    playTrackAt(index);
                }
            }
        }
    }

    /**
     * Once both the list and the cache service are there, shows the cache in the rows and runs the
     * task that brings the cached flags and row states in step.
     */
    private void runCacheStatusTask() {
        if (playlist != null && audioCacheService != null) {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (playlistAdapter != null) {
                // The adapter needs the cache service to show each row's cached state.
                playlistAdapter.setCache(audioCacheService);
            }

            // Cancelling only flags the old task. Its loop notices between rows, and onPostExecute
            // skips the redraw.
            if (cacheStatusTask != null) {
                cacheStatusTask.cancel(true);
            }

            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio252334.this;
            cacheStatusTask.execute();
        }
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

    // Hands the new playlist to the service, keeping its current track and play state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                Playlist.prepareComparison();

                // If the service's list does not match the activity's old list, it is handed the
                // new list only when the new list is the same playlist. In that case the service's
                // current track is found in the new list, first by item and then by URI. For
                // example, a track at row 3 that the new order puts at row 7 becomes current index
                // 7.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackIndex = audioServicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only while it still points at the track
                    // the service is playing.
                    if (trackIndex == -1 ||
                            !AudioItem.isSameTrack(audioServicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new list carries the service's playback state, even when no index mapping
                // was needed.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Takes the manager's result lists. A loaded or expanded list replaces the current one, gets
     * the stored modes and is synced to the service. Failed loads fall back to expansion, and only
     * ERROR_EXPANDING is handled among the error statuses.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.qualalio.nissasabyanmp3offline.Audio252334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so the check uses the old list. A service
                // with no list at all counts as playing this one.
                boolean serviceIsPlayingPlaylist =
                    (audioService != null &&
                     (audioService.getPlaylist() == null ||
                      audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio252334_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing runs before the rows refresh, so refreshPlaylistView sees the
                    // service already holding the new list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list, now carrying the stored modes, is written back through the
                    // manager.
                    savePlaylist();

                    if (serviceIsPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // After a reload, a paused service on this list gets the blinking time again,
                    // since onServiceConnected may have run before the list existed.
                    if (audioService != null && isServicePlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.qualalio.nissasabyanmp3offline.Audio252334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found nothing usable falls back to rebuilding the list from
                // resources.
                expandPlaylist();
            } else if ("com.qualalio.nissasabyanmp3offline.Audio252334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceIsPlayingPlaylist =
                    (audioService != null &&
                     (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio252334_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceIsPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when no list came back.
                hideRefreshAction();
            } else if ("com.qualalio.nissasabyanmp3offline.Audio252334.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.qualalio.nissasabyanmp3offline.Audio252334.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                    intent.getStringExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // The STATUS extra must be a PlaylistStatus constant name.
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    // ViewHolder Listeners

    @Override
    public void onTrackSelected(int index) {
        // Negative indexes, as from a tap on a row with no position, are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void showToast(String msg) {
        // Empty or null messages are dropped, so callers can pass no text to stay silent.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio252334.this,
                        "",
                        Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Builds the long-press menu for a row. Every entry stores the row index as its item id.
     * Playback entries appear only for the service's current track on this list. Download entries
     * appear for cacheable items that are neither cached nor downloading, cancel appears while
     * downloading, and delete appears once cached.
     */
    @Override
    public void onTrackLongPress(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP_ID,
                        index,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                // When the item cannot be read, a generic title is used and only the flag-gated
                // entries are added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(SET_RINGTONE_GROUP_ID,
                        index,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(SET_NOTIFICATION_GROUP_ID,
                        index,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(SET_ALARM_GROUP_ID,
                        index,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(SHARE_GROUP_ID,
                        index,
                        0,
                        R.string.audio_context_menu_share);
            }

            if (item != null) {
                boolean cached = audioCacheService != null && audioCacheService.isCached(item.uri);
                boolean caching = audioCacheService != null &&
                        audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;

                // Play (from the cache when cached), pause, stop and resume act on the current
                // track.
                if (isServicePlayingPlaylist() && playlist.isCurrentIndex(index)) {
                    // The two play groups differ only in whether the track is cached, and both are
                    // handled by playTrackAt.
                    menu.add(cached ? PLAY_FROM_CACHE_GROUP_ID : PLAY_FROM_STREAM_GROUP_ID, index, 0, R.string.audio_context_menu_play);
                    menu.add(PAUSE_TRACK_GROUP_ID, index, 0, R.string.audio_context_menu_pause);
                    menu.add(STOP_TRACK_GROUP_ID, index, 0, R.string.audio_context_menu_stop);
                    menu.add(RESUME_TRACK_GROUP_ID, index, 0, R.string.audio_context_menu_restart);
                }

                if (item.isCacheable() && !cached && !caching) {
                    menu.add(CACHE_AND_PLAY_GROUP_ID, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CACHE_BUT_DONT_PLAY_GROUP_ID, index, 0, R.string.audio_context_menu_download);
                }

                if (caching) {
                    menu.add(CANCEL_CACHING_GROUP_ID, index, 0, R.string.audio_context_menu_cancel_download);
                }

                if (cached) {
                    menu.add(DELETE_FROM_CACHE_GROUP_ID, index, 0, R.string.audio_context_menu_delete_from_cache);
                }
            }
        }
    }

    /**
     * Dispatches a context-menu choice by group id, using the item id as the row index. An id of
     * -1 and unknown groups are left to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean itemProcessed = false;
        int id = item.getItemId();

        if (id != -1) {
            switch (item.getGroupId()) {
                case SET_RINGTONE_GROUP_ID:
                    // Set Ringtone Menu Item Clicked
                    itemProcessed = true;

                    if (ringtoneMenuEnabled) {
                        // Setting a system sound needs two permissions in turn: write-settings
                        // first (through the settings page when missing), then storage, each step
                        // carrying the row index forward.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, id);
                        }
                    }

                    break;

                case SET_NOTIFICATION_GROUP_ID:
                    // Set Notification Sound Menu Item Clicked
                    itemProcessed = true;

                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_NOTIFICATION_SOUND, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, id);
                        }
                    }

                    break;

                case SET_ALARM_GROUP_ID:
                    // Set Alarm Sound Menu Item Clicked
                    itemProcessed = true;

                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_ALARM_SOUND, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, id);
                        }
                    }

                    break;

                case TRACK_INFO_GROUP_ID:
                    // Track Info Menu Item Clicked
                    itemProcessed = true;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            boolean isLiveStream = audioItem.type.isLiveStream();
                            // The item is stored before showDialog, because onPrepareDialog reads
                            // it to pick and start the loader.
                            gettingTrackInfo = audioItem;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }

                    break;

                case SHARE_GROUP_ID:
                    // Share Menu Item Clicked
                    itemProcessed = true;

                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);

                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);

                                // Empty text falls back to the default share label.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText =
                                        getString(R.string.listening_to,
                                            LabelHelper.getLabel(Audio252334.this,
                                                shareSourceId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(Audio252334.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio252334.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;

                case PLAY_FROM_STREAM_GROUP_ID:
                    playTrackAt(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    itemProcessed = true;
                    break;

                case PLAY_FROM_CACHE_GROUP_ID:
                    playTrackAt(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    itemProcessed = true;
                    break;

                case CACHE_AND_PLAY_GROUP_ID:
                    // Cache Menu Item Clicked
                    itemProcessed = true;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null &&
                                audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream()) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise an intent starts the service with the URI and AUTOPLAY
                            // true. The cache receiver plays the track when a broadcast carries
                            // AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                        false, true);
                            } else {
                                Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;

                case CACHE_BUT_DONT_PLAY_GROUP_ID:
                    // Cache but don't play Menu Item Clicked
                    itemProcessed = true;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null &&
                                    audioItem.isCacheable() &&
                                    !audioItem.type.isLiveStream()) {
                            // Same as the download-and-play entry, but AUTOPLAY is false, so the
                            // cache receiver will not start playback.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                        false, false);
                            } else {
                                Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }

                    break;

                case CANCEL_CACHING_GROUP_ID:
                    // Cancel caching Menu Item Clicked
                    itemProcessed = true;

                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(id);

                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }

                    break;

                case DELETE_FROM_CACHE_GROUP_ID:
                    // Delete From Cache Menu Item Clicked
                    itemProcessed = true;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;

                case PAUSE_TRACK_GROUP_ID:
                    itemProcessed = true;

                    // Rechecked at selection time, since the current track may have changed after
                    // the menu opened.
                    if (audioService != null && playlist != null) {
                        boolean serviceIsPlayingPlaylist =
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));

                        if (serviceIsPlayingPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    Audio252334.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;

                case STOP_TRACK_GROUP_ID:
                    itemProcessed = true;

                    if (audioService != null && playlist != null) {
                        boolean serviceIsPlayingPlaylist =
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));

                        if (serviceIsPlayingPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    Audio252334.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;

                case RESUME_TRACK_GROUP_ID:
                    itemProcessed = true;

                    if (audioService != null && playlist != null) {
                        boolean serviceIsPlayingPlaylist =
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                        boolean updatePlaylist = false;

                        // Restarting the current track seeks to 0 and resets its cached progress.
                        // For any other row, only the stored progress is reset, and only while the
                        // cache service is bound.
                        if (serviceIsPlayingPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }

                            updatePlaylist = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            updatePlaylist = true;
                        }

                        if (updatePlaylist) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
            }
        }

        if (!itemProcessed) {
            itemProcessed = super.onContextItemSelected(item);
        }

        return itemProcessed;
    }

    /**
     * Inflates the options menu. Share is pinned to the bar when enabled and removed otherwise.
     * The refresh item is kept only when needed, and a spinner requested earlier is started now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,
                menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. Refresh saves the scroll row, then rebuilds the list. Shuffle
     * choices leave itemProcessed false, so the superclass also receives them, and repeat choices
     * count as handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemProcessed = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh Playlist Menu Item

                saveListPosition();
                expandPlaylist();
                itemProcessed = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:

                itemProcessed = true;
                // This entry always answers with the no-current-track toast.
                Toast.makeText(Audio252334.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Audio252334.this,
                            audioService.getClass());
                    startService(intent);
                }

                itemProcessed = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemProcessed = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemProcessed = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemProcessed = true;
                }

                break;

            case R.id.share:
                String nowPlayingText = "";

                // Share text prefers the service's now-playing text, skipping the no-track string,
                // plus the current item's link. Without a service track, the list's current row is
                // used. When both are empty, the default label is used.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();

                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isShareableLink()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            LabelHelper.getLabel(Audio252334.this,
                                    shareSourceId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                itemProcessed = true;
                break;
        }

        if (!itemProcessed) {
            itemProcessed = super.onOptionsItemSelected(item);
        }

        return itemProcessed;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before the menu opens, the shuffle and repeat submenus check the entries that match the
     * stored modes, with any repeat value outside ONE_TRACK and ALL_TRACKS treated as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                MenuItem checkItem = subMenu.findItem(getShuffleMode() ==
                    Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkItem = subMenu.findItem(id);

                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
