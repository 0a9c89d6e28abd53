/*
 * Drives a playlist screen: a RecyclerView of tracks, a bar of player controls, and context and
 * options menus that act on tracks. Playback runs in AudioService and downloads run in
 * AudioCacheService; onStart binds both and registers four broadcast receivers, and onStop undoes
 * all of it. A playlist is either built at once from resource arrays or loaded and expanded by
 * Audio252331_PlaylistManager, which hands it back through its static current-playlist slot and a
 * broadcast. Each new playlist goes through mergePlaylist and refreshPlaylistAdapter, and then
 * CacheCleanupTask brings the cache flags into line with the files on disk. Track info uses dialog
 * 3 as a progress dialog while a loader runs, and dialog 2 to show the result; shuffle and repeat
 * modes persist in shared preferences.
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
import android.content.res.AssetFileDescriptor;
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
import android.text.format.DateUtils;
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
 * Serves as the click listener for every player button, and as PlaylistAdapter's listener for row
 * taps and row long presses.
 */
public class Audio252331 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackLongPressListener {

	private static boolean firstLaunch = true;
	/**
	 * Shared by every instance; it is used only to answer isParentReachable for the "material"
	 * theme.
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

	private int toolbarColor;
	/**
	 * Holds the last text passed to setTrackTitleText. It is saved across recreation and compared
	 * with the no_track string to decide whether the title should be cleared.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set on connection and checked in onStop, so unbindService is called on the cache connection
	 * only after it has connected.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Holds at most one cleanup task. runCacheTask cancels the old task before it starts a new
	 * one, and onStop cancels the running task.
	 */
	private CacheCleanupTask cacheCleanupTask;
	/**
	 * The inflated layout of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads the
	 * scroll position from it.
	 */
	private View trackInfoView;

	// State variables for the track info dialog box.
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// The track item that we're fetching info for. Only one can be fetched at a time.
	AudioItem pendingTrackInfoItem;
	/**
	 * The metadata loader that is running, if any. The cancel listener of dialog 3 and onDestroy
	 * cancel it, and showTrackInfo drops it once a result arrives.
	 */
	TrackInfoLoader trackInfoTask;

	// Stream URL that is not queried for Shoutcast information again.
	volatile String lastBadHtml;

	/**
	 * Indicate whether the playlist can be expanded. If false, then we don't need to
	 * save the playlist state because it will never change from the resource files.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a create without saved state. The first of onServiceConnected or
	 * refreshPlaylistAdapter that has both a playlist and a service consumes it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can start the spinner later. The flag is also saved across recreation.
	 */
	private boolean refreshSpinning;

	/**
	 * Indicate whether the Refresh action is available.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open; its OK button and its cancel clear it. When this is saved as
	 * true, onCreate asks for a playlist load with a max age of 0 instead of one day.
	 */
	boolean showingTrackInfo;

	/**
	 * The main object representing the playlist.
	 */
	private Playlist playlist;
	private CacheServiceBinding cacheServiceConnectionTarget;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Only one of these buttons is visible at any one time.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Stays -1 until onCreate fills it with LabelHelper's default label id. Share actions use the
	 * label text when they have nothing else to say.
	 */
	int appNameRes = -1;

	// Runtime permissions state.
	private int pendingPermissionRequest = -1;
	/**
	 * Together with pendingPermissionRequest, this records a ringtone-type action that waits on a
	 * permission. The request is the menu group (1 ringtone, 2 notification, 3 alarm) and doubles
	 * as the permission request code; the extra is the playlist position. Both are -1 when nothing
	 * is pending.
	 */
	private int pendingPermissionExtra = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast, created on first use and then reused. Quick repeated shuffle or repeat
	 * toggles replace its text instead of stacking new toasts.
	 */
	private Toast toast = null;
	/**
	 * Starting tints only. applyToolbarColors, called from onCreate and from onToolbarSwatchReady,
	 * replaces both before the indicators are drawn.
	 */
	private int lightColor = 0xDF_FFFFFF;
	private int darkColor = 0xDF_FFFFFF;

	/**
	 * serviceBound turns true only when the connection arrives, while serviceStarted turns true as
	 * soon as bindService is issued. onStart checks both so it never binds twice, and onStop
	 * unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;

	/**
	 * These feature switches are all true here. Each one gates both the context menu entry and the
	 * handler for its group.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar with its own icon; when
	 * false, it removes the item.
	 */
	private boolean shareAsAction = true;

