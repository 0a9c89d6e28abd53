/*
 * Runs playlist load, expand and save requests on a background worker thread and reports each
 * outcome by broadcast. It also keeps a status in SharedPreferences, so the static queries can
 * read it from any component. A load reads a file through PlaylistLoader, checks its age and, on
 * success, puts the result in the static currentPlaylist. Expand and save both work on that shared
 * playlist, so they need an earlier load or setCurrentPlaylist. A cancel request is acted on in
 * onStartCommand on the main thread, through the volatile storage, expander and cancelled fields,
 * while the worker may still be busy.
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
 * IntentService handles queued intents one at a time, in order, on a single worker thread. Cancel
 * is the exception, because onStartCommand acts on it as soon as it is delivered.
 */
public class Audio252331_PlaylistManager extends IntentService
{
	private static final String ACTION_BASE_NAME 		= "com.qualalio.nissasabyanmp3offline.Audio252331.PlaylistManager.action.";
	static final String ACTION_LOAD 					= ACTION_BASE_NAME + "LOAD";
	static final String ACTION_EXPAND 					= ACTION_BASE_NAME + "EXPAND";
	static final String ACTION_SAVE 					= ACTION_BASE_NAME + "SAVE";
	static final String ACTION_CANCEL		 			= ACTION_BASE_NAME + "CANCEL";

	static final String BROADCAST_BASE_NAME 			= "com.qualalio.nissasabyanmp3offline.Audio252331.PlaylistManager.broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED 		= BROADCAST_BASE_NAME + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED 	= BROADCAST_BASE_NAME + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED 	= BROADCAST_BASE_NAME + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED 		= BROADCAST_BASE_NAME + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR 				= BROADCAST_BASE_NAME + "ERROR";
	
	static final String PREFS_NAME						= "com.qualalio.nissasabyanmp3offline.Audio252331.PlaylistManager";
	static final String PREF_STATUS 					= "STATUS";
	
	static final String EXTRA_BASE_NAME					= "com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.";
	static final String EXTRA_STATUS					= EXTRA_BASE_NAME + "STATUS";
	static final String EXTRA_PLAYLIST_ID				= EXTRA_BASE_NAME + "PLAYLIST_ID";
	static final String EXTRA_FILENAME					= EXTRA_BASE_NAME + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS			= EXTRA_BASE_NAME + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID				= EXTRA_BASE_NAME + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID				= EXTRA_BASE_NAME + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID		= EXTRA_BASE_NAME + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID		= EXTRA_BASE_NAME + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING		= EXTRA_BASE_NAME + "SAVE_AFTER_EXPANDING";

	/**
	 * Mirrors the last value passed to setStatus. It is volatile because onDestroy reads it on the
	 * main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds the loader or expander of the running operation so that the main-thread callbacks can
	 * cancel it; each new load or save replaces storage.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	
	private static Playlist currentPlaylist = null;
	/**
	 * Nothing resets this flag, so once a cancel arrives every later load or expand in this
	 * service instance ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	public Audio252331_PlaylistManager()
	{
		super("Audio252331_PlaylistManager");
	}
	
	/**
	 * Returns a playlist only when the file exists, is not corrupt and is within maxAgeMillisecs;
	 * otherwise it returns null. A cancelled or failed read sets CANCELLED_LOADING or
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null)
		{
			try
			{
				// Takes the time before reading, so the time spent loading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.isFailed())
				{
					long lastModified = storage.lastModified;
					long age = now - lastModified;
					// A maxAge of zero or less turns the age check off, and a negative age counts
					// as stale. Example: with maxAge 86,400,000 (one day), a file modified 2 hours
					// ago has age 7,200,000 and is FRESH; one modified 25 hours ago is STALE, and
					// the method returns null.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
					{
						playlist = storage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else
				{
					setStatus(storage.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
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
	 * Only setStatus writes this key, and it always stores an enum name, so valueOf receives a
	 * valid constant. A missing key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips SAVING and goes straight to
		// ERROR_SAVING plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces storage with a writer. onDestroy leaves storage alone while the status is
			// SAVING, but a cancel request still marks it.
			storage = new Playlist.PlaylistLoader(playlist);
			boolean stateOkay = (storage != null);
			if (stateOkay)
			{
				// save the playlist
				try
				{
					storage.save(this, filename);
					// Sets SAVED before the broadcast, so a receiver that calls getStatus already
					// sees it.
					setStatus(PlaylistStatus.SAVED);
					
					// broadcast an Intent saying we saved the playlist!
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(savedIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					stateOkay = false;
				}
			}
			if (!stateOkay)
			{
				setStatus(PlaylistStatus.ERROR_SAVING);
				// broadcast a message describing the error
				broadcastError(filename, null);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcast a message describing the error
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the field and the preference together. commit() writes synchronously, so getStatus
	 * sees the new value before the next step runs.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field at call time, so every caller sets the failing status first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);	
		}
		sendBroadcast(errorIntent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		// EXPANDING counts as loading here, and isSavingOrExpanding counts it as saving as well.
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	

	@Override
	public void onDestroy()
	{
		// A write in progress is not marked cancelled, but a running or pending expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (storage != null && (storage.isReading() || storage.isWriting()))
			{
				storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// Sets LOADING before the filename check; every path below then overwrites it with
				// the final outcome.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename))
				{
					// On return, status already holds FRESH, STALE, NOT_FOUND, CANCELLED_LOADING
					// or ERROR_LOADING.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel request, a cancelled read or a cancelled expander all end as
					// CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on success, and the status
							// stays FRESH as set in loadPlaylist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					}
					else
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason, such as STALE or NOT_FOUND, so receivers can tell a
						// stale file from a missing one.
						errorIntent.putExtra(EXTRA_STATUS, status.name());
						errorIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(errorIntent);
					}
				}
				else
				{
					// set status to error
					setStatus(PlaylistStatus.ERROR_LOADING);
					// broadcast a message describing the error
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				final Playlist currentPlaylist = Audio252331_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					final String playlistId = currentPlaylist.id;
					
					// A missing extra gives 0. The ids are passed straight to getStringArray,
					// which throws Resources.NotFoundException for an id it cannot resolve, so
					// callers supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (
						!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
					);
					
					// Checks for a cancel before any resources are read, so an early cancel never
					// builds anything.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// expand the playlist using the current playlist
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander playlistExpander = expander;
								// Copies the current playlist's metadata, so the expanded playlist
								// keeps the same id, title, description, creator, info and image.
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.creator = currentPlaylist.creator;
								playlistExpander.info = currentPlaylist.info;
								playlistExpander.image = currentPlaylist.image;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// An expander cancelled part-way wins over a result that build may still have
					// returned.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before broadcasting, so receivers that
							// call getCurrentPlaylist get the expanded one.
							Audio252331_PlaylistManager.currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(expandedIntent);
						}

						// Saving comes after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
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
					// With no current playlist there is nothing to expand, and the error broadcast
					// has neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever the shared playlist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before super queues it for onHandleIntent.
	 * This lets a cancel reach work already in progress, and the queued cancel intent then does
	 * nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// if a playlist load is pending then cancel it
				cancelled = true;
				// Marks both the loader and the expander, since either one may belong to the
				// operation in progress.
				if (storage != null)
				{
					storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any expander that is
				// still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
