/*
 * Keeps a URL-keyed map of audio cache items for the app and runs downloads, deletes and
 * persistence of that map by starting helper services and reacting to their result broadcasts.
 * Requests arrive either as start intents in onStartCommand or as direct calls through the binder,
 * which exposes this service as a CacheServiceBinding. Downloads go to FileDownloader, saving goes
 * to AudioCacheSaver and loading goes to AudioCacheLoader. Each helper's result broadcast reaches
 * one of the three inner receivers, which updates the map and re-broadcasts under AudioCache
 * action names. The saving, loading and pending filename fields are shared by these receivers and
 * by the request methods, so that a switch to another cache file first saves the current one and
 * then loads the new one. Receivers are registered in onCreate and unregistered in onDestroy,
 * which also starts a final save of the loaded file.
 */
package com.qualalio.nissasabyanmp3offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheServiceBinding {

    /**
     * Created and registered once in onCreate and reset to null in onDestroy; the null checks in
     * both places stop a receiver from being registered or unregistered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Set to true when a save or load job is started and back to false when that job's result
     * broadcast arrives for the same filename.
     */
    private boolean saving;
    private boolean loading;

    /**
     * Name of the file whose contents the current cacheMap came from. It stays empty until the
     * first LOADED result, and requestCache and onDestroy save back to it.
     */
    private String loadedFilename = "";
    /**
     * Filename of the load job in flight. Loader results for any other name are treated as stale
     * and ignored, and loadCache will not start a second job for this same name.
     */
    private String loadingFilename;
    /**
     * Filename of the save job in flight, used the same way as loadingFilename for saver results
     * and repeat saves.
     */
    private String savingFilename;
    /**
     * File to load once the current save finishes. For example, with "a.dat" loaded,
     * requestCache("b.dat") stores "b.dat" here and saves "a.dat"; the SAVED result for "a.dat"
     * then calls loadCache("b.dat").
     */
    private String pendingFilename = "";

    /**
     * Starts as an empty map, is replaced by the map carried in a LOADED broadcast, and is set to
     * null in onDestroy; this is why every delegating method below checks it for null.
     */
    private CacheServiceBinding cacheMap = new AudioCacheMap();
    /**
     * Optional client listener set through setStatusListener; it gets every status change after
     * the STATUS_CHANGE broadcast for that change has been sent.
     */
    private StatusListener statusListener;

    /**
     * Turns FileDownloader progress and result broadcasts into map updates and AudioCache
     * broadcasts. A URL that is empty or not already in cacheMap is ignored, so downloads this map
     * never queued leave it unchanged.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.qualalio.nissasabyanmp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI");
                if (url != null && url.length() > 0 && cacheMap.containsItem(url)) {
                    String filename = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                    broadcastDownloading(url, filename);
                }
            }
            if ("com.qualalio.nissasabyanmp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI");
                if (url != null && url.length() > 0 && cacheMap.containsItem(url)) {
                    String filename = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.TO_PATH");
                    // The complete flag is set before the status, so it is already in place when
                    // the DOWNLOADED status update is applied.
                    cacheMap.setComplete(url, true);
                    cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                    // The autoplay choice made when the download was requested comes back from the
                    // downloader and is passed on unchanged to listeners of the DOWNLOADED
                    // broadcast.
                    boolean autoplay = intent.getBooleanExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY", false);
                    broadcastDownloaded(url, filename, autoplay);
                }
            } else if ("com.qualalio.nissasabyanmp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI");
                if (url != null && url.length() > 0 && cacheMap.containsItem(url)) {
                    // Only the item status changes here; no CANCELLED broadcast is sent for a
                    // download.
                    cacheMap.setStatus(url, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.qualalio.nissasabyanmp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI");
                if (url != null && url.length() > 0 && cacheMap.containsItem(url)) {
                    cacheMap.setStatus(url, CacheItem.CacheState.ERROR);
                    String errMsg = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.ERROR_MESSAGE");
                    // A missing or empty message falls back to the no-argument overload, which
                    // sends an empty ERROR_MESSAGE extra.
                    if (errMsg != null && errMsg.length() > 0) {
                        broadcastError(errMsg);
                    }
                    else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Ends the current save on any of SAVED, CANCELLED or ERROR. In every case, a pending load
     * then proceeds, so a failed save does not block the switch to another cache file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.qualalio.nissasabyanmp3offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FILENAME");
                // Comparing against savingFilename drops results from an earlier job, or from a
                // save started after savingFilename was reset.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastSaved(filename);
                    saving = false;
                    savingFilename = "";
                    // The pending name is cleared after loadCache as well, so it is cleared even
                    // when loadCache started nothing (a null map, or the same file already
                    // loading).
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.qualalio.nissasabyanmp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.qualalio.nissasabyanmp3offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Installs a freshly loaded map on LOADED; on CANCELLED or ERROR the previous map and
     * loadedFilename are kept as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.qualalio.nissasabyanmp3offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    loadedFilename = filename;
                    // The incoming map replaces the old one outright, so any item state held only
                    // in the old map is dropped.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.qualalio.nissasabyanmp3offline.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    // The listener attached in onCreate belonged to the replaced map, so the same
                    // bridge to STATUS_CHANGE broadcasts and to the client listener has to be
                    // attached again here.
                    cacheMap.setStatusListener(new StatusListener() {
                        @Override
                        public void setStatus(String url, CacheItem.CacheState status) {
                            broadcastStatus(url, status);
                            if (statusListener != null) statusListener.setStatus(url, status);
                        }
                    });
                    broadcastLoaded(filename);
                    // The flags are cleared only after LOADED has been broadcast, while the new
                    // map is already in place.
                    loading = false;
                    loadingFilename = "";
                }
            } else if ("com.qualalio.nissasabyanmp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFilename = "";
                }
            } else if ("com.qualalio.nissasabyanmp3offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Sends the ERROR broadcast with an empty message.
     */
    final void broadcastError() {
        broadcastError("");
    }

    void broadcastError(String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Used when a file delete fails; it adds the item URL under the FILE extra so receivers can
     * tell which item the error is about.
     */
    void broadcastError(String file, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FILE", file);
        sendBroadcast(broadcastIntent);
    }

    void broadcastDownloading(String url, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.TO_PATH", filename);
        sendBroadcast(broadcastIntent);
    }

    void broadcastDownloaded(String url, String filename, boolean autoplay) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.TO_PATH", filename);
        broadcastIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by save and load cancellation; only the filename tells receivers which of the two was
     * cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The status is sent as the enum constant's name string, so receivers must turn it back with
     * CacheItem.CacheState.valueOf.
     */
    final void broadcastStatus(String url, CacheItem.CacheState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FILE", url);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All done with our activity
        return true;
    }

    private final Handler handler = new Handler();

    public AudioCacheService() { }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands clients this service through its CacheServiceBinding interface, so bound clients
        // call the same map-delegating methods defined below.
        return new ServiceBinder<CacheServiceBinding>(this);
    }

    @Override
    public void onCreate() {
        // Guards against the map being null or the shared EMPTY instance, so that status listeners
        // and items are never attached to the shared object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap();
        }

        // Every status change in the map is broadcast as STATUS_CHANGE and then forwarded to the
        // bound client's listener, if one is set.
        cacheMap.setStatusListener(new StatusListener() {
            @Override
            public void setStatus(String url, CacheItem.CacheState status) {
                broadcastStatus(url, status);
                if (statusListener != null) statusListener.setStatus(url, status);
            }
        });

        if (downloaderReceiver == null) {
            // All four downloader actions share one filter with CATEGORY_DEFAULT, which matches
            // the category the helpers are expected to add to their broadcasts.
            IntentFilter filter = new IntentFilter("com.qualalio.nissasabyanmp3offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.qualalio.nissasabyanmp3offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualalio.nissasabyanmp3offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // The save state is reset when the receiver is registered, so a new service
                // instance starts with no save in flight.
                saving = false;
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualalio.nissasabyanmp3offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.qualalio.nissasabyanmp3offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFilename = "";
            }
        }

    }

    /**
     * From Android 13 (TIRAMISU), registration takes the RECEIVER_NOT_EXPORTED flag, which keeps
     * other apps' broadcasts from reaching these receivers; older versions use the two-argument
     * call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null, because the action string is dereferenced
        // directly.
        String action = intent.getAction();
        if (action.equals("com.qualalio.nissasabyanmp3offline.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.qualalio.nissasabyanmp3offline.AudioCache.action.SAVE_CACHE")) {
            // save - if passed filename then use it
            String filename = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // A missing or empty filename falls back to the default cache file, so a plain
                // SAVE_CACHE or LOAD_CACHE request works on that one file.
                filename = "com.qualalio.nissasabyanmp3offline_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.qualalio.nissasabyanmp3offline.AudioCache.action.LOAD_CACHE")) {
            // load - if passed filename then use it
            String filename = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.qualalio.nissasabyanmp3offline_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.qualalio.nissasabyanmp3offline.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.qualalio.nissasabyanmp3offline.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI");
            // OVERWRITE only decides whether download skips its already-cached shortcut; the
            // request sent on to FileDownloader always carries OVERWRITE false.
            boolean force = intent.getBooleanExtra("com.qualalio.nissasabyanmp3offline.extra.OVERWRITE", false);
            // autoplay when it's downloaded to disk
            boolean autoplay = intent.getBooleanExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY", false);
            download(uri, force, autoplay);
        }
        else if (action.equals("com.qualalio.nissasabyanmp3offline.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI");
            deleteCache(uri);
        }
        // START_NOT_STICKY means the system does not restart the service by itself after killing
        // it; it runs again only when a new start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // save cache to disk
        if (downloaderReceiver != null) {
            // The receivers are unregistered first, so results from helper jobs, including the
            // final save below, are not delivered to this instance.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }
        // The save has to come before cacheMap is set to null, because saveCache does nothing
        // without a map. It also does nothing if no file was ever loaded, since loadedFilename is
        // then still empty.
        saveCache(loadedFilename);
        // The listener is detached so that the discarded map no longer calls back into this
        // destroyed service.
        if (cacheMap != null) cacheMap.setStatusListener(null);
        cacheMap = null;
    }

    /**
     * Starts AudioCacheSaver with the whole map as a Parcelable extra. A repeat request for the
     * file that is already being saved is dropped, and a null or empty filename or a null map does
     * nothing.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FILENAME", filename);
                saving = true;
                savingFilename = filename;
                startService(intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the file unless that same file is already loading; the map
     * arrives later in the LOADED broadcast. A direct load also takes over any pending request for
     * the same name.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FILENAME", filename);
                loading = true;
                loadingFilename = filename;
                startService(intent);
                // cancel pending load request
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * The filename must be non-null. If nothing is loaded yet, the file is loaded directly. If
     * another file is loaded, that file is saved first and this one waits in pendingFilename. If
     * the same file is loaded, any pending switch is cancelled. An empty name does nothing.
     */
    public final void requestCache(String filename) {
        if (filename.length() > 0) {
            if (loadedFilename == null || loadedFilename.length() == 0) {
                loadCache(filename);
            } else if (!filename.equals(loadedFilename)) {
                pendingFilename = filename;
                saveCache(loadedFilename);
            }
            else {
                // cancel pending cache request
                pendingFilename = "";
            }
        }
    }

    @Override
    public final boolean containsItem(String url) {
        return cacheMap != null && cacheMap.containsItem(url);
    }

    @Override
    public final boolean isCached(String url) {
        return cacheMap != null && cacheMap.isCached(url);
    }

    /**
     * Returns true when the file was already on disk or a download was started. It returns false
     * for a null map, an empty URL or a disabled cache.
     */
    public final boolean download(String url, boolean force, boolean autoplay) {
        if (cacheMap != null && url != null && url.length() > 0) {
            // An item marked cached whose file is gone from disk falls through to a fresh download
            // instead of being reported as ALREADY_IN_CACHE.
            if (!force && isCached(url)) {
                String filepath = getFilePath(url);
                if (new File(filepath).exists()) {
                    // The item goes back to READY and ALREADY_IN_CACHE carries the existing path,
                    // so listeners can play the file straight away if autoplay was requested.
                    cacheMap.setStatus(url, CacheItem.CacheState.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI", url);
                    broadcastIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.TO_PATH", filepath);
                    broadcastIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcastIntent);
                    return true;
                }
            }
            // download file to media cache
            if (CacheSettings.isCacheEnabled()) {
                // The status moves to QUEUED before the downloader is started; the
                // FileDownloaderReceiver later moves it to DOWNLOADING and then DOWNLOADED,
                // CANCELLED or ERROR.
                cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
                String cacheDirectory = getCacheDirectory();
                // The cache directory is created if needed before the path is built, because the
                // downloader writes straight into it.
                new File(cacheDirectory).mkdirs();
                String filename = createFilePath(url);
                // The new path is stored in the map first and TO_PATH is then read back with
                // getFilePath, so the downloader gets whatever path the map holds for the URL.
                cacheMap.setFilePath(url, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI", url);
                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.TO_PATH", getFilePath(url));
                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.qualalio.nissasabyanmp3offline.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.qualalio.nissasabyanmp3offline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String url) {
        return cacheMap != null ? cacheMap.getCacheItem(url) : CacheItem.empty();
    }

    /**
     * Returns true as soon as a cached item is found, even though the actual delete runs
     * asynchronously and its outcome comes later as a DELETED or ERROR broadcast. It returns false
     * when the cache is disabled or the URL is not cached.
     */
    public final boolean deleteCache(String url) {
        if (cacheMap != null && url != null && url.length() > 0 && CacheSettings.isCacheEnabled()){
            boolean fileCached = isCached(url);
            if (fileCached) {
                final String filepath = getFilePath(url);
                if (filepath != null && filepath.length() > 0) {
                    final File file = new File(filepath);
                    if (file.exists()) {
                        // delete asynch
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean deleted) {
                                // A successful delete resets the item to not complete and READY,
                                // the same state used below when the file was already missing.
                                if (deleted) {
                                    cacheMap.setComplete(url, false);
                                    cacheMap.setStatus(url, CacheItem.CacheState.READY);
                                    broadcastDeleted(url, filepath);
                                }
                                else {
                                    // The error text comes from the app's string resources with
                                    // the file path filled in, and the URL goes in the FILE extra.
                                    String errMsg = getString(R.string.unable_to_delete_file, filepath);
                                    broadcastError(url, errMsg);
                                }
                            }
                        });
                        deleteTask.execute(filepath);
                    } else {
                        cacheMap.setComplete(url, false);
                        cacheMap.setStatus(url, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only an item whose status is DOWNLOADING gets a cancel request; QUEUED items and items in
     * any other state are left alone.
     */
    public final void cancelDownload(String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(url);
            if (status != CacheItem.CacheState.QUEUED && status == CacheItem.CacheState.DOWNLOADING) {
                // cancel loading the file
                Intent cancelIntent = new Intent("com.qualalio.nissasabyanmp3offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI", url);
                startService(cancelIntent);
            }
        }
    }

    void broadcastDeleted(String url, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.TO_PATH", filePath);
        sendBroadcast(broadcastIntent);
    }

    /**
     * These map operations are all forwarded to the current map, and after onDestroy they do
     * nothing because the map is null.
     */
    @Override
    public final void setComplete(String url, boolean complete) {
        if (cacheMap != null) {
            cacheMap.setComplete(url, complete);
        }
    }

    @Override
    public final void setProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    @Override
    public final void setItemState(String url, int progress, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setItemState(url, progress, state);
        }
    }

    @Override
    public final void setFilePath(String url, String filePath) {
        if (cacheMap != null) {
            cacheMap.setFilePath(url, filePath);
        }
    }

    @Override
    public final void setStatus(String url, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    @Override
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

    @Override
    public final String getFilePath(String url) {
        return cacheMap != null ? cacheMap.getFilePath(url) : "";
    }

    @Override
    public final String getUri(String filePath) {
        return cacheMap != null ? cacheMap.getUri(filePath) : "";
    }

    @Override
    public final String createFilePath(String url) {
        return cacheMap != null ? cacheMap.createFilePath(url) : "";
    }

    @Override
    public final CacheItem.CacheState getStatus(String url) {
        return cacheMap != null ? cacheMap.getStatus(url) : CacheItem.CacheState.NONE;
    }

    @Override
    public final void setStatusListener(CacheServiceBinding.StatusListener listener) {
        statusListener = listener;
    }
}