	/**
	 * The phase of the blinking current-time label; progressBlinker flips it on every tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so it posts to the thread that built the activity. Dialog changes
	 * asked for by loader callbacks go through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * Brings the activity and the playback service into line each time the service connects, and
	 * starts the first track on a fresh create.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// Takes the service from the binder's serviceRef. Everything below assumes the binder
			// is a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Refreshes the seek bar, the times and the play/pause buttons as soon as the service
			// is known.
			bindPlayerControls();

			// A paused service makes the current time blink; the Paused case of
			// AudioServiceReceiver does the same.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// When the service already holds a non-empty playlist, that playlist is adopted only
			// if it is the same playlist. A different one is left alone, and the service keeps
			// playing it.
			if (playlist != null && audioService != null) {
				Playlist mediaPlaylist = audioService.getPlaylist();
				if (mediaPlaylist != null && mediaPlaylist.size() != 0) {
					// Adopt the service's instance when it holds the same playlist.
					if (playlist.isSamePlaylist(mediaPlaylist)) {
						// From here on, the activity and the service share one Playlist object, so
						// index and mode changes made by either side are seen by both.
						playlist = mediaPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(mediaPlaylist);
						}
					}
				}
				else {
					// A service with no playlist, or an empty one, gets this activity's playlist,
					// with start position 0 and autoplay off so that nothing starts here.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// Only true on a fresh create, and starts under the same condition as the adapter
				// fill. Cleared either way so that a reconnect never restarts the first track.
				if (autoPlayPending) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Here && binds tighter than ||, so the first track starts when the service is
					// stopped, or when it is paused on a different playlist. A service paused on
					// this same playlist stays paused.
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
			// Redraws the shuffle and repeat icons from the saved preferences, which may differ
			// from what the layout showed.
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connection, asks the cache service for this screen's cache file and runs the cleanup task
	 * at once. AudioCacheServiceReceiver runs the task again when a LOADED broadcast arrives.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// The file name is fixed for this screen, so each screen that uses AudioCacheService
			// names its own cache data.
			cacheService.requestCache("Audio252331_cache.dat");
			runCacheTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			cacheServiceConnectionTarget = null;
		}
	};

	/**
	 * Each time BlinkTimer runs this, the current-time label swaps between visible and invisible.
	 * stopBlinking stops the timer and leaves the label visible.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Refreshes the seek bar and the time label once per second. It posts itself again only while
	 * the service is playing, so it stops by itself after a pause or a stop; bindPlayerControls
	 * starts it again.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has no position, and the label then reads
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public final void onTrackSelected(final int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id selects the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
	 * info, 11 to 19 cache and player). The item id carries the playlist position, which onContextItemSelected reads back.
	 */
	@Override
	public final void onTrackLongPress(final ContextMenu menu, final int position) {
		// A position outside the playlist leaves the menu empty, so no menu is shown.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Only devices that report a phone type get the ringtone entry; setAsRingtoneOrSound
			// applies the same test again.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			if (item != null) {
				// Both flags are false while the cache service is not bound, so only the download
				// entries can appear in that case.
				boolean cached = cacheService != null && cacheService.isCached(item.uri);
				boolean downloading = cacheService != null
						&& cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
				// Play (15 when it plays from the cache), pause, stop and restart act on the
				// current track.
				if (isPlaylistPlaying() && playlist.isCurrentIndex(position)) {
					menu.add(cached ? 15 : 14, position, 0, R.string.audio_context_menu_play);
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					menu.add(18, position, 0, R.string.audio_context_menu_restart);
				}
				// The download entries appear only for cacheable tracks that are neither cached
				// nor already downloading, so a track never shows download and cancel at the same
				// time.
				if (item.isCacheable() && !cached && !downloading) {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
				if (downloading) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				if (cached) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio252331_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returns true when url is present and differs from the url stored in lastBadHtml. While
	 * lastBadHtml is null, every non-null url counts as new. onPrepareDialog skips the Shoutcast
	 * query when this returns false.
	 */
	private boolean hasNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Null or empty messages are dropped. The Toast is made once with empty text and reused
	 * afterwards.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Creating the Toast needs a Context; once created, only its text changes.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Builds the share text for a track, wrapped in the listening_to string. A title comes first
	 * with any artist, album and year in parentheses, and a shareable link is appended after a
	 * space.
	 */
	private String describeTrack(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title T, artist A and year Y with no album give "T (A, Y)"; album B
				// alone gives "T (B)". With no artist, album or year there are no parentheses at
				// all.
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}

				// The link is added only in the titled branch; an untitled track already uses its
				// uri as the whole text.
				if (item.isShareableLink()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			}
			else {
				// With no title, the uri stands in for the text, or an empty string when the uri
				// is missing too.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
				else {
					text = "";
				}
			}
		}
		else {
			text = "";
		}
		// Even an empty description passes through the listening_to format, so the result is
		// whatever that string resource makes of an empty argument.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Fills the fields that dialog 2 reads for a stream. Artist, album and year are set to empty,
	 * so their sections are hidden, and the item's description is kept.
	 */
	private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
		// The check against ShoutcastInfo.empty() is by reference, so only that exact instance
		// counts as having no info.
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				// Example: item title S with song title X gives "S", two line separators, then
				// "X". An empty song title leaves the title as S alone.
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(info.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, info.bitrate))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// onPrepareDialog hides any section whose text is empty, so these empty strings hide the
		// artist, album and year rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when a lookup finishes, and directly by onPrepareDialog for a stream url already
	 * recorded in lastBadHtml. It clears the pending lookup at once, then swaps dialog 3 for
	 * dialog 2 on the handler.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Cleared before the post, so a cancel of dialog 3 that arrives in between finds no task
		// and does not try to cancel it.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			// Posting defers the dialog swap. When onPrepareDialog(3) calls this directly,
			// removeDialog(3) runs only after that prepare call has returned.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setShoutcastTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and the file at the
	 * service's path for that uri exists. CacheCleanupTask calls this from its background thread.
	 */
	private boolean isCachedFile(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	// Hands a newly loaded playlist to the service, keeping the current track if it is the same playlist.
	private void mergePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist, nothing is handed over. With no old playlist in the
		// service, the new one is handed over as it is, without picking a current track.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepareComparison();
				// If the service's playlist matches the activity's playlist (which, when called
				// from the receivers, is already the new one), the index recovery is skipped and
				// the service simply takes the new list.
				if (!oldPlaylist.matches(playlist)) {
					// A service busy with an unrelated playlist keeps it; the method returns
					// without calling setPlaylist.
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The old index is kept when it still points at the service's current item.
					// Otherwise the current item is looked up in the new list, first as an item
					// and then by uri. Example: old index 3 holds the playing track, so the new
					// list gets index 3; if it held another track and the playing one sits at 5 in
					// the new list, the new list gets 5.
					int currentTrackIndex = oldPlaylist.getCurrentIndex();
					if (currentTrackIndex == -1
							|| !AudioItem.isSameTrack(oldPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							currentTrackIndex = newPlaylist.indexOf(currentTrack);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else {
							currentTrackIndex = -1;
						}
					}

					// An index that could not be recovered (-1) or that lies out of range leaves
					// the new list's own current index as it was.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// Copies the live playback state into the playlist, so savePlaylistState records
				// what the service is actually doing.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// Start position 0 makes the next play start the track from its beginning.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void startBlinking() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	/**
	 * Stopping also forces the label visible, since the timer may have stopped on an invisible
	 * phase. Nothing happens if the label has not been looked up yet.
	 */
	private void stopBlinking() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finds the seek bar first if onStop dropped the reference, then puts both the bar and the
	 * label back to zero.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Both modes come from preferences through the getters, so the icons follow what was last
	 * saved, not the current playlist object.
	 */
	private void updateIndicators() {
		updateShuffleIndicator(getShufflePlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code handleWriteSettingsPermission uses when it opens the system
		// write-settings screen. Coming back with the permission granted moves on to the storage
		// step; coming back without it drops the pending action.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// onRequestPermissionsResult, or one of the dialog listeners, may already have
				// reset the pending values to -1; in that case there is nothing to resume.
				if (pendingPermissionRequest != -1 && pendingPermissionExtra != -1) {
					handleStoragePermission(pendingPermissionRequest, pendingPermissionExtra);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionExtra = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			int id = view.getId();
			// Hands the playlist to the service before starting it, so play always acts on this
			// screen's list, at its current index, or at 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// While the service plays this playlist, previous and next go to the service.
				// Otherwise only the highlighted row moves and nothing starts playing.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					// The playlist isn't playing, so just move the highlighted track.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					// The playlist isn't playing, so just move the highlighted track.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as shuffled, so the button always toggles
				// between the two modes.
				if (getShufflePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Each press steps OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and a
				// toast names the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// A known group counts as handled even when its flags or null checks mean nothing was
		// done, so super sees only unknown groups.
		boolean handled = true;
		int index = item.getItemId();
		// The item id is the playlist position that onTrackLongPress stored. An id of -1 marks an
		// item that did not come from that menu, and it goes straight to super.
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Setting a sound needs WRITE_SETTINGS first, then storage access. Without
					// WRITE_SETTINGS, the chain starts at the settings dialog and comes back
					// through onActivityResult; otherwise it goes straight to the storage check.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(1, index);
						}
						else {
							handleWriteSettingsPermission(1, index);
						}
					}
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(2, index);
						}
						else {
							handleWriteSettingsPermission(2, index);
						}
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(3, index);
						}
						else {
							handleWriteSettingsPermission(3, index);
						}
					}
					break;

				case 4:
					// The share text comes from describeTrack; an empty result falls back to the
					// app label inside the listening_to string.
					if (shareEnabled) {
						Intent i = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String message = describeTrack(audioItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to, LabelHelper.getLabel(this, appNameRes));
								}
								i = new Intent(Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (i != null) {
							startActivity(i);
						}
					}
					break;

				case 6:
					// Only the item to look up is stored here. showDialog(3) leads to
					// onPrepareDialog, which starts the loader that matches the item.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.type.isLiveStream()) {
								pendingTrackInfoItem = audioItem;
							}
							else {
								pendingTrackInfoItem = audioItem;
							}

							// If pendingTrackInfoItem is cleared before the dialog is prepared,
							// onPrepareDialog just removes the dialog again.
							showDialog(3);
						}
					}
					break;

				case 11:
					// Download the track and play it when done.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// A bound cache service is called directly. Otherwise a DOWNLOAD
							// intent starts the service, with the AUTOPLAY extra true here and
							// false in case 12. With autoplay on, AudioCacheServiceReceiver plays
							// the track when the download reports back.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							}
							else {
								Intent i = new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI", audioItem.uri);
								i.putExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY", true);
								startService(i);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case 12:
					// Download the track only.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							}
							else {
								Intent i = new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI", audioItem.uri);
								i.putExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
					break;

				case 13:
					// Cancelling needs the bound service; there is no intent path for it.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				// Groups 14 and 15 play the track the same way; the group only tells whether the
				// track is cached.
				case 14:
					playTrackAt(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case 15:
					playTrackAt(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:
					// Pause and stop act only on the service's current track of this same
					// playlist; a stale menu for another track does nothing.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case 18:
					// Restarting the current track seeks the service to 0 and resets its cached
					// progress. For any other track, only the stored cache progress goes back to
					// 0, and that needs the cache service.
					if (audioService != null && playlist != null) {
						boolean changed;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							// The selected track is playing, so rewind it.
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							changed = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						}
						else {
							changed = false;
						}

						// The rows show progress, so they are redrawn only when a reset actually
						// happened.
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					// Delete the cached file of a single track.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCache(audioItem.uri);
							}
							else {
								Intent i = new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI", audioItem.uri);
								startService(i);
							}
						}
					}
					break;

				// Returns at once, so unknown groups take super's answer rather than the handled
				// flag.
				default:
					return super.onContextItemSelected(item);
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The order matters: the controls are inflated and wired first, then the list, then the
		// playlist is built or requested, and the toolbar colors come last so they tint views that
		// already exist.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio252331_activity_title);

		// The controls are inflated into the stub at run time. If inflation yields nothing, the
		// stub is hidden so it takes no space.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id declared in the inflated layout instead of replacing it with the
			// stub's inflated id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The list is created with a fixed size and a vertical linear layout; the adapter is
		// attached later by refreshPlaylistAdapter.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// appNameRes is resolved only once; a value already set is kept.
		if (appNameRes == -1) {
			appNameRes = LabelHelper.getDefaultLabelId(this);
		}

		boolean showingPreviousTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup in progress, or an open info dialog, counts as track info on screen. Either
			// one changes the load age below.
			showingPreviousTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored title goes back on screen before the service connects;
			// bindPlayerControls may replace it later.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			showingPreviousTrackInfo = false;
		}

		// Only a fresh create plays the first track on its own; a recreation, such as after a
		// rotation, never does.
		autoPlayPending = savedInstanceState == null;

		// While the playlist manager is idle, this screen decides how to get its playlist. While
		// the manager is loading or expanding, it waits for the manager's broadcast instead.
		if (!Audio252331_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio252331_track_types, R.array.Audio252331_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Example: on a normal start the saved playlist may be up to one day old
				// (DateUtils.DAY_IN_MILLIS). When track info was on screen, a max age of 0 is sent
				// instead.
				long maxAge = !showingTrackInfo && !showingPreviousTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				startPlaylistLoad(maxAge);
			}
			else {
				// A playlist that cannot expand is built straight from the resource arrays, with
				// the saved shuffle and repeat modes, and shown at once with no broadcast round
				// trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio252331/playlist_733131_245788_252331";

				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio252331_track_files,
						R.array.Audio252331_track_titles,
						R.array.Audio252331_track_descriptions,
						R.array.Audio252331_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShufflePlaylistMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistAdapter();
			}
		}
		else {
			// After a recreation, the saved flags are kept; only a fresh create works them out
			// again while the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio252331_track_types, R.array.Audio252331_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion that is still running shows the spinner. If the menu does not exist
			// yet, the request is deferred through refreshSpinning.
			if (Audio252331_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad goes above the playlist.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation at create time is stored in lastRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take the icon color from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 2 shows track info and dialog 3 shows lookup progress; any other id goes to
		// super.
		switch (id) {
			case 2:
				// The view is kept in a field, because onPrepareDialog fills it each time and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			case 3: {
				// The progress dialog is indeterminate, since the loaders report no progress.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling cancels the loader and forgets the request. removeDialog(3)
						// discards the dialog, so the next showDialog(3) builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mif = getMenuInflater();
		mif.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is set to show as an action and gets its icon.
		if (shareAsAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable playlists. A spinner requested before the
		// menu existed starts now that the item is known.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mif, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopBlinking();

		// Cancelling the loader here keeps its callback from acting on this destroyed activity's
		// dialogs; the audio service keeps running.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		// Dropping the reference does NOT stop the service.
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// This entry does not move the list; it only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position and the current track are saved before the manager rebuilds
				// the list, so the rebuilt list can return to the same row.
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share:
				String message = "";
				// While the service has a track, its now-playing text is used unless that text is
				// the no_track placeholder, and a shareable link is appended.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareableLink()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// With no service track, the playlist's current item is described instead; an
					// index of -1 leaves the message empty.
					message = describeTrack(playlist.getCurrentItem());
				}

				// Example: with no service and no current track, the message is listening_to
				// filled in with the app label.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, LabelHelper.getLabel(this, appNameRes));
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(i);

				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the first fully visible row and the current track each time the screen leaves the
		// foreground.
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled only while showingTrackInfo is set and its view exists. Each section
		// shows its heading, divider and text only when its text is non-empty.
		if (id == 2) {
			// Dialog 2 is created once and prepared again before each showing, so every field is
			// set again here.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					}
					else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				// The artist, album, year, Shoutcast and description sections all follow the same
				// pattern: a null or empty text hides the heading, the divider and the text view.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text is laid out. This
						// lets trackInfoScrollY, kept across recreation, restore the reader's
						// place in a long description.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Preparing dialog 3 starts the lookup, so each showing of the progress dialog starts
			// a new loader for the pending item.
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				// A stream url recorded in lastBadHtml skips the network query, and the info
				// dialog opens at once with empty Shoutcast info.
				if (audioItem.type.isLiveStream()) {
					if (hasNewBadHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						ShoutcastInfoLoader shoutcastTask = new ShoutcastInfoLoader(new Audio252331_ShoutcastInfoCallback(this, audioItem));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{audioItem.uri});
					}
					else {
						// Don't query a server again that is known not to answer.
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				}
				else {
					// Non-stream items are read either as app assets or through FileMetadataTask
					// with the uri; both report to the same metadata callback.
					pendingTrackInfoItem = audioItem;
					TrackInfoListener metadataListener = new Audio252331_TrackInfoCallback(this, audioItem);

					if (audioItem.isAsset()) {
						// Read an asset file through a file descriptor.
						AssetInfoLoader assetTask = new AssetInfoLoader(metadataListener);
						trackInfoTask = assetTask;
						try {
							String filePath = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: playlist folder "music" with uri "a.mp3" opens
							// "music/a.mp3"; a null or empty folder opens "a.mp3" itself.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + filePath : filePath;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}
						catch (IOException e) {
							// A missing asset clears the pending lookup and shows the basic info
							// without metadata.
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Audio252331_EmptyTrackInfoRunnable(this, audioItem));
							}
						}
					}
					else {
						// The uri goes to the task as a plain string, for items that are not
						// assets.
						FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{audioItem.uri});
					}
				}
			}
			else if (handler != null) {
				// The request was cancelled before the dialog was shown.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the radio button for the shuffle mode.
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu shuffleModeMenuChoices = shuffleModeMenu.getSubMenu();
			if (shuffleModeMenuChoices != null) {
				// Each submenu is a radio group; checking one item moves the mark to the current
				// mode.
				int menuItemId = getShufflePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleMenuItem = shuffleModeMenuChoices.findItem(menuItemId);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}

		// Now set the radio button for the repeat mode.
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu repeatModeMenuChoices = repeatModeMenu.getSubMenu();
			if (repeatModeMenuChoices != null) {
				int repeatMenuItemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any unlisted mode marks "off", as the OFF case does.
				switch (repeatMode) {
					case OFF:
						repeatMenuItemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						repeatMenuItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatMenuItemId = R.id.repeat_mode_all;
						break;

					default:
						repeatMenuItemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem menuItem = repeatModeMenuChoices.findItem(repeatMenuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
		// The request codes 1 to 3 are the menu groups passed through handleStoragePermission, so
		// each grant maps back to its sound type.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending action is dropped after every result, granted or not, including codes
		// handled by super.
		pendingPermissionRequest = -1;
		pendingPermissionExtra = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists can change while the screen is stopped, so only they check in
		// with the manager again.
		if (playlistExpandable) {
			AdHelper.resume();

			// EXPANDED asks for a new expansion, and SAVED asks for a load no older than a day.
			// Any other status, such as a load still running, waits for the manager's broadcast.
			PlaylistStatus status = Audio252331_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is saved so that a recreated activity can prepare dialog 3 again and
		// restart the lookup.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 is open; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Every key written here must match the key read back in onCreate.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type from preferences is read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the AudioService.
		if (!serviceBound && !serviceStarted) {
			// Set before the bind, so an onStart that runs again before the connection arrives
			// does not bind a second time.
			serviceStarted = true;
			Intent i = new Intent("com.qualalio.nissasabyanmp3offline.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.qualalio.nissasabyanmp3offline.extra.PLAYER_TYPE", 0);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.qualalio.nissasabyanmp3offline.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register receiver to receive messages about changes in the playback service state.
		if (audioServiceReceiver == null) {
			// Each receiver is registered only when its field is null; onStop unregisters it and
			// sets the field back to null, so each start registers each receiver once.
			IntentFilter intentFilter = new IntentFilter("com.qualalio.nissasabyanmp3offline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.qualalio.nissasabyanmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.qualalio.nissasabyanmp3offline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.qualalio.nissasabyanmp3offline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.qualalio.nissasabyanmp3offline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register receiver to receive messages from the AudioCacheService.
		if (cacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheServiceReceiver, intentFilter);
		}

		// Register receiver to receive messages from the SetRingtoneService.
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.qualalio.nissasabyanmp3offline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.qualalio.nissasabyanmp3offline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Register receiver to receive messages about loading the playlist.
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.qualalio.nissasabyanmp3offline.Audio252331.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.qualalio.nissasabyanmp3offline.Audio252331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.qualalio.nissasabyanmp3offline.Audio252331.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.qualalio.nissasabyanmp3offline.Audio252331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.qualalio.nissasabyanmp3offline.Audio252331.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Runs before the service connects on a cold start. With no service, the seek bar stays
		// disabled until onServiceConnected calls this again.
		bindPlayerControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Stop receiving messages from the AudioService, but don't stop the service.
		if (playlistExpandable && !Audio252331_PlaylistManager.isSavingOrExpanding(this)) {
			// An expandable playlist is written back through the manager unless the manager is
			// already saving or expanding.
			savePlaylistToService();
		}

		if (cacheCleanupTask != null) {
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}

		// Unbinding does not stop playback, because the play, pause and stop commands start the
		// service with startService.
		if (serviceBound || serviceStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these views makes the next bindPlayerControls read the title from the service
		// again and look up the seek bar afresh.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
		// A background of -1 leaves the controls' background alone; the icon color is still
		// applied, where -1 again means the theme's color.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(iconColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void applyToolbarColors(int lightColorValue) {
		// -1 means: take the color from the toolbar theme.
		if (lightColorValue == -1) {
			// A theme id of 0 means the attribute is missing; lightColor then keeps its earlier
			// value.
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				lightColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else {
			lightColor = lightColorValue;
		}

		// darkColor starts equal to lightColor and becomes the theme's secondary color derived
		// from it. Only the shuffle and repeat indicators use it, to show an inactive mode.
		darkColor = lightColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			darkColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), lightColor);
		}

		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(lightColor);
		}
		titleView = (TextView) findViewById(R.id.time_current);
		if (titleView != null) {
			titleView.setTextColor(lightColor);
		}
		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			indicatorView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
		}
		indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			indicatorView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
		}
		titleView = (TextView) findViewById(R.id.time_total);
		if (titleView != null) {
			titleView.setTextColor(lightColor);
		}
	}

	// Updates the seek bar, time labels and buttons from the playback service.
	private void bindPlayerControls() {
		// The seek bar is looked up again on every call, since onStop drops it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are live only while the service holds this same playlist; for any other
			// playlist the bar is disabled.
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The bar's range is the track duration, so its progress values are the same
					// positions the service reports.
					seekBar.setMax(audioService.getDuration());

					// The title is read from the service only when the view is unknown, that is
					// after onStop or playTrackAt cleared it.
					if (trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}

					// The one-second updater starts only while audio is playing; it stops posting
					// itself once playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A listener is set on every bind. Dragging seeks the service only while it still
				// plays this playlist, but the time label always follows the drag.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// fromUser is false for the updater's own setProgress calls, so those
						// never cause a seek.
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	private boolean canWriteSettings() {
		// Before Android M there is no WRITE_SETTINGS grant to ask for, so the answer is always
		// true.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private void expandPlaylist() {
		Intent i_playlist = new Intent("com.qualalio.nissasabyanmp3offline.Audio252331.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio252331_PlaylistManager.class);

		// The manager gets a bare playlist holding only the id and the modes through its static
		// slot; the intent extras tell it where the tracks come from.
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.playlistId = "Audio252331/playlist_733131_245788_252331";
		pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pe.shuffleMode = getShufflePlaylistMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClassName = getClass().getName();
		// The playlist must be placed in the slot before the service starts, because the manager
		// works on this slot.
		Audio252331_PlaylistManager.setCurrentPlaylist(pe.build());

		i_playlist.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio252331_track_files);
		i_playlist.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio252331_track_titles);
		i_playlist.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio252331_track_descriptions);
		i_playlist.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio252331_track_types);
		i_playlist.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME", "Audio252331_playlist.json");
		// Asks the manager to save the expanded playlist to the named file. That is why the
		// EXPANDED handler, unlike the LOADED one, does not save it again.
		i_playlist.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(i_playlist);
		// The spinner runs until PLAYLIST_EXPANDED, or an ERROR broadcast with status
		// ERROR_EXPANDING, stops it.
		startRefreshSpinner();
	}

	private void startPlaylistLoad(long maxAge) {
		Intent i_playlist = new Intent("com.qualalio.nissasabyanmp3offline.Audio252331.PlaylistManager.action.LOAD", null, this, Audio252331_PlaylistManager.class);
		i_playlist.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME", "Audio252331_playlist.json");
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one
		// makes the receiver call expandPlaylist.
		i_playlist.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i_playlist);
	}

	private static String getAnalyticsEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int soundType) {
		String soundTypeName;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;

			default:
				// Only the ringtone, notification and alarm types are expected; any other value
				// throws.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeName;
	}

	private void handleStoragePermission(final int request, final int itemIndex) {
		// Stored first, so every path after the dialog and the permission request can find the
		// action and the track again.
		pendingPermissionRequest = request;
		pendingPermissionExtra = itemIndex;

		// Without storage access, a rationale dialog runs first when the system asks for one;
		// otherwise the request goes out directly. The answer arrives in
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the pending group number, so
										// onRequestPermissionsResult can tell which sound to set.
										ActivityCompat.requestPermissions(Audio252331.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionExtra = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface unused) {
								pendingPermissionRequest = -1;
								pendingPermissionExtra = -1;
							}
						});
			}
			else {
				// The group number again serves as the permission request code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
			}
		}
		else {
			// With the permission already granted, the sound is set at once and the pending action
			// is cleared.
			switch (request) {
				case 1:
					setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionExtra = -1;
		}
	}

	private void handleWriteSettingsPermission(final int request, final int itemIndex) {
		// The action is stored before the settings screen opens, and onActivityResult resumes it
		// from these fields.
		pendingPermissionRequest = request;
		pendingPermissionExtra = itemIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Opens the system screen that grants WRITE_SETTINGS to this
								// package, with request code 50, which onActivityResult checks
								// for.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.qualalio.nissasabyanmp3offline"));
								startActivityForResult(intent, 50);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionExtra = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface unused) {
						pendingPermissionRequest = -1;
						pendingPermissionExtra = -1;
					}
				});
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// When no telephony manager is returned, the device is treated as having a phone.
		boolean result = true;
		if (telephonyService != null) {
			// Devices without telephony can't have a ringtone set.
			result = telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// NO_POSITION, when no row is fully visible or the list is empty, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						// Also records the player state name and the current track index in this
						// activity's own preferences.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes at once, so the values are on disk before the screen goes
					// away.
					editor.commit();
				}
			}
		}
	}

	private void savePlaylistToService() {
		// Saving goes through the manager's static slot, like expanding: the playlist is placed
		// there, then the SAVE intent starts the manager.
		Intent i_playlist = new Intent("com.qualalio.nissasabyanmp3offline.Audio252331.PlaylistManager.action.SAVE", null, this, Audio252331_PlaylistManager.class);
		i_playlist.putExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.FILENAME", "Audio252331_playlist.json");

		Audio252331_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i_playlist);
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			// The adapter is made once; later playlists are swapped into it, so the list keeps its
			// adapter and its cache link.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio252331));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Scrolls back to the row that savePlaylistState stored, or to row 0 when nothing was
			// stored.
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Same start rule as in onServiceConnected. Whichever of the two runs first with both
			// playlist and service plays track 0 and clears the flag.
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
			// A new playlist means new rows, so the cache flags are checked again.
			runCacheTask();
		}
	}

	/**
	 * Once both the list and the cache service are there, shows the cache in the rows and runs the
	 * task that brings the cached flags and row states in step.
	 */
	private void runCacheTask() {
		if (playlist != null && cacheService != null) {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			// Cancelling the old task first keeps two tasks from writing cache state for different
			// playlists.
			if (cacheCleanupTask != null) {
				cacheCleanupTask.cancel(true);
			}
			cacheCleanupTask = new CacheCleanupTask();
			cacheCleanupTask.activity = this;
			cacheCleanupTask.execute();
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		// The preferences file is shared by name, not tied to this activity, so the repeat mode is
		// the same wherever that file is read.
		SharedPreferences settings = getSharedPreferences("com.qualalio.nissasabyanmp3offline.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			// An unknown stored name makes valueOf throw IllegalArgumentException. A missing key
			// falls back to OFF.
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		// The fallback to the playlist, then the service, then OFF applies only when no
		// preferences object is returned.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShufflePlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		// The shuffle mode uses the same preferences file under the key PLAYLIST_MODE, with
		// SEQUENTIAL as the default.
		SharedPreferences settings = getSharedPreferences("com.qualalio.nissasabyanmp3offline.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void setAsRingtoneOrSound(int itemIndex, int soundType) {
		// External storage must be mounted before a sound file can be written.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// The checks run in order: storage mounted, playlist present, valid position, not a
			// live stream, and a phone for ringtones. Each failure shows its own toast.
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}

				if (item != null) {
					// A live stream has no file to turn into a sound, so it is refused for every
					// sound type.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						// Notification and alarm sounds are still allowed on devices without a
						// phone; only ringtones need one.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						// The work goes to SetRingtoneService, which receives the item, the
						// playlist folder and the sound type; its result comes back through
						// SetRingtoneReceiver.
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.qualalio.nissasabyanmp3offline.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(i);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {
		// The label is found on first use and kept until the activity is destroyed.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void startRefreshSpinner() {
		// The spinner is the refresh item's expanded action view. Without the item, the request
		// waits in refreshSpinning.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else {
			// Start the spinner once the menu item exists.
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Also clears a deferred request, so a menu created later will not start a spinner that is
		// no longer wanted.
		refreshSpinning = false;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The mode is applied to the service, the playlist and the icon before it is saved, so all
		// three agree before the toast appears.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getSharedPreferences("com.qualalio.nissasabyanmp3offline.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Menu entries pass a null message, so only the toolbar toggle shows a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Turning shuffle on reorders the activity's list; turning it off only changes the mode
		// field and leaves the order as it is.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Also set the shuffle mode of the playlist held by the service.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when it differs in order from the activity's
				// list, or when there is no activity list; otherwise it keeps the order the
				// activity list just got.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					// Shuffle independently.
					servicePlaylist.shuffle();
				}
			}
		}

		// The mode is saved under PLAYLIST_MODE, which getShufflePlaylistMode and the playlist
		// receivers read.
		updateShuffleIndicator(shuffleMode);

		SharedPreferences settings = getSharedPreferences("com.qualalio.nissasabyanmp3offline.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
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

	private void setTrackTitleText(String text) {
		// Stored even when no view is found, so the text can still be saved and compared later.
		statusText = text;

		// The view is cached. playTrackAt and onStop set it to null to force a new lookup.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void playTrackAt(int trackToStart) {
		if (playlist != null) {
			// The current index is set even without a service, so the highlight moves at once.
			playlist.setCurrentIndex(trackToStart);
		}

		// The item is read through the adapter, so no track starts while the adapter is missing or
		// has no item at that position.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(trackToStart);
		}

		// Starting needs both the item and the service; the service gets this playlist with
		// autoplay off, then a play intent for the chosen index.
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.qualalio.nissasabyanmp3offline.extra.TRACK_INDEX", trackToStart);
			startService(playIntent);

			// Forces the track title to be set again from the service.
			trackTitleView = null;

			// If the service was not yet bound, the same play intent is used to bind it, and
			// onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				bindPlayerControls();
			}
		}
	}

	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener clickListener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons; its which argument tells positive from
		// negative.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean isPlaylistPlaying() {
		// True whenever the service holds the same playlist as this screen, whether it is playing,
		// paused or stopped.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void updatePlayPauseButtons(boolean showPauseButton) {
		// The pause button shows only when asked for and when the service holds this playlist;
		// otherwise the play button shows. Exactly one of them is visible.
		boolean playing = showPauseButton && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
			// The icon and its tint follow the mode: a repeat-one icon for ONE_TRACK, the light
			// tint for an active mode, and the dark tint for OFF.
			switch (repeatMode) {
				case OFF:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicatorView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// This second call is the one that stays, so ALL_TRACKS ends up tinted with
					// lightColor over the plain repeat icon.
					repeatIndicatorView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					// SHUFFLE changes only the tint and keeps whatever icon is already set.
					shuffleIndicatorView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.qualalio.nissasabyanmp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.qualalio.nissasabyanmp3offline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
	 * screen's list, a failed load leads to an expansion, and an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.qualalio.nissasabyanmp3offline.Audio252331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field changes, so it compares the service's list
				// with the old screen list; a service without a playlist also counts.
				boolean isCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Repeat and shuffle modes come from the preferences.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The loaded list takes the saved repeat and shuffle modes instead of the modes
				// stored with it.
				Playlist.ShuffleMode shuffleMode = getShufflePlaylistMode();

				Playlist newPlaylist = Audio252331_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// By this point the playlist field already holds the new playlist, so
					// mergePlaylist's matches check compares against the new object.
					mergePlaylist(playlist);
					refreshPlaylistAdapter();
					updateIndicators();
					// After a load, the list is written back through the manager.
					savePlaylistToService();

					// The new list is pushed to the service again only if the service had no list
					// or held this screen's previous one.
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					bindPlayerControls();

					// A paused service on this playlist keeps the time label blinking after the
					// list is swapped.
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.qualalio.nissasabyanmp3offline.Audio252331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved playlist, the list is rebuilt through an expansion.
				expandPlaylist();
			}
			else if ("com.qualalio.nissasabyanmp3offline.Audio252331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as for LOADED, except there is no save here, because the EXPAND
				// intent already asked the manager to save.
				boolean isCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShufflePlaylistMode();

				Playlist newPlaylist = Audio252331_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);
					refreshPlaylistAdapter();
					updateIndicators();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops even when the manager handed back no playlist.
				stopRefreshSpinner();
			}
			else if (!"com.qualalio.nissasabyanmp3offline.Audio252331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.qualalio.nissasabyanmp3offline.Audio252331.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches this branch; PLAYLIST_SAVED is ignored.
				String statusName = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					// Only ERROR_EXPANDING has an effect, stopping the spinner; any other status
					// is ignored here.
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Keeps the rows in step with the cache service and plays a track once a "download and play"
	 * request finishes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A freshly loaded cache map may list files that no longer exist, so the cleanup task
			// checks them again.
			if ("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.LOADED".equals(action)) {
				// A loaded map may flag files that are gone since it was saved.
				runCacheTask();
			}
			else if ("com.qualalio.nissasabyanmp3offline.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// The rows show the cached flags, which change along with the status.
				if (recyclerView.getAdapter() != null) {
					recyclerView.getAdapter().notifyDataSetChanged();
				}
			}
			else if (playlist != null && intent.getBooleanExtra("com.qualalio.nissasabyanmp3offline.extra.AUTOPLAY", false)) {
				// DOWNLOADED or ALREADY_IN_CACHE after "download and play": the track plays from the
				// cache.
				int index = playlist.indexOfUri(intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.FROM_URI"));
				if (index != -1) {
					playTrackAt(index);
				}
			}
		}
	}

	/**
	 * Updates the controls from the service's broadcasts. Every action is ignored while the
	 * service holds a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only update the views if the service is playing this playlist.
			if (isPlaylistPlaying()) {
				if ("com.qualalio.nissasabyanmp3offline.broadcast.STATE_CHANGED".equals(action)) {
					String playbackStateName = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.STATE");
					intent.getIntExtra("com.qualalio.nissasabyanmp3offline.extra.PLAYER_TYPE", 0);

					// The STATE extra must name a PlaybackState constant, because valueOf throws
					// for any other name.
					switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						case Stopped:
							// A stop resets the bar, shows the play button, ends blinking and
							// clears the title unless the title is already the no_track text.
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();

							// Leaving the no_track text in place keeps the "no track" notice on
							// screen after a stop.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitleText("");
							}
							break;

						case Playing:
							// Binding the controls again picks up the new duration and restarts
							// the one-second updater.
							bindPlayerControls();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;

						default:
							break;
					}

					// Every state change redraws the rows, so the current-track marks follow the
					// new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.qualalio.nissasabyanmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing SEEK_POSITION extra reads as 0.
						int position = intent.getIntExtra("com.qualalio.nissasabyanmp3offline.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.qualalio.nissasabyanmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.NOW_PLAYING_TEXT");
					if (text != null && text.length() != 0) {
						// Keep the title cleared while the service is stopped.
						if (audioService != null
								&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					else {
						// An empty or missing text shows the no_track string. A real title is
						// blanked while the service is stopped and the title on screen is not
						// no_track.
						text = getString(R.string.no_track);
					}
					setTrackTitleText(text);
				}
				else if (!"com.qualalio.nissasabyanmp3offline.broadcast.TRACK_CHANGED".equals(action)
						&& "com.qualalio.nissasabyanmp3offline.broadcast.ERROR".equals(action)) {
					// TRACK_CHANGED is ignored here. An ERROR shows its message in the title, when
					// the broadcast carries one.
					String errorMsg = intent.getStringExtra("com.qualalio.nissasabyanmp3offline.extra.ERROR_MESSAGE");
					if (errorMsg != null) {
						setTrackTitleText(errorMsg);
					}
				}
			}
		}
	}

	/**
	 * Brings the cache map into line with the disk and with playback. doInBackground returns
	 * whether it changed anything, and onPostExecute redraws the rows only then.
	 */
	final class CacheCleanupTask extends AsyncTask {

		/**
		 * Must be set before execute, as runCacheTask does; every field the task reads comes
		 * through it.
		 */
		Audio252331 activity;

		@Override
		protected final Object doInBackground(Object[] paramArray) {
			boolean result;

			if (activity.playlist != null && activity.cacheService != null) {
				// Both cache settings are read once per run.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadInBackground = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// The current item counts only when the service plays this same playlist;
					// otherwise AudioItem.empty() stands for "no current track".
					boolean sameSet = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With a different playlist in the service, isCurrent compares against the
					// empty item, so every PLAYING or STREAMING mark below is reset to STOPPED.
					AudioItem currentItem = sameSet ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					result = false;
					// The loop goes over every playlist item, checking cancellation before each
					// one.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameTrackAs(currentItem);
							// Example: with caching turned off, cacheEnabled is false, so every
							// complete item is marked incomplete, whether or not its file exists.
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								// A complete item whose file is gone is no longer complete.
								if (cacheItem.complete && !(cacheEnabled && activity.isCachedFile(uri))) {
									activity.cacheService.setComplete(uri, false);
									result = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								// Queued items start downloading only when background download is
								// on and the item is cacheable and not a stream.
								if (downloadInBackground && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!sameSet || !isCurrent)) {
									// A PLAYING or STREAMING mark left on a track that is no
									// longer current is reset to STOPPED.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// The current track's mark follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused. A stopped service leaves the
							// mark as it was.
							if (sameSet && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										result = true;
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					// With no service, there is no current track, so only the completeness check
					// runs.
					int count = activity.playlist.size();
					result = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.containsItem(uri)
									&& activity.cacheService.getCacheItem(uri).complete
									&& !(cacheEnabled && activity.isCachedFile(uri))) {
								activity.cacheService.setComplete(uri, false);
								result = true;
							}
						}
					}
				}
			}
			else {
				result = false;
			}

			// The result is boxed because this AsyncTask is used without type parameters, and
			// onPostExecute casts it back.
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Reads the Boolean that doInBackground returned.
			Boolean changed = (Boolean) result;
			// A cancelled task, or one that changed nothing, leaves the list as it is.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				// Only update the list if something changed.
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
