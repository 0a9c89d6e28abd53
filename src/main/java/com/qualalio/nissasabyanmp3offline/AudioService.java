/*
 * Drives one MediaPlayer through a playlist that a client supplies. Start intents carry the play,
 * pause, stop, next and previous commands, and bound clients call the public methods for the
 * playlist, seeking and queries. playIndex builds a fresh player for each track and prepares it
 * asynchronously. The prepared, completion and error listeners then carry on: start playback,
 * choose the next index, or release and stop. Every state change goes through setPlaybackState,
 * which broadcasts it, so the stored state and the broadcasts stay in step.
 */
package com.qualalio.nissasabyanmp3offline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current item of a playlist with one MediaPlayer. Commands arrive as start intents,
 * and every change is reported as a broadcast.
 */
public class AudioService extends Service {

  /**
   * Preparing lasts from prepareAsync until onPrepared. hasTrack is false meanwhile, so position
   * and duration read -1.
   */
  public enum PlaybackState { Stopped, Preparing, Playing, Paused }

  private static final String PREFIX = "com.qualalio.nissasabyanmp3offline.";

  /**
   * Position in ms sought to once the next track is prepared; reset to 0 afterwards.
   */
  public int startPosition;

  /**
   * Null until setPlaylist. Play, next, previous and completion do nothing, or only stop, without
   * one.
   */
  private Playlist playlist;
  private boolean autoPlay;
  private PlaybackState playbackState = PlaybackState.Stopped;
  private MediaPlayer player;
  /**
   * Set by playIndex and never cleared, so it still names the last track after stop or an error.
   */
  private AudioItem currentItem;
  /** What the player reads for a non-asset item: its uri, or its file in the cache. */
  private String source;

