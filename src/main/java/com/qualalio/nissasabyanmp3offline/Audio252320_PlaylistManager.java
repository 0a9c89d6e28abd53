/*
 * Loads, expands and saves one shared playlist in the background, driven by the action string on
 * each incoming intent. onHandleIntent runs LOAD, EXPAND and SAVE requests on the worker thread,
 * keeps the result in the static currentPlaylist and reports each outcome by broadcast. Each
 * status change goes through setStatus, which also persists the status name in private
 * SharedPreferences so the static getStatus helpers can query it from any context. A CANCEL intent
 * takes effect in onStartCommand by flagging the service and cancelling the active loader or
 * expander, and onDestroy cancels them too. EXPAND works on whatever playlist a prior LOAD or
 * setCurrentPlaylist stored.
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

public class Audio252320_PlaylistManager
  extends IntentService
{
  /**
   * Being static, this outlives each service instance and is shared with callers. Within this
   * service it is replaced only by a successful load or expansion.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set from onStartCommand and read on the worker thread, hence volatile. Nothing here resets it,
   * so later intents handled by the same instance also see it as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * The active expander and loader are held so that onStartCommand and onDestroy can cancel them
   * from another thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader storage;
  /**
   * This in-memory copy feeds the broadcast extras, while the static queries read the persisted
   * copy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio252320_PlaylistManager()
  {
    super("Audio252320_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Returns a playlist only when the file was read completely and is fresh enough. Every other
   * outcome returns null and leaves the reason in status.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    Playlist playlist = null;
    this.storage = new Playlist.PlaylistLoader();
    if (this.storage != null) {
      try
      {
        long now = System.currentTimeMillis();
        this.storage.load(this, fileName);
        // A cancelled or failed read returns null with CANCELLED_LOADING or ERROR_LOADING.
        if ((!this.storage.isCancelled()) && (!this.storage.isFailed()))
        {
          long age = now - this.storage.lastModified;
          // A maxAge of zero or less disables the age check, and a negative age (a modification
          // time in the future) counts as stale. Example: with maxAge of one day, a file modified
          // 25 hours ago gives STALE and null.
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.storage.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else
        {
          setStatus(this.storage.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
              : PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads only from preferences, so it reflects the last status any instance committed, even after
   * the service has stopped. A stored name that is not a PlaylistStatus constant makes valueOf
   * throw.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.qualalio.nissasabyanmp3offline.Audio252320.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return defaultStatus;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Sends PLAYLIST_SAVED on success. A null playlist, a null or empty name, or an IOException all
   * end in ERROR_SAVING plus an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.storage = new Playlist.PlaylistLoader(playlist);
      if (this.storage == null) {
        return;
      }
      try
      {
        this.storage.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.qualalio.nissasabyanmp3offline.Audio252320.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(savedIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * commit writes synchronously, so a status query made right after this call sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.qualalio.nissasabyanmp3offline.Audio252320.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The status extra carries the current status, so setStatus must run before this method is
   * called.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.qualalio.nissasabyanmp3offline.Audio252320.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      errorIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(errorIntent);
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish. Otherwise, any read or write in progress is marked
    // cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) && ((this.storage.isReading()) || (this.storage.isWriting()))) {
      this.storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    boolean saveAfterExpanding = false;
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.qualalio.nissasabyanmp3offline.Audio252320.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME");
        // If the MAX_AGE extra is missing, the maximum age defaults to one day.
        long maxAge = intent.getLongExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // Any cancel signal seen after the load wins over its result, even when a playlist was
          // loaded.
          if ((!this.cancelled) && ((this.storage == null) || (!this.storage.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.qualalio.nissasabyanmp3offline.Audio252320.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(loadedIntent);
            }
            else
            {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.qualalio.nissasabyanmp3offline.Audio252320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory("android.intent.category.DEFAULT");
              // The status extra tells receivers why nothing loaded, for example STALE, NOT_FOUND
              // or ERROR_LOADING.
              notLoadedIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.STATUS", this.status.name());
              notLoadedIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(notLoadedIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if ("com.qualalio.nissasabyanmp3offline.Audio252320.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          // The id is captured up front so that the error broadcasts name the playlist that was
          // being expanded.
          String playlistId = playlist.id;
          int filesResId = intent.getIntExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME");
          // Saving needs the SAVE_AFTER_EXPANDING flag. A missing name still passes this check and
          // later ends in ERROR_SAVING inside savePlaylist.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            expandedPlaylist = null;
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                // Metadata is copied from the current playlist so the expanded playlist keeps it
                // alongside the tracks built from the four resource arrays.
                playlistExpander.description = playlist.description;
                playlistExpander.creator = playlist.creator;
                playlistExpander.info = playlist.info;
                playlistExpander.image = playlist.image;
                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Cancellation during expand or build takes priority over a built result.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.qualalio.nissasabyanmp3offline.Audio252320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            // The expanded playlist replaces the loaded one before the broadcast, so receivers
            // that call getCurrentPlaylist already see it.
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            sendBroadcast(expandedIntent);
            if (saveAfterExpanding) {
              // The save runs on the same worker thread after the EXPANDED broadcast, and it moves
              // the status on to SAVING and then SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, fileName);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.qualalio.nissasabyanmp3offline.Audio252320.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again itself, and a null currentPlaylist leads to ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.qualalio.nissasabyanmp3offline.Audio252320.PlaylistManager.action.CANCEL".equals(action))
      {
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is handled here because onHandleIntent processes queued intents one at a time, so a
    // cancel handled there would wait behind the work it is meant to stop.
    if ((intent != null) && ("com.qualalio.nissasabyanmp3offline.Audio252320.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.storage != null) {
        this.storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // stopSelf triggers onDestroy, which also cancels the loader and expander. The intent is
      // still passed to super, so it is also queued for onHandleIntent.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
