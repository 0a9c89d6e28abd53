/*
 * Loads, expands and saves playlists in a background intent service. LOAD, EXPAND and SAVE intents
 * are handled one at a time in onHandleIntent, while a CANCEL intent is also caught earlier in
 * onStartCommand so it can flag and stop work already in progress. Each result is sent out as a
 * broadcast carrying the filename, the playlist id or the status name. The loaded or expanded
 * playlist is kept in a static field that callers read with getCurrentPlaylist. EXPAND and SAVE
 * both work on whatever a prior LOAD or EXPAND stored there, so those intents must be sent after
 * one. Every status change is also written to shared preferences, so other components can query it
 * through getStatus and the is... helpers.
 */
package com.qualalio.nissasabyanmp3offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent on a single worker thread, while onStartCommand and onDestroy
 * run on the main thread; that split is why the cancel flag, loader and expander fields are
 * volatile.
 */
public class Audio252323_PlaylistManager extends IntentService {
	//* ================================================================
    public static class PlaylistManager {
	    /**
	     * Also passed to the superclass constructor as the name of the worker thread.
	     */
	    public static final String TAG = "Audio252323_PlaylistManager";
	    /**
	     * Serves both as the prefix of every action and broadcast name and as the name of the
	     * shared preferences file that holds the persisted status.
	     */
	    public static final String PLAYLIST_MANAGER_ID = "com.qualalio.nissasabyanmp3offline.Audio252323.PlaylistManager";
	    // prefix of the intent extras
	    public static final String EXTRA_PREFIX = "com.qualalio.nissasabyanmp3offline.PlaylistManager";
	    // intent data
	    public static final String ACTION_LOAD 			= PLAYLIST_MANAGER_ID + ".action.LOAD";
	    public static final String ACTION_EXPAND 		= PLAYLIST_MANAGER_ID + ".action.EXPAND";
	    public static final String ACTION_SAVE 			= PLAYLIST_MANAGER_ID + ".action.SAVE";
	    public static final String ACTION_CANCEL 		= PLAYLIST_MANAGER_ID + ".action.CANCEL";
	    public static final String EXTRA_PLAYLIST_ID						= EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	    public static final String EXTRA_FILENAME						= EXTRA_PREFIX + ".extra.FILENAME";
	    public static final String EXTRA_MAX_AGE_MILLISECS				= EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	    public static final String EXTRA_FILES_RES_ID					= EXTRA_PREFIX	+ ".extra.FILES_RES_ID";
	    public static final String EXTRA_TITLES_RES_ID					= EXTRA_PREFIX	+ ".extra.TITLES_RES_ID";
	    public static final String EXTRA_DESCRIPTIONS_RES_ID			= EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	    public static final String EXTRA_TYPES_RES_ID					= EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	    public static final String EXTRA_SAVE_AFTER_EXPANDING			= EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	    public static final String EXTRA_STATUS							= EXTRA_PREFIX + ".extra.STATUS";
	    // broadcasts
	    public static final String BROADCAST_PLAYLIST_LOADED			= PLAYLIST_MANAGER_ID + ".broadcast.PLAYLIST_LOADED";
	    public static final String BROADCAST_PLAYLIST_NOT_LOADED		= PLAYLIST_MANAGER_ID + ".broadcast.PLAYLIST_NOT_LOADED";
	    public static final String BROADCAST_PLAYLIST_EXPANDED			= PLAYLIST_MANAGER_ID + ".broadcast.PLAYLIST_EXPANDED";
	    public static final String BROADCAST_PLAYLIST_SAVED				= PLAYLIST_MANAGER_ID + ".broadcast.PLAYLIST_SAVED";
	    public static final String BROADCAST_ERROR						= PLAYLIST_MANAGER_ID + ".broadcast.ERROR";
	    /**
	     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an int, so it does not
	     * overflow before widening to long.
	     */
	    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    } // PlaylistManager
	//* ================================================================
    private static Playlist currentPlaylist;
    /**
     * Static, so all instances and callers share it; it stays null until a LOAD or EXPAND succeeds
     * or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    } // getCurrentPlaylist	
	//* ================================================================
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker thread; once set, it stays
     * true for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and save, and kept so that CANCEL and onDestroy can mark the current
     * file operation as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Reads the status persisted by setStatus rather than any instance field, so it works without
     * a running service; it returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PlaylistManager.PLAYLIST_MANAGER_ID, MODE_PRIVATE);
        if ((pref != null) && pref.contains("STATUS")) {
        	String statusName = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // Enum valueOf throws IllegalArgumentException if the stored name matches no
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(statusName);        	
        } // if
        return result;
    } // getStatus
    /**
     * Updates the in-memory field that broadcasts report and the shared copy that static callers
     * read; commit writes synchronously, so a reader right after this call sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        // preserve the status in a file to be readable from other Activity instances
        SharedPreferences pref = getSharedPreferences(PlaylistManager.PLAYLIST_MANAGER_ID, MODE_PRIVATE);
        if (pref != null) {
        	SharedPreferences.Editor editor = pref.edit();
        	if (editor != null) {
        		editor.putString("STATUS", status.name());
        		editor.commit();
            } // if
        } // if
    } // setStatus
	//* ================================================================
    public Audio252323_PlaylistManager() {
        super(PlaylistManager.TAG);
    } // constructor
    /**
     * All three helpers go by the persisted status, so they reflect the last status any instance
     * wrote.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio252323_PlaylistManager.getStatus(context);
        return ((status == PlaylistStatus.EXPANDING));
    } // isExpanding
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio252323_PlaylistManager.getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    } // isLoadingOrExpanding
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    } // isSavingOrExpanding
    static void setCurrentPlaylist(Playlist playlist) {
        Audio252323_PlaylistManager.currentPlaylist = playlist;
    } // setCurrentPlaylist
    @Override
    public void onCreate() {
        super.onCreate();
    } // onCreate
    @Override
    public void onDestroy() {
        // A loader used for saving is not cancelled, so a save in progress is allowed to finish
        // when the service is destroyed.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isReading() || this.loader.isWriting())) {
            this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        } // if
        // Only a running or pending expander is cancelled; one that has finished is left alone.
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        } // if
        super.onDestroy();
    } // onDestroy
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent is busy with the
            // earlier intent; the intent is still passed to super below and later reaches
            // onHandleIntent, whose CANCEL branch does nothing.
            if (PlaylistManager.ACTION_CANCEL.equals(action)) {
            	/*
                 * TASK CANCELLATION
                 */
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                } // if
                if (this.expander != null) {
                    this.expander.cancel();
                } // if
                // Stops the service once the queued work is done.
                this.stopSelf();
            } // if
        } // if
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand
    /*
     * working with the populated intent that started this service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PlaylistManager.ACTION_LOAD.equals(action)) {
        		this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
                // A missing extra falls back to one day; a value of zero or less later turns the
                // age check off.
                final long maxAgeMillies = intent.getLongExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                	// bad filename
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendErrorBroadcast(filename, null);        	        	
                    } else {
                    // filename is not null or blank
                	final Playlist playlist = this.loadPlaylist(filename, maxAgeMillies);
                	// Checks the service flag and both workers, since a cancel can land on
                	// whichever one exists, including an expander left from an earlier EXPAND.
                	if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
	            		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.sendErrorBroadcast(filename, null);        	        	
	                } else {
	                    if (playlist != null) {
	                    	if (playlist != null) {
	                    		final Intent broadcast = new Intent();
	                    		broadcast.setAction(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
	                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                            // Stored before the broadcast, so receivers that call
	                            // getCurrentPlaylist get the new playlist; the status stays FRESH
	                            // as set by loadPlaylist.
	                            currentPlaylist = playlist;
	                            broadcast.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
	                            this.sendBroadcast(broadcast);
	                    	} // if
	                    } else {
		                    final Intent broadcast = new Intent();
		                    broadcast.setAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                    // The status explains the miss: STALE, NOT_FOUND or ERROR_LOADING.
		                    broadcast.putExtra(PlaylistManager.EXTRA_STATUS, this.status.name());
		                    broadcast.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
		                    this.sendBroadcast(broadcast);
	                    } // if
	                } // if
                } // if
	        } else if (PlaylistManager.ACTION_EXPAND.equals(action)) {
        		this.setStatus(PlaylistStatus.EXPANDING);
	        	// Expansion works on the playlist stored by an earlier LOAD or EXPAND; without
	        	// one, this branch ends in ERROR_EXPANDING.
	        	final Playlist playlist = currentPlaylist;
	            Playlist expandedPlaylist = null;
        		boolean saveAfterExpanding = false;
	        	String playlistId = null;
	            if (playlist != null) {
	            	playlistId = playlist.id;
	            	// All four resource ids must be supplied; a missing extra yields 0, and
	            	// Resources.getStringArray throws Resources.NotFoundException for an id it
	            	// cannot resolve.
	            	final int filesResId = intent.getIntExtra(PlaylistManager.EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(PlaylistManager.EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(PlaylistManager.EXTRA_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this check but is
                    // then rejected by savePlaylist, which ends in ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    	saveAfterExpanding = true;
                    } // if
                    // A cancel that arrived before expansion began ends the intent at once,
                    // without building anything.
                    if (this.cancelled) {
	            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, playlistId);        	        	
                        return;
                    } else if (playlist != null) {
                    	final Resources resources = this.getResources();
    		            if (resources != null) {
    	        		    // The expander starts from the playlist's id and title and is then
    	        		    // given its description, creator, info and image, so the expanded
    	        		    // playlist keeps that metadata.
    	        		    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
    	    	            if (this.expander != null) {
    	    	            	final String[] files = resources.getStringArray(filesResId);
    	    	            	final String[] titles = resources.getStringArray(titlesResId);
    	    	            	final String[] descriptions = resources.getStringArray(descriptionsResId);
    	    	            	final String[] trackTypes = resources.getStringArray(trackTypesResId);
    	    		            this.expander.description = playlist.description;
    	    		            this.expander.creator = playlist.creator;
    	    		            this.expander.info = playlist.info;
    	    		            this.expander.image = playlist.image;
                				expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
    	                    } // if
	                    } // if
		            } // if
		            // Cancellation wins even if a playlist was built, so a cancelled expansion
		            // never replaces the current playlist.
		            if ((this.expander != null) && this.expander.isCancelled()) {
	            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    this.sendErrorBroadcast(null, playlistId);        	        	
	                } else if (expandedPlaylist != null) {
	                    this.setStatus(PlaylistStatus.EXPANDED);
	                    if (expandedPlaylist != null) {
	                    	final Intent broadcast = new Intent();
	                    	broadcast.setAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The expanded playlist replaces the loaded one for later EXPAND or
	                        // SAVE intents.
	                        currentPlaylist = expandedPlaylist;
	                        broadcast.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                        this.sendBroadcast(broadcast);
	                    } // if
	                    // Saving runs after the EXPANDED broadcast, so the status moves from
	                    // EXPANDED through SAVING to SAVED or ERROR_SAVING.
	                    if (saveAfterExpanding) {
	                    	this.savePlaylist(expandedPlaylist, filename);
	                    } // if	                        	                        	
	        		} else {
	            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    this.sendErrorBroadcast(null, playlistId);        	        	
	                } // if
	            } else {
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendErrorBroadcast(null, null);
	            } // if
	        } else if (PlaylistManager.ACTION_SAVE.equals(action)) {
        		this.setStatus(PlaylistStatus.SAVING);
	        	final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
                // With no current playlist or with a null or empty filename, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(playlist, filename);	        	
	        } else if (PlaylistManager.ACTION_CANCEL.equals(action)) {
	        } // if
        } // if
    } // onHandleIntent
    //* ================================================================
    /*
     * load a Playlist from a file with a specified filename
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillies) {
    	Playlist result = null; // assume failure
        /*
         * load the playlist only if it is not too old
         */
    	this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
        	try {
                // Taken before the load, so the time spent reading the file does not count toward
                // its age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!(this.loader.isCancelled() || this.loader.isFailed())) {
                	final long ageInMillies = now - this.loader.lastModified; 
                    // Example: with maxAge 86,400,000 and a file written two hours ago, age is
                    // 7,200,000, so the playlist is built and marked FRESH; a file dated in the
                    // future gives a negative age and is marked STALE, and maxAge 0 accepts any
                    // age.
                    if ((maxAgeMillies <= 0) || ((ageInMillies >= 0) && (ageInMillies <= maxAgeMillies))) {
                	    result = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    } // if
                } else {
                    // A loader cancelled during reading reports CANCELLED_LOADING; any other
                    // failure reported by the loader becomes ERROR_LOADING.
                    this.setStatus(this.loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
                        : PlaylistStatus.ERROR_LOADING);
                } // if
            } catch (final FileNotFoundException e) {
            	// Caught before IOException because FileNotFoundException is its subclass; a
            	// missing file becomes NOT_FOUND rather than ERROR_LOADING.
            	this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
            	e.printStackTrace();
            	this.setStatus(PlaylistStatus.ERROR_LOADING);
            } // try
        } // if
        return result;     
    } // loadPlaylist
    /*
     * save a Playlist under a specified filename
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
        		this.setStatus(PlaylistStatus.SAVING);
        		// A fresh loader wraps the playlist to write it, and it replaces any loader used
        		// for reading; onDestroy leaves it running while the status is SAVING.
        		this.loader = new Playlist.PlaylistLoader(playlist);
                if (this.loader != null) {
                	try {
                    	this.loader.save(this, filename);
                		this.setStatus(PlaylistStatus.SAVED);
                		// broadcast a signal that the playlist was successfully saved
                		final Intent broadcast = new Intent();
                		broadcast.setAction(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		broadcast.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
                		this.sendBroadcast(broadcast);
                		// Returns here on success so that the error handling below runs only after
                		// a failure.
                		return;
                	} catch (final IOException e) {
            			e.printStackTrace();
                    	// proceed to post-exception processing
                	} // try
                } else {
            		return;
                } // if
        } // if
        // post-exception processing
		this.setStatus(PlaylistStatus.ERROR_SAVING);
        // Reached for a null playlist, a null or empty filename, or an IOException while writing;
        // the status is set first so the error broadcast reports ERROR_SAVING.
        this.sendErrorBroadcast(filename, null);        	        	
    } // savePlaylist
	/*
	 * broadcast an error together with the current status
	 */
    private void sendErrorBroadcast(String filename, String playlistId) {
		// The broadcast always carries the name of the current status, so callers set the status
		// before calling this; the filename and playlist id are added only when they are non-null.
		final Intent broadcast = new Intent();
		broadcast.setAction(PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
		} // if
		if (playlistId != null) {
			broadcast.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		} // if
		this.sendBroadcast(broadcast);
    }

} // class Audio252323_PlaylistManager
