/*
 * Runs playlist load, expand and save requests on a background IntentService worker and reports
 * each outcome by broadcast. LOAD reads a saved file and, if it is recent enough, makes it the
 * shared current playlist. EXPAND builds a new playlist from the current one plus four
 * string-array resources and can then save it. SAVE writes the current playlist to a file. Every
 * step records a PlaylistStatus both in a field and in private shared preferences, so other
 * components can poll progress through the static status helpers, while a CANCEL request is caught
 * in onStartCommand on the main thread and flags the running loader or expander.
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

public class Audio252334_PlaylistManager
  extends IntentService
{
/**
 * Actions name the requests this service accepts; every broadcast it sends uses CATEGORY_DEFAULT
 * and carries the file name, playlist id or status name in the extras below.
 */
public static final String ACTION_CANCEL = "com.qualalio.nissasabyanmp3offline.Audio252334.PlaylistManager.action.CANCEL";
public static final String ACTION_EXPAND = "com.qualalio.nissasabyanmp3offline.Audio252334.PlaylistManager.action.EXPAND";
public static final String ACTION_LOAD = "com.qualalio.nissasabyanmp3offline.Audio252334.PlaylistManager.action.LOAD";
public static final String ACTION_SAVE = "com.qualalio.nissasabyanmp3offline.Audio252334.PlaylistManager.action.SAVE";
public static final String BROADCAST_ERROR = "com.qualalio.nissasabyanmp3offline.Audio252334.PlaylistManager.broadcast.ERROR";
public static final String BROADCAST_PLAYLIST_EXPANDED = "com.qualalio.nissasabyanmp3offline.Audio252334.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
public static final String BROADCAST_PLAYLIST_LOADED = "com.qualalio.nissasabyanmp3offline.Audio252334.PlaylistManager.broadcast.PLAYLIST_LOADED";
public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.qualalio.nissasabyanmp3offline.Audio252334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
public static final String BROADCAST_PLAYLIST_SAVED = "com.qualalio.nissasabyanmp3offline.Audio252334.PlaylistManager.broadcast.PLAYLIST_SAVED";
public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
public static final String EXTRA_FILENAME = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME";
public static final String EXTRA_FILES_RES_ID = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILES_RES_ID";
public static final String EXTRA_MAX_AGE_MILLISECS = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
public static final String EXTRA_PLAYLIST_ID = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.PLAYLIST_ID";
public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
public static final String EXTRA_STATUS = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.STATUS";
public static final String EXTRA_TITLES_RES_ID = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TITLES_RES_ID";
public static final String EXTRA_TRACK_TYPES_RES_ID = "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
/**
 * Under this key the preferences file named PREF_NAME holds the name of the last PlaylistStatus
 * set.
 */
public static final String PREF_KEY_STATUS = "STATUS";
public static final String PREF_NAME = "com.qualalio.nissasabyanmp3offline.Audio252334.PlaylistManager";
/**
 * Shared with other components: LOAD and EXPAND replace it on success, while EXPAND and SAVE read
 * it as their input.
 */
private static Playlist currentPlaylist = null;
/**
 * Set only in onStartCommand when a cancel intent arrives; onHandleIntent checks it after loading
 * and before expanding.
 */
private volatile boolean cancelRequested ;
/**
 * These fields are written on the worker thread in onHandleIntent and read on the main thread by
 * onStartCommand and onDestroy; volatile makes those writes visible across threads.
 */
private volatile Playlist.PlaylistExpander playlistExpander ;
private volatile Playlist.PlaylistLoader playlistFile ;
/**
 * In-memory copy of the last status set; its name goes into EXTRA_STATUS of error and not-loaded
 * broadcasts, so those broadcasts must follow the matching setStatus call.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

public Audio252334_PlaylistManager()
  {
    super("Audio252334_PlaylistManager");
  }

static Playlist getCurrentPlaylist()
  {
    return Audio252334_PlaylistManager.currentPlaylist;
  }

/**
 * Reads the status persisted by setStatus, giving UNKNOWN when nothing is stored; valueOf throws
 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
 */
static PlaylistStatus getStatus(final ContextWrapper context) {
    SharedPreferences prefs;
    PlaylistStatus retval = null;

    retval = PlaylistStatus.UNKNOWN;
    prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREF_KEY_STATUS)) {
        retval = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      } else {
    
      }
    } else {
 
    }

    return retval;
  }

/**
 * Returns null unless the file opens and is recent enough. Each outcome is recorded through
 * setStatus as FRESH, STALE, NOT_FOUND, ERROR_LOADING or, for a cancelled open, CANCELLED_LOADING.
 */
