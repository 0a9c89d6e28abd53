/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome by broadcast. A LOAD reads a named file and keeps the result
 * only if it is young enough. An EXPAND builds a larger playlist from the current one plus four
 * string-array resources, and can then save it. A SAVE writes the current playlist. The current
 * playlist is shared through a static field. Progress is kept in a status value that is stored
 * both in an instance field and in private SharedPreferences, so other components can poll it
 * through the static query methods. A CANCEL is caught in onStartCommand so it can interrupt a
 * request that is already running.
 */
package com.qualalio.nissasabyanmp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio252338_PlaylistManager extends IntentService {
    /**
     * Action strings recognised by onHandleIntent; CANCEL is also checked in onStartCommand.
     */
    static final String ACTION_LOAD = "com.qualalio.nissasabyanmp3offline.Audio252338.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.qualalio.nissasabyanmp3offline.Audio252338.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.qualalio.nissasabyanmp3offline.Audio252338.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.qualalio.nissasabyanmp3offline.Audio252338.PlaylistManager.action.CANCEL";
    /**
     * Intent extras: the resource ids are read with a default of 0, the max age defaults to one
     * day, and the save flag defaults to false.
     */
    static final String EXTRA_FILENAME = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Key under which setStatus stores, and getStatus reads, the enum constant's name in the
     * private preferences file.
     */
    static final String STATUS_PROPERTY = "STATUS";
    static final String EXTRA_STATUS = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.STATUS";
    /**
     * Result broadcasts; every one carries CATEGORY_DEFAULT, and the error broadcast always
     * carries the status name in EXTRA_STATUS.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.qualalio.nissasabyanmp3offline.Audio252338.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.qualalio.nissasabyanmp3offline.Audio252338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.qualalio.nissasabyanmp3offline.Audio252338.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.qualalio.nissasabyanmp3offline.Audio252338.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_ERROR = "com.qualalio.nissasabyanmp3offline.Audio252338.PlaylistManager.broadcast.ERROR";
    /**
     * Shared by every service instance and by callers through the static accessors; a successful
     * load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL delivered through onStartCommand; this class never resets it, so it stays
     * true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    public Audio252338_PlaylistManager() {
        super("Audio252338_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored. Otherwise Enum.valueOf turns the stored name
     * back into a constant, and it throws IllegalArgumentException if the name matches no
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper parent) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = parent.getSharedPreferences("com.qualalio.nissasabyanmp3offline.Audio252338.PlaylistManager", Context.MODE_PRIVATE);
        if ((null != prefs) && prefs.contains(STATUS_PROPERTY)) {
            String statusName = prefs.getString(STATUS_PROPERTY, status.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Each of these helpers reads the stored status once, so it reflects the most recent setStatus
     * by any instance.
     */
    static boolean isSavingOrExpanding(ContextWrapper parent) {
        PlaylistStatus status = getStatus(parent);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper parent) {
        return (getStatus(parent) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper parent) {
        PlaylistStatus status = getStatus(parent);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The field is written before the preferences because broadcastError reads the field. commit()
     * writes synchronously, so a getStatus that runs afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.qualalio.nissasabyanmp3offline.Audio252338.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (null != editPrefs) {
                editPrefs.putString(STATUS_PROPERTY, status.name());
                editPrefs.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is writing during SAVING is left alone so an in-progress save is not
        // marked cancelled. In every other state a reading or writing loader is flagged CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if ((null != playlistFile) && (playlistFile.isReading() || playlistFile.isWriting())) {
                playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }
        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect even
        // while onHandleIntent is busy with an earlier request.
        boolean handled = false;
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                handled = true;
            }
        }
        if (handled) {
            cancelled = true;
            if (null != playlistFile) {
                playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The super call below still queues the CANCEL intent, which is why onHandleIntent has
            // an empty branch for it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // DAY_IN_MILLIS is 86,400,000, so the default accepts a file modified up to one
                // day ago.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = (((null != filename) && !"".equals(filename))
                        ? loadPlaylist(filename, maxAge) : null);
                boolean broadcastBadFilename = ((null == filename) || "".equals(filename));
                if (broadcastBadFilename) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else if (cancelled || ((null != playlistFile) && playlistFile.isCancelled())
                        || ((null != expander) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (null != playlist) {
                    if (null != playlist) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // Reached when loadPlaylist returned null without being cancelled; the status
                    // it left behind (STALE, NOT_FOUND or ERROR_LOADING) tells listeners why.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                String basePlaylistId = null;
                // This local copy shadows the static field, so the whole expansion works from one
                // snapshot even if setCurrentPlaylist runs meanwhile.
                Playlist currentPlaylist = Audio252338_PlaylistManager.currentPlaylist;
                if (null != currentPlaylist) {
                    basePlaylistId = currentPlaylist.id;
                    // All four resource ids must be supplied, because a missing one defaults to 0
                    // and Resources.getStringArray throws NotFoundException for an id that does
                    // not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String desiredFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since "".equals(null) is false. That null
                    // then reaches savePlaylist, which rejects it and reports ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = (!"".equals(desiredFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (null != resources) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (null != expander) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist inherits the base playlist's creator,
                                // info, description and image; only the tracks come from the
                                // resource arrays.
                                expander.creator = currentPlaylist.creator;
                                expander.info = currentPlaylist.info;
                                expander.description = currentPlaylist.description;
                                expander.image = currentPlaylist.image;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel through onStartCommand during expand() marks the expander
                    // cancelled, and that outcome wins even if a playlist was built.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (null != expanded) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (null != expanded) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio252338_PlaylistManager.currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving happens after the EXPANDED broadcast, so listeners first see
                        // EXPANDED, and later SAVED or an ERROR_SAVING error.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expanded, desiredFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static playlist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the status ends as FRESH. Every other outcome returns null and
     * leaves a status explaining why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (null != playlistFile) {
            try {
                // The time is taken before load() so the time spent reading is not counted in the
                // age.
                final long now = System.currentTimeMillis();

                playlistFile.load(this, filename);
                // A cancelled or failed load returns null with CANCELLED_LOADING or ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {

                    long lastModified = playlistFile.lastModified;
                    long age = (now - lastModified);
                    // The && binds tighter, so a maxAge of 0 or less disables the age check. With
                    // the default one-day limit, a file modified 2 hours ago (age 7,200,000) is
                    // FRESH and one modified 30 hours ago is STALE. A lastModified in the future
                    // gives a negative age, which is STALE.
                    if ((maxAge <= 0) || (age >= 0) && (age <= maxAge)) {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(playlistFile.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
                            : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Succeeds only with a non-null playlist, a non-empty filename and no IOException from save.
     * Every failure path falls through to the ERROR_SAVING broadcast below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedPlaylist = false;
        if ((null != playlist) && (null != filename) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A fresh loader wrapping the playlist replaces the field, so onStartCommand and
            // onDestroy act on this save's loader.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (null == playlistFile) {
                return;
            } else {
                try {
                    playlistFile.save(this, filename);
                    savedPlaylist = true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!savedPlaylist) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the status field rather than taking a parameter, so callers must call setStatus first.
     * The filename and playlist id are included only when non-null.
     */
    private void broadcastError(String filename, String basePlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != basePlaylistId) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, basePlaylistId);
        }
        sendBroadcast(broadcast);
    }
}
