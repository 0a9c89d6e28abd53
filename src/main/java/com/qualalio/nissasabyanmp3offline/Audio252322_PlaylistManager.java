/*
 * Loads, expands and saves playlists on the worker thread of an IntentService, reporting each
 * outcome as a broadcast and persisting a status name in SharedPreferences. onHandleIntent
 * dispatches on the action: LOAD reads a file through Playlist.PlaylistLoader and rejects it if
 * too old, EXPAND builds a new playlist from string-array resources plus the metadata of the
 * static currentPlaylist, and SAVE writes currentPlaylist back out. EXPAND and SAVE therefore need
 * a prior successful LOAD or setCurrentPlaylist. CANCEL is handled in onStartCommand on the main
 * thread, setting volatile flags and loader or expander state that the worker checks after its
 * work.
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

public class Audio252322_PlaylistManager extends IntentService {

	/**
	 * Replaced on every load and save; volatile because onStartCommand and onDestroy read it on
	 * the main thread while the worker writes it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so it outlives a single service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist; only a successful load or expansion replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a CANCEL intent and never reset to false in this class, so later LOAD or EXPAND
	 * work in the same instance also reports cancellation.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the persisted STATUS preference and is sent as the STATUS extra of error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio252322_PlaylistManager() {
		// The name passed to the superclass names the IntentService worker thread.
		super("Audio252322_PlaylistManager");
	}

	/**
	 * The FILENAME and PLAYLIST_ID extras are added only when non-null, so receivers must cope
	 * with either one missing.
	 */
	private void broadcastError(String pathUri, String playlistId) {
		Intent broadCast = new Intent();
		broadCast.setAction("com.qualalio.nissasabyanmp3offline.Audio252322.PlaylistManager.broadcast.ERROR");
		broadCast.addCategory(Intent.CATEGORY_DEFAULT);
		broadCast.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.STATUS", status.name());
		if (pathUri != null) {
			broadCast.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME", pathUri);
		}
		if (playlistId != null) {
			broadCast.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(broadCast);
	}

	/**
	 * Returns null on any failure or when the file is too old, with the status recording which
	 * case occurred; only the FRESH branch creates a playlist.
	 */
	private Playlist loadPlaylist(String pathUri, long maxAge) {
		
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
		
			try {
				// The time is captured before loading so the time spent reading does not count
				// toward the file's age.
				long currentMillis = System.currentTimeMillis();
				
				playlistStore.load(this, pathUri);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					
					long fileAge = (currentMillis - playlistStore.lastModified);
			
					// A maxAge of zero or less disables the age check. With the one-day default of
					// 86400000 ms and a file modified two hours earlier, fileAge is 7200000, so
					// the file is FRESH. A lastModified in the future gives a negative age and
					// counts as STALE.
					if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
						playlist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else {
					setStatus(playlistStore.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
							: PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty path skips straight to ERROR_SAVING. An IOException from
	 * save also falls through to the error status and broadcast.
	 */
	private void savePlaylist(Playlist playlist, String pathUri) {
		if (playlist != null && pathUri != null && !"".equals(pathUri)) {
			setStatus(PlaylistStatus.SAVING);
			// Wrapping the playlist in a new loader replaces playlistStore, so a CANCEL arriving
			// during the save targets this writer.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, pathUri);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadCast = new Intent();
					broadCast.setAction("com.qualalio.nissasabyanmp3offline.Audio252322.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadCast.addCategory(Intent.CATEGORY_DEFAULT);
					broadCast.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME", pathUri);
					this.sendBroadcast(broadCast);
					
					// The early return keeps a successful save from reaching the error status and
					// broadcast below.
					return;
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		
		broadcastError(pathUri, null);
	}
	
	/**
	 * Runs on the worker thread, one queued intent at a time, so the load, expand and save
	 * branches never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		Playlist playlist = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.qualalio.nissasabyanmp3offline.Audio252322.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String pathUri = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME");
				// When the intent carries no max age, one day is used.
				final long maxAge = intent.getLongExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (pathUri != null && !"".equals(pathUri)) {

					// attempt to load the playlist from storage
					
					playlist = loadPlaylist(pathUri, maxAge);
					
					// Any cancellation source wins over the result: even a playlist that did load
					// is discarded and CANCELLED_LOADING is reported. The expander check covers an
					// EXPAND cancelled earlier in this instance.
					if (!cancelled && ((playlistStore == null || !playlistStore.isCancelled()) &&
								(playlistExpander == null || !playlistExpander.isCancelled()))) {
						if (playlist != null) {
		               		if (playlist != null) {
		               			Intent broadCast = new Intent();
		               			broadCast.setAction("com.qualalio.nissasabyanmp3offline.Audio252322.PlaylistManager.broadcast.PLAYLIST_LOADED");
		               			broadCast.addCategory(Intent.CATEGORY_DEFAULT);
		               			
		               			// Assigned only on success, so a failed load keeps the previous
		               			// current playlist.
		               			currentPlaylist = playlist;
		               			broadCast.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME", pathUri);
		               			this.sendBroadcast(broadCast);
		               		}
						}
						else {
			            	// broadcast that the playlist was not loaded
	               			Intent broadCast = new Intent();
	               			broadCast.setAction("com.qualalio.nissasabyanmp3offline.Audio252322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	               			broadCast.addCategory(Intent.CATEGORY_DEFAULT);
	               			// The status tells receivers why nothing loaded, for example
	               			// NOT_FOUND, STALE or ERROR_LOADING.
	               			broadCast.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.STATUS", status.name());
	               			broadCast.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME", pathUri);
	               			this.sendBroadcast(broadCast);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(pathUri, null);
					}
				}
				else {
					// Reached when the FILENAME extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(pathUri, null);
				}
			}
			else if ("com.qualalio.nissasabyanmp3offline.Audio252322.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				playlist = null;
				// The static is copied into a local so a concurrent setCurrentPlaylist cannot swap
				// the source partway through the expansion.
				final Playlist startingPlaylist = currentPlaylist;
				if (startingPlaylist != null) {
	 
					final String startingPlaylistId = startingPlaylist.id;
					final int filesResId = intent.getIntExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String resultPlaylistPathUri = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME");
					boolean bSaveAfter = false;
					// A null filename still reads the save flag; savePlaylist then rejects the
					// null path and reports ERROR_SAVING.
					if (!"".equals(resultPlaylistPathUri)) {
						bSaveAfter = intent.getBooleanExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, startingPlaylist.id);
						return;
					}
					else if (startingPlaylist != null) {
			    		final Resources resources = getResources();

			    		if (resources != null) {
			    			// Metadata is carried over from the source playlist so the expanded
			    			// one keeps its creator, info, description and image.
			    			playlistExpander = new Playlist.PlaylistExpander(startingPlaylist.id, startingPlaylist.title);
			    			if (playlistExpander != null) {
			    				final String[] files = resources.getStringArray(filesResId);
				    			final String[] titles = resources.getStringArray(titlesResId);
				    			final String[] descriptions = resources.getStringArray(descriptionsResId);
				    			final String[] trackTypes = resources.getStringArray(trackTypesResId);
		    			
		    			    	playlistExpander.creator = startingPlaylist.creator;
		    			    	playlistExpander.info = startingPlaylist.info;
		    			    	playlistExpander.description = startingPlaylist.description;
		    			    	playlistExpander.image = startingPlaylist.image;
			    			
		    			    	// The four arrays come from the resource ids in the intent and are
		    			    	// passed in the order files, titles, descriptions, track types.
		    			    	playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
			    			}
			    		}
			    	}
					// Cancellation is checked before the result, so a cancelled expansion is
					// reported as cancelled even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// playlist expander was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, startingPlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
	               			Intent broadCast = new Intent();
	               			broadCast.setAction("com.qualalio.nissasabyanmp3offline.Audio252322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	               			broadCast.addCategory(Intent.CATEGORY_DEFAULT);
	               			
	               			// Replacing the current playlist here means a later SAVE action writes
	               			// the expanded playlist.
	               			currentPlaylist = playlist;
	               			broadCast.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	               			this.sendBroadcast(broadCast);
						}
						// The save runs after the EXPANDED broadcast, so the persisted status
						// moves from EXPANDED on to SAVING and then SAVED or ERROR_SAVING.
						if (bSaveAfter) {
							savePlaylist(playlist, resultPlaylistPathUri);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, startingPlaylistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so neither a filename
					// nor an id is broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.qualalio.nissasabyanmp3offline.Audio252322.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String pathUri = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME");
				// If no playlist has been loaded or expanded, savePlaylist receives null and
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, pathUri);
			}
			else if ("com.qualalio.nissasabyanmp3offline.Audio252322.PlaylistManager.action.CANCEL".equals(action)) {
				// no-op... this is sent via startService() which is handled by onStartCommand(... )
			}
		}
	}

	// load info
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status, so any component can query it without binding to the service; it
	 * returns UNKNOWN if the status was never written. valueOf expects a constant name as written
	 * by setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.qualalio.nissasabyanmp3offline.Audio252322.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));

			}
		}
		
		return playlistStatus;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These helpers depend on getStatus, so they reflect the last status any instance committed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.LOADING ||
			currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.SAVING ||
			currentStatus == PlaylistStatus.EXPANDING;
	}
	
	// status info
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first for broadcasts; commit() writes synchronously, so getStatus sees
		// the new value as soon as this returns.
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences("com.qualalio.nissasabyanmp3offline.Audio252322.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	// process maintenance
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL runs here on the main thread before the intent is queued, so it can interrupt
			// work already running on the worker thread. The loader is cancelled by setting its
			// state directly and the expander through cancel().
			if ("com.qualalio.nissasabyanmp3offline.Audio252322.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		
		// A reader or writer still active at destruction is cancelled, except while saving, so
		// teardown does not interrupt a save.
		if (status != PlaylistStatus.SAVING && playlistStore != null &&
				(playlistStore.isReading() || playlistStore.isWriting())) {
			playlistStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() ||
			playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