private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
    long millisecs, now, lastModified;
    Playlist retval = null;

    // Kept in the field so a cancel or onDestroy on the main thread can mark this loader cancelled
    // while load runs.
    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile != null) {
      try {
        // The time is taken before loading, so the age is measured from the start of the read.
        now = System.currentTimeMillis();
        playlistFile.load(this, fileName);
        if (playlistFile.isCancelled() || playlistFile.isFailed()) {
          setStatus(playlistFile.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
                                               : PlaylistStatus.ERROR_LOADING);
        } else {
          lastModified = playlistFile.lastModified;
          // Example with the default one-day limit of 86,400,000 ms: a file written two hours
          // earlier gives 7,200,000 and is FRESH; one written 30 hours earlier gives 108,000,000
          // and is STALE. A lastModified later than now gives a negative age, which is STALE
          // unless the limit is non-positive.
          millisecs = now - lastModified;
          // A non-positive max age accepts the saved playlist whatever its age.
          if (  maxAgeMillisecs <= 0
            || (millisecs >= 0 && millisecs <= maxAgeMillisecs)) {
            retval = playlistFile.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException fnfe) {
        // FileNotFoundException is caught before its parent IOException, so a missing file is told
        // apart from a read error.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } else {

    }

    
    return retval;
  }

static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

/**
 * Needs a non-null playlist and a non-empty file name; on success it sets SAVED and broadcasts
 * PLAYLIST_SAVED with the file name, otherwise it ends in ERROR_SAVING and an error broadcast.
 */
private void savePlaylist(final Playlist playlist, final String fileName) {
    Intent intent;
    
    if (  playlist != null
       && fileName != null
       && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      // Assigned to the field so onDestroy can see it, though onDestroy leaves the loader alone
      // while the status is SAVING.
      playlistFile = new Playlist.PlaylistLoader(playlist);
      if (playlistFile != null) {
        try {
          playlistFile.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          intent = new Intent();
          intent.setAction(Audio252334_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(Audio252334_PlaylistManager.EXTRA_FILENAME, fileName);
          sendBroadcast(intent);
          // Returning here skips the error reporting below, which is reached when an argument
          // check fails or save throws.
          return;
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      } else {
        return;
      }
    } else {
    
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

/**
 * Updates the field first, then writes the name with commit, which writes synchronously, so a
 * getStatus call made after this returns reads the new value.
 */
private void setStatus(final PlaylistStatus newStatus) {
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    
    status = newStatus;

    prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_KEY_STATUS, newStatus.name());
        editor.commit();
      } else {

      }
    } else {

    }
  }

/**
 * Sends BROADCAST_ERROR with the current status name; the file name and playlist id extras are
 * added only when non-null.
 */
private void broadcastError(final String filename, final String playlistId) {
    Intent intent;

    intent = new Intent();
    intent.setAction(Audio252334_PlaylistManager.BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(Audio252334_PlaylistManager.EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(Audio252334_PlaylistManager.EXTRA_FILENAME, filename);
    } else {
  
    }
    if (playlistId != null) {
      intent.putExtra(Audio252334_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    } else {

    }

    sendBroadcast(intent);
  }

static boolean isExpanding (final ContextWrapper context) {
    return Audio252334_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
  }

/**
 * These helpers read the persisted status, so they reflect the last setStatus call even from a
 * context other than this service.
 */
static boolean isLoadingOrExpanding (final ContextWrapper context) {
    PlaylistStatus status;
    
    status = Audio252334_PlaylistManager.getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

static boolean isSavingOrExpanding (final ContextWrapper context) {
    PlaylistStatus status;
    
    status = Audio252334_PlaylistManager.getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

@Override
  public void onCreate() {
    super.onCreate();
  }

@Override
  public void onDestroy() {
    // A loader that is reading or writing is marked cancelled on shutdown, except while the status
    // is SAVING, when it is left as is.
    if (  status != PlaylistStatus.SAVING
	   && playlistFile != null
       && (  playlistFile.isReading()
          || playlistFile.isWriting())) {
      playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
    } else {

    }
    if (  playlistExpander != null
       && (  playlistExpander.isPending()
          || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    } else {

    }
    super.onDestroy();
  }

@Override
  protected void onHandleIntent(final Intent intent) {
    final Resources res;
    final String action, playlistId, fileName;
    final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
    final long maxAgeMillisecs;
    final boolean save;
    Playlist oldPlaylist, newPlaylist;
    Intent myIntent;

    if (intent != null) {
      action = intent.getAction();
      if (Audio252334_PlaylistManager.ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        fileName = intent.getStringExtra(Audio252334_PlaylistManager.EXTRA_FILENAME);
        // Without the extra the age limit is one day, DateUtils.DAY_IN_MILLIS.
        maxAgeMillisecs =
          intent.getLongExtra( Audio252334_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                               DateUtils.DAY_IN_MILLIS );
        if (  fileName != null
           && !"".equals(fileName)) {
          newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
          // Even a successfully loaded playlist is dropped if a cancel arrived during the load,
          // and the outcome is reported as CANCELLED_LOADING.
          if (  !cancelRequested
             && (  playlistFile == null
                || !playlistFile.isCancelled())
             && (  playlistExpander == null
                || !playlistExpander.isCancelled())) {
            if (newPlaylist != null) {
              oldPlaylist = newPlaylist;
              if (oldPlaylist != null) {
                myIntent = new Intent();
                myIntent.setAction(Audio252334_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before the broadcast goes out, so a receiver
                // that calls getCurrentPlaylist gets the new one.
                setCurrentPlaylist(newPlaylist);
                myIntent.putExtra(Audio252334_PlaylistManager.EXTRA_FILENAME, fileName);
                sendBroadcast(myIntent);
              } else {

              }
            } else {
              // The status extra carries whatever loadPlaylist set: STALE, NOT_FOUND or
              // ERROR_LOADING.
              myIntent = new Intent();
              myIntent.setAction(Audio252334_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
              myIntent.addCategory(Intent.CATEGORY_DEFAULT);
              myIntent.putExtra(Audio252334_PlaylistManager.EXTRA_STATUS, status.name());
              myIntent.putExtra(Audio252334_PlaylistManager.EXTRA_FILENAME, fileName);
              sendBroadcast(myIntent);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      } else if (Audio252334_PlaylistManager.ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works only on a playlist that is already current; with none it reports
        // ERROR_EXPANDING without a playlist id.
        oldPlaylist = Audio252334_PlaylistManager.getCurrentPlaylist();
        if (oldPlaylist != null) {
          playlistId = oldPlaylist.id;
          // Each resource id defaults to 0, and getStringArray then throws
          // Resources.NotFoundException, since 0 is not a valid resource id.
          filesResId =
            intent.getIntExtra( Audio252334_PlaylistManager.EXTRA_FILES_RES_ID,
                                0 );
          titlesResId =
            intent.getIntExtra( Audio252334_PlaylistManager.EXTRA_TITLES_RES_ID,
                                0 );
          descriptionsResId =
            intent.getIntExtra( Audio252334_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                                0 );
          trackTypesResId =
            intent.getIntExtra( Audio252334_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                                0 );
          fileName =
            intent.getStringExtra(Audio252334_PlaylistManager.EXTRA_FILENAME);
          // A null file name passes the empty-string test, so with the save flag set savePlaylist
          // still runs and reports ERROR_SAVING.
          save =
              !"".equals(fileName)
           && intent.getBooleanExtra( Audio252334_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                      false );
          if (cancelRequested) {
            newPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
          } else if (oldPlaylist != null) {
            res = getResources();
            if (res != null) {
              // Stored in the field before expand runs, so a cancel from the main thread can reach
              // it mid-expansion.
              playlistExpander =
                new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
              if (playlistExpander != null) {
                playlistExpander.description = oldPlaylist.description;
                playlistExpander.info = oldPlaylist.info;
                playlistExpander.creator = oldPlaylist.creator;
                playlistExpander.image = oldPlaylist.image;
              }
              newPlaylist =
                ( playlistExpander != null
                ? playlistExpander
                    .expand( res.getStringArray(filesResId),
                             res.getStringArray(titlesResId),
                             res.getStringArray(descriptionsResId),
                             res.getStringArray(trackTypesResId) )
                    .build()
                : null );
            } else {
              
              newPlaylist = null;
            }
          } else {
            
            newPlaylist = null;
          }
          
          // Cancellation is checked before the result, so a cancelled expander reports
          // CANCELLED_EXPANDING with the old playlist's id even if build returned a playlist.
          if (  playlistExpander != null
             && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (newPlaylist != null) {
              myIntent = new Intent();
              myIntent.setAction(Audio252334_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
              myIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(newPlaylist);
              myIntent.putExtra(Audio252334_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
              sendBroadcast(myIntent);
            } else {

            }
            
            // Saving comes after the EXPANDED broadcast, and savePlaylist then moves the status on
            // to SAVING and then SAVED or ERROR_SAVING.
            if (save) {
              savePlaylist(newPlaylist, fileName);
            } else {
     
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (Audio252334_PlaylistManager.ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // The current playlist may be null here, which savePlaylist reports as ERROR_SAVING.
        savePlaylist(Audio252334_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(Audio252334_PlaylistManager.EXTRA_FILENAME));
      } else if (Audio252334_PlaylistManager.ACTION_CANCEL.equals(action)) {

      } else {
        
      }
    } else {
      
    }
  }

@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // A cancel request stops the running load or expansion at once instead of waiting in the queue.
    if (  intent != null
       && Audio252334_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
      cancelRequested = true;
      if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
      } else {

      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      } else {
  
      }
      stopSelf();
    } else {

    }
    // The cancel intent is still handed on to the queue, where onHandleIntent does nothing for it.
    return super.onStartCommand(intent, flags, startId);
  }
}