  private final MediaPlayer.OnPreparedListener preparedListener =
      new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          // Seeks before start, so playback begins at the resume point. Clearing startPosition
          // makes the next track start at 0.
          if (startPosition > 0) mp.seekTo(startPosition);
          startPosition = 0;
          mp.start();
          setPlaybackState(PlaybackState.Playing);
        }
      };

  private final MediaPlayer.OnCompletionListener completionListener =
      new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          playNextAfterCompletion();
        }
      };

  private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
      // Returning true marks the error handled, so MediaPlayer does not also call the completion
      // listener and advance the playlist.
      releasePlayer();
      setPlaybackState(PlaybackState.Stopped);
      sendError("MediaPlayer error " + what + ", " + extra);
      return true;
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A start without an intent matches no action and does nothing.
    String action = intent != null ? intent.getAction() : null;
    if (getPlayAction().equals(action)) {
      // -1 when the extra is absent, which makes play use the playlist's current index.
      play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
    } else if (getPauseAction().equals(action)) {
      pause();
    } else if (getStopAction().equals(action)) {
      stop();
    } else if (getNextAction().equals(action)) {
      if (playlist != null) {
        // advance and previous move the playlist's current index. playIndex then plays the
        // resulting index, or stops if it is not valid.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        playIndex(playlist.getCurrentIndex());
      }
    } else if (getPreviousAction().equals(action)) {
      if (playlist != null) {
        playlist.previous();
        playIndex(playlist.getCurrentIndex());
      }
    }
    // Not sticky, so the system does not restart the service just to redeliver commands.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    super.onDestroy();
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist p) {
    playlist = p;
    // With autoPlay on, handing over a playlist starts its current track at once. setAutoPlay must
    // come first for this to apply.
    if (autoPlay && p != null && p.isValidIndex(p.getCurrentIndex())) play(p.getCurrentIndex());
  }

  public void setAutoPlay(boolean b) {
    autoPlay = b;
  }

  public PlaybackState getPlaybackState() {
    return playbackState;
  }

  public boolean isPlaying() {
    return playbackState == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return playbackState == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return playbackState == PlaybackState.Stopped;
  }

  public boolean isStreaming() {
    // True for a remote item read from a URL. False once the source is a cache path, which is
    // absolute and starts with "/".
    return currentItem != null && !currentItem.isAsset() && !isFilePath(source);
  }

  public boolean hasTrack() {
    // Only Playing or Paused count, so position, duration and seek are refused while Preparing or
    // Stopped.
    return player != null && (isPlaying() || isPaused());
  }

  public int getCurrentPosition() {
    return hasTrack() ? player.getCurrentPosition() : -1;
  }

  public int getDuration() {
    return hasTrack() ? player.getDuration() : -1;
  }

  /**
   * The broadcast carries the requested ms, not the position the player lands on.
   */
  public void seekTo(int ms) {
    if (!hasTrack()) return;
    player.seekTo(ms);
    Intent intent = newBroadcast("POSITION_CHANGED");
    intent.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
    sendBroadcast(intent);
  }

  public String getNowPlayingText() {
    if (currentItem == null) return "";
    String text = currentItem.title != null ? currentItem.title : "";
    // Title "Song" with artist "Band" gives "Song - Band", and with no artist gives "Song". A null
    // title with an artist gives " - Band".
    if (!TextUtils.isEmpty(currentItem.artist)) text += " - " + currentItem.artist;
    return text;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode m) {
    if (playlist != null) playlist.repeatMode = m;
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public String getPlayAction() {
    return PREFIX + "audio.action.PLAY";
  }

  public String getPauseAction() {
    return PREFIX + "audio.action.PAUSE";
  }

  public String getStopAction() {
    return PREFIX + "audio.action.STOP";
  }

  public String getNextAction() {
    return PREFIX + "audio.action.NEXT";
  }

  public String getPreviousAction() {
    return PREFIX + "audio.action.PREVIOUS";
  }

  /**
   * Plays the given index of the playlist, or its current index when the given one is not valid.
   * The item already paused in the player is resumed instead of restarted.
   */
  private void play(int index) {
    if (playlist == null) return;
    // Index -1 from an intent without the extra falls back to the current index. If that is also
    // invalid, nothing happens.
    if (!playlist.isValidIndex(index)) index = playlist.getCurrentIndex();
    if (!playlist.isValidIndex(index)) return;
    AudioItem item = playlist.getItem(index);
    // Resumes only when paused on the same uri. Any other case reloads from the start, including
    // the same track after a stop.
    if (isPaused() && player != null && currentItem != null
        && TextUtils.equals(item.uri, currentItem.uri)) {
      playlist.setCurrentIndex(index);
      player.start();
      setPlaybackState(PlaybackState.Playing);
    } else {
      playIndex(index);
    }
  }

  private void pause() {
    // Pause is ignored unless Playing, so a pause during Preparing has no effect.
    if (!isPlaying()) return;
    player.pause();
    setPlaybackState(PlaybackState.Paused);
  }

  private void stop() {
    releasePlayer();
    setPlaybackState(PlaybackState.Stopped);
  }

  /**
   * End of track: ONE_TRACK replays it; OFF stops after the last index; otherwise the next index
   * plays, wrapping for ALL_TRACKS, or whatever the playlist's advance() picks when shuffling.
   */
  private void playNextAfterCompletion() {
    if (playlist == null) {
      stop();
      return;
    }
    int index = playlist.getCurrentIndex();
    // ONE_TRACK is checked first, so it replays the track even when shuffling.
    if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
      playIndex(index);
    } else if (playlist.repeatMode != Playlist.RepeatMode.ALL_TRACKS
        && index >= playlist.size() - 1) {
      stop();
    } else if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
      playlist.advance(Playlist.AdvanceReason.MANUAL);
      playIndex(playlist.getCurrentIndex());
    } else {
      // ALL_TRACKS wraps: finishing index 4 of five plays index 0.
      playIndex(index + 1 < playlist.size() ? index + 1 : 0);
    }
  }

  /**
   * Opens the item at index in a new MediaPlayer and prepares it asynchronously.
   */
  private void playIndex(int index) {
    // An invalid index stops playback instead of throwing.
    if (!playlist.isValidIndex(index)) {
      stop();
      return;
    }
    playlist.setCurrentIndex(index);
    AudioItem item = playlist.getItem(index);
    // The old player is released before a new one is built, so at most one MediaPlayer exists at a
    // time.
    releasePlayer();
    // Compared by reference, so replaying the same item, as ONE_TRACK does, sends no
    // TRACK_CHANGED.
    boolean trackChanged = item != currentItem;
    currentItem = item;
    player = new MediaPlayer();
    player.setOnPreparedListener(preparedListener);
    player.setOnCompletionListener(completionListener);
    player.setOnErrorListener(errorListener);
    try {
      if (item.isAsset()) {
        String folder = playlist.folder;
        // Asset uris are relative to the playlist folder: folder "tracks" with uri "a.mp3" opens
        // "tracks/a.mp3".
        String path = TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
        AssetFileDescriptor afd = getAssets().openFd(path);
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
      } else {
        // A remote file plays from the cache once downloaded: the downloader moves a file to its
        // cache path (in the folder AudioCacheLoader gives the map) only when complete.
        String cached = new AudioCacheMap(new File(getCacheDir(), "audio").getPath())
            .createFilePath(item.uri);
        // Streams the uri whenever the cache file is absent. Only complete downloads are renamed
        // to that path, so a partial download is never played.
        source = new File(cached).exists() ? cached : item.uri;
        // A file path or a URL; MediaPlayer reads "file:" URIs and URLs from the same call.
        player.setDataSource(source);
      }
      // Returns at once; onPrepared or onError continues the flow.
      player.prepareAsync();
    } catch (IOException e) {
      releasePlayer();
      setPlaybackState(PlaybackState.Stopped);
      sendError(e.toString());
      // Skips the Preparing state and the track broadcasts, since nothing was loaded.
      return;
    }
    // Broadcast order: TRACK_CHANGED if the item changed, then STATE_CHANGED with Preparing, then
    // the now-playing text.
    if (trackChanged) sendBroadcast(newBroadcast("TRACK_CHANGED"));
    setPlaybackState(PlaybackState.Preparing);
    Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
    intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
    sendBroadcast(intent);
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  private static boolean isFilePath(String uri) {
    return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
  }

  /**
   * Broadcasts even when the state does not change, for example stop() while already stopped.
   */
  private void setPlaybackState(PlaybackState state) {
    playbackState = state;
    Intent intent = newBroadcast("STATE_CHANGED");
    intent.putExtra(PREFIX + "extra.STATE", state.name());
    // PLAYER_TYPE is always 0 here.
    intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
    sendBroadcast(intent);
  }

  private void sendError(String message) {
    Intent intent = newBroadcast("ERROR");
    intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
    sendBroadcast(intent);
  }

  private Intent newBroadcast(String name) {
    Intent intent = new Intent(PREFIX + "broadcast." + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }
}
