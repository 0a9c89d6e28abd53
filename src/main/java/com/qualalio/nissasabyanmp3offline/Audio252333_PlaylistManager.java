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
 * Saves, loads, and expands playlists in a background service.
 * 
 * <P>Results are reported by broadcasts. The last status is also kept
 * in the shared preferences, where {@link #getStatus(ContextWrapper)}
 * reads it.
 */
public class Audio252333_PlaylistManager extends IntentService {
	/**
	 * The broadcast sent when the current playlist has been saved.
	 *
	 * <P>The following extra is included: The name of the file that
	 * was saved, as a <CODE>String</CODE>, keyed to EXTRA_FILENAME.
	 */
	public static final String BROADCAST_SAVED =
		"com.qualalio.nissasabyanmp3offline.Audio252333.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * The broadcast sent when the current playlist has been expanded.
	 *
	 * <P>The following extra is included: The ID of the expanded playlist,
	 * as a <CODE>String</CODE>, keyed to EXTRA_PLAYLIST_ID.
	 */
	public static final String BROADCAST_EXPANDED =
		"com.qualalio.nissasabyanmp3offline.Audio252333.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * The broadcast sent when an error occurs.
	 *
	 * <P>The following extras are included:<ul>
	 * <li>The status causing the error, as a <CODE>String</CODE>, keyed
	 * to EXTRA_STATUS</li>
	 * <li>If known, the name of the file that was being loaded or saved, as
	 * a <CODE>String</CODE>, keyed to EXTRA_FILENAME</li>
	 * <li>If known, the ID of the playlist being expanded, as a
	 * <CODE>String</CODE>, keyed to EXTRA_PLAYLIST_ID</li></ul>
	 */
	public static final String BROADCAST_ERROR =
		"com.qualalio.nissasabyanmp3offline.Audio252333.PlaylistManager.broadcast.ERROR";
	/**
	 * The broadcast sent when a saved playlist has been loaded.
	 *
	 * <P>The following extras are included:<ul>
	 * <li>The name of the file that was loaded, as
	 * a <CODE>String</CODE>, keyed to EXTRA_FILENAME</li></ul>
	 */
	public static final String BROADCAST_LOADED =
		"com.qualalio.nissasabyanmp3offline.Audio252333.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * The broadcast sent when a saved playlist could not be loaded.
	 *
	 * <P>The following extras are included:<ul>
	 * <li>The status, as a <CODE>String</CODE>, keyed to EXTRA_STATUS</li>
	 * <li>The name of the file that could not be loaded, as
	 * a <CODE>String</CODE>, keyed to EXTRA_FILENAME</li></ul>
	 */
	public static final String BROADCAST_NOT_LOADED =
		"com.qualalio.nissasabyanmp3offline.Audio252333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Action for an Intent that cancels the running load, expand, or save
	 * operation and stops this service.
	 */
	public static final String ACTION_CANCEL =
		"com.qualalio.nissasabyanmp3offline.Audio252333.PlaylistManager.action.CANCEL";
	/**
	 * Action for an Intent that loads the playlist saved in the file named
	 * by EXTRA_FILENAME, replacing the current playlist.
	 *
	 * <P>If the playlist is loaded successfully, a broadcast
	 * (see {@link #BROADCAST_LOADED BROADCAST_LOADED}) goes out.
	 * A file older than EXTRA_MAX_AGE_MILLISECS is not loaded.
	 */
	public static final String ACTION_LOAD =
		"com.qualalio.nissasabyanmp3offline.Audio252333.PlaylistManager.action.LOAD";
	/**
	 * Action for an Intent that saves the current playlist to the file
	 * named by EXTRA_FILENAME.
	 */
	public static final String ACTION_SAVE =
		"com.qualalio.nissasabyanmp3offline.Audio252333.PlaylistManager.action.SAVE";
	/**
	 * Action for an Intent that expands the current playlist.
	 *
	 * <P>The following extras are read:<ul>
	 * <li>The resource ID of the files string array in the app resources,
	 * as an <CODE>int</CODE>, keyed to EXTRA_FILES_RES_ID</li>
	 * <li>The resource ID of the titles string array in the app resources,
	 * as an <CODE>int</CODE>, keyed to EXTRA_TITLES_RES_ID</li>
	 * <li>The resource ID of the descriptions string array in the app
	 * resources, as an <CODE>int</CODE>, keyed to EXTRA_DESCRIPTIONS_RES_ID</li>
	 * <li>The resource ID of the item types string array in the app
	 * resources, as an <CODE>int</CODE>, keyed to EXTRA_TRACK_TYPES_RES_ID</li>
	 * <li>The name of the file to which the playlist should be saved,
	 * as a <CODE>String</CODE>, keyed to EXTRA_FILENAME. This only needs to
	 * be set if EXTRA_SAVE_AFTER_EXPANDING is set to true</li>
	 * <li>A <CODE>boolean</CODE> determining whether the playlist should be
	 * saved after expanding, keyed to EXTRA_SAVE_AFTER_EXPANDING. The default
	 * is <CODE>false</CODE>; if it is <CODE>true</CODE>, then EXTRA_FILENAME
	 * should be set</li></ul>
	 */
	public static final String ACTION_EXPAND =
		"com.qualalio.nissasabyanmp3offline.Audio252333.PlaylistManager.action.EXPAND";
	/**
	 * The name of the file a playlist is loaded from or saved to, as a
	 * <CODE>String</CODE>.
	 */
	public static final String EXTRA_FILENAME =
		"com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME";
	/**
	 * The maximum age in milliseconds of a saved playlist that is loaded,
	 * as a <CODE>long</CODE>. Older files are stale. The default is one day;
	 * a value of 0 or less turns the check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The resource ID of the String array of files used when expanding
	 * a playlist.
	 */
	public static final String EXTRA_FILES_RES_ID =
		"com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * The resource ID of the String array of titles used when expanding
	 * a playlist.
	 */
	public static final String EXTRA_TITLES_RES_ID =
		"com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * The resource ID of the String array of descriptions used when
	 * expanding a playlist.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * The resource ID of the String array of track types used when
	 * expanding a playlist.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Whether a newly expanded playlist should be saved to the file named
	 * by EXTRA_FILENAME after expanding.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The ID of the playlist that was expanded or was being expanded.
	 */
	public static final String EXTRA_PLAYLIST_ID =
		"com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The name of the status of this service at the time of the broadcast.
	 */
	public static final String EXTRA_STATUS =
		"com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.STATUS";
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers through
	 * setCurrentPlaylist and getCurrentPlaylist. It is replaced only after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only by ACTION_CANCEL and never cleared in this class. LOAD and EXPAND check it; SAVE
	 * does not.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields, not locals, so the main thread can cancel the running load, expand or save.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * The name is given to the worker thread. UNKNOWN is held only in memory; the preferences keep
	 * their old value until the first setStatus.
	 */
	public Audio252333_PlaylistManager() {
		super("Audio252333_PlaylistManager");
		// default value
		status = PlaylistStatus.UNKNOWN;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// cancel a running load, unless the playlist is being saved
		if(status != PlaylistStatus.SAVING
			&& playlistLoader != null
			&& (playlistLoader.isReading() || playlistLoader.isWriting()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if(playlistExpander != null
			&& (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * Handles a load, expand, or save Intent on the worker thread and
	 * broadcasts the result.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time, in order, on the worker thread. A null Intent does
		// nothing.
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 × 60 × 60 × 1000 = 86400000 ms, one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
				// A null or empty name goes to ERROR_LOADING without touching the file system.
				if(fileName != null && !"".equals(fileName))
				{
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
					// report a cancellation instead of the result
					if(cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if(loadedPlaylist != null)
					{
						if(loadedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// On success the status stays FRESH, as loadPlaylist set it.
							currentPlaylist = loadedPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						// not loaded; the status tells why
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcast);
					}
				}
				// fileName was "" or null
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot, so a setCurrentPlaylist call during the expand does not
				// change the playlist being expanded.
				Playlist playlistToExpand = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlistToExpand != null)
				{
					String playlistId = playlistToExpand.id;
					// All four array IDs must be set; 0 is what a missing extra yields.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandToFileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null name passes this check. savePlaylist then rejects it with
					// ERROR_SAVING.
					if(!"".equals(expandToFileName))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if(playlistToExpand != null)
					{
						Resources res = getResources();
						if(res != null)
						{
							// A new expander for each Intent; the field lets onStartCommand and
							// onDestroy cancel it.
							playlistExpander = new Playlist.PlaylistExpander(playlistId, playlistToExpand
								.title);
							if(playlistExpander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] itemTypes = res.getStringArray(trackTypesResId);
								// Playlist-level fields are copied so the expanded playlist keeps
								// them.
								playlistExpander.description =
									playlistToExpand.description;
								playlistExpander.creator =
									playlistToExpand.creator;
								playlistExpander.info =
									playlistToExpand.info;
								playlistExpander.image =
									playlistToExpand.image;
	
								// Blocks the worker thread. A cancel that arrives meanwhile is
								// caught by the isCancelled check below.
								expandedPlaylist = playlistExpander.expand(files,
									titles, descriptions, itemTypes).build();
							}
						}
					}
					// report a cancellation of the expander instead of the result
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if(expandedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before saving, so the save writes the expanded playlist.
							// EXPANDED is broadcast before the save result.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						// After a save the status ends as SAVED or ERROR_SAVING, not EXPANDED.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, expandToFileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
				}
				else
				{
					// There was no current playlist, so the error carries no ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or file name ends in ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, fileName);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// nothing to do here; cancelling is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// a cancel Intent takes effect at once, while the current
		// operation is still running on the worker thread
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if(playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stops the service even with Intents still queued, which leads to onDestroy.
			stopSelf();
		}
		// The cancel Intent is queued too and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	// reads the last status saved in the shared preferences
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(
			"com.qualalio.nissasabyanmp3offline.Audio252333.PlaylistManager",
			Context.MODE_PRIVATE);
		if(pref != null && pref.contains("STATUS"))
		{
			returnStatus = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return returnStatus;
	}
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * These checks read the stored status, not the live field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	// Returns null if the file is missing, stale, unreadable or the
	// loading was cancelled; the status is set accordingly.
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null)
		{
			try {
				// The time is taken before open, so the time spent opening does not count toward
				// the file's age.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// A failed or cancelled open returns null with ERROR_LOADING or CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed())
				{
					setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
						: PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					long lastModifiedMillis = playlistLoader.lastModified;
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old, the
					// file is STALE. A negative age, from a timestamp later than now, is stale
					// too.
					long millisClosedAndNow = currentTime - lastModifiedMillis;
					if(maxAgeMillis > 0 && (millisClosedAndNow < 0 || millisClosedAndNow > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	private void savePlaylist(Playlist playlistToSave, String fileName)
	{
		if (playlistToSave != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so a loader from an earlier load is no longer the one cancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if(playlistLoader != null)
			{
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(broadcast);
					// Returning here skips the error broadcast below.
					return;
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// the arguments were invalid or the saving failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	// keeps the status in memory and in the shared preferences
	private void setStatus(PlaylistStatus status)
	{
		// The parameter shadows the field; this.status is the one stored.
		this.status = status;
		SharedPreferences pref = getSharedPreferences(
			"com.qualalio.nissasabyanmp3offline.Audio252333.PlaylistManager",
			Context.MODE_PRIVATE);
		if(pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes at once, so getStatus in other components sees the new value as
				// soon as this returns. It blocks, which is fine on the worker thread.
				editor.commit();
			}
		}
	}
	// broadcasts the current status as an error, with the file name and
	// playlist ID when they are given
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers set the status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
}
