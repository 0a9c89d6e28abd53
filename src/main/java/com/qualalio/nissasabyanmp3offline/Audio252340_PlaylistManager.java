/*
 * Runs playlist jobs one at a time on the IntentService worker thread and reports each outcome by
 * broadcast. A load reads a named file through a PlaylistLoader and keeps it only if it is young
 * enough. An expand builds a new playlist from the current one plus four string-array resources. A
 * save writes the current playlist to a file. The result lives in a static field that callers read
 * through getCurrentPlaylist, and each status change is also written to private SharedPreferences
 * so the static helpers can poll it. Cancel requests arrive through onStartCommand, which flags
 * whichever loader or expander is in use.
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

public class Audio252340_PlaylistManager extends IntentService {

    /**
     * onHandleIntent dispatches on these actions. ACTION_CANCEL is acted on in onStartCommand
     * instead, so it can take effect while another request is still running on the worker.
     */
    public final static String ACTION_EXPAND = "com.qualalio.nissasabyanmp3offline.Audio252340.PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE = "com.qualalio.nissasabyanmp3offline.Audio252340.PlaylistManager.action.SAVE";
    public final static String ACTION_LOAD = "com.qualalio.nissasabyanmp3offline.Audio252340.PlaylistManager.action.LOAD";
    public final static String ACTION_CANCEL = "com.qualalio.nissasabyanmp3offline.Audio252340.PlaylistManager.action.CANCEL";

    public final static String EXTRA_FILENAME = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_FILES_RES_ID = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Set on the main thread and read on the worker, hence volatile. The shown code only ever sets
     * it to true, so once a cancel arrives, every later load and expand handled by this instance
     * reports cancellation.
     */
    private volatile boolean cancelRequested;
    /**
     * Both hold the latest worker object so that onStartCommand and onDestroy, on the main thread,
     * can cancel it while it is in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    public final static String EXTRA_STATUS = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.STATUS";
    public final static String EXTRA_PLAYLIST_ID = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.PLAYLIST_ID";

    public final static String BROADCAST_PLAYLIST_SAVED = "com.qualalio.nissasabyanmp3offline.Audio252340.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_LOADED = "com.qualalio.nissasabyanmp3offline.Audio252340.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = "com.qualalio.nissasabyanmp3offline.Audio252340.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.qualalio.nissasabyanmp3offline.Audio252340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_ERROR = "com.qualalio.nissasabyanmp3offline.Audio252340.PlaylistManager.broadcast.ERROR";
    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the NOT_LOADED
     * broadcast read it, so it must be set before they run.
     */
    private volatile PlaylistStatus status;
    private static final String PREFS_NAME = "com.qualalio.nissasabyanmp3offline.Audio252340.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance. A successful load or expand replaces it,
     * and ACTION_SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the read succeeded and the file is not older than maxAgeMillis;
     * otherwise it returns null and the status says why. For example, with a one-day limit of
     * 86,400,000 ms and a file modified 90,000,000 ms ago, fileAge exceeds the limit, so the
     * status is STALE and the result is null. A limit of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the file's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, fileName);
                // If the loader ends cancelled or failed, nothing is read and the status becomes
                // CANCELLED_LOADING or ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long fileAge = currentTime - loader.lastModified;
                    // A negative age, meaning a modification time after currentTime, fails this
                    // test and counts as STALE unless the age check is off.
                    if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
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
     * Reads the persisted value, so it works from any context, even when the service is not
     * running. It returns UNKNOWN if nothing was stored. Enum.valueOf throws if the stored string
     * is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast
     * without an id. Otherwise the playlist is wrapped in a loader and written, and the status
     * stays SAVING until the write ends.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Storing the writer in the shared field lets onStartCommand mark it CANCELLED.
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    this.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously on the worker thread, so a getStatus call made right after
     * this sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Reports the status field, so every caller runs setStatus first. The file name and id are
     * added only when they are not null.
     */
    private void broadcastError(String fileName, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        this.sendBroadcast(broadcast);
    }

    /**
     * These helpers read the persisted status rather than the instance field, so code without a
     * reference to the service can check it.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * IntentService needs a no-argument constructor. The name given here is used for its worker
     * thread.
     */
    public Audio252340_PlaylistManager() {
        super("Audio252340_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * When the service is destroyed, an active read or write is marked cancelled unless a save is
     * in progress, and a running or pending expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isReading() || loader.isWriting()) {
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Each intent is handled here in turn on the worker thread. A null intent is ignored.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            Playlist newPlaylist = null;
            Playlist outputPlaylist;
            final String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = workIntent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the age limit defaults to one day.
                long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    outputPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    // A cancel from any source overrides the status loadPlaylist set, even FRESH.
                    // The expander checked here can only be left over from an earlier expand
                    // request.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (outputPlaylist != null) {
                            newPlaylist = outputPlaylist;
                        }
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast goes out, so receivers
                            // that call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(newPlaylist);
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            this.sendBroadcast(broadcast);
                        } else {
                            // The status extra lets receivers tell apart the reasons a load gave
                            // nothing, such as STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            this.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The input is whatever playlist is current. If there is none, the job ends with
                // ERROR_EXPANDING and an error broadcast without an id, because inputPlaylistId is
                // still null there.
                setStatus(PlaylistStatus.EXPANDING);
                Resources resources;
                Playlist inputPlaylist = currentPlaylist;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                boolean saveAfterExpanding;
                String fileName;
                String[] files, titles, descriptions, trackTypes;
                String inputPlaylistId = null;
                if (inputPlaylist != null) {
                    inputPlaylistId = inputPlaylist.id;
                    // A missing resource-id extra defaults to 0, which is not a valid resource id,
                    // so all four extras need to be supplied for getStringArray to succeed.
                    filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = workIntent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name blocks saving here. A null name passes this test and is
                    // then rejected by savePlaylist with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(fileName) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                } else { // null current playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                    return;
                }

                // This catches a cancel that arrived before the expansion starts. The expander has
                // not been built yet, so only the flag can be checked.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    outputPlaylist = null;
                    return;
                } else if (inputPlaylist != null) {
                    resources = getResources();
                    if (resources != null) {
                        // The new expander keeps the input's id and title, and the next lines copy
                        // over its other metadata.
                        expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            expander.creator = inputPlaylist.creator;
                            expander.info = inputPlaylist.info;
                            expander.description = inputPlaylist.description;
                            expander.image = inputPlaylist.image;
                            outputPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            outputPlaylist = null;
                        }
                    } else {
                        outputPlaylist = null;
                    }
                } else {
                    outputPlaylist = null;
                }
                // A cancelled expander takes priority over a null result, so receivers see
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                } else if (outputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (outputPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, and the broadcast carries
                        // the new playlist's id.
                        setCurrentPlaylist(outputPlaylist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                        this.sendBroadcast(broadcast);
                    }
                    // The save runs after the EXPANDED broadcast has gone out, so receivers can
                    // get EXPANDED first and then SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(outputPlaylist, fileName);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, or ERROR_SAVING if the playlist or file
                // name is not usable.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // process only in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread while the worker may be busy, which is why cancellation is handled
     * here rather than queued. It flags the loader and expander in use, and stopSelf() asks the
     * whole service to stop, not just this start id.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on to super, so it is also queued, and onHandleIntent
        // ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

}
