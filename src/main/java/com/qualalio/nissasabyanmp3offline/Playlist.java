/*
 * Holds a screen's tracks in display order, the current index, and in SHUFFLE mode a separate
 * random play order that advance() and previous() walk through. PlaylistExpander turns a screen's
 * parallel string arrays into items, replacing each remote-playlist entry with the tracks of its
 * M3U file; build() then copies them into a new Playlist. PlaylistLoader writes a Playlist to a
 * private JSON file and reads one back, tracking progress in a volatile state that another thread
 * may set to CANCELLED. Both nested classes write the private items list directly.
 */
package com.qualalio.nissasabyanmp3offline;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen. The items keep the order in which they are shown; in SHUFFLE mode,
 * advance() and previous() follow a separate random play order made by shuffle().
 */
public class Playlist {
  /** Kept in preferences by name. */
  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
  /** Kept in preferences by name. */
  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
  public enum ExpandMode { AUTOMATIC }
  public enum AdvanceReason { MANUAL }

  /**
   * isSamePlaylist() and matches() compare only id; title and the other strings are display text
   * that build() copies and PlaylistLoader saves.
   */
  public String id, title;
  public String description, creator, info, image;
  /** The asset sub-folder that asset items live in. */
  public String folder = "audio";
  /**
   * isShuffled() reads this on every move, so switching to SHUFFLE makes a play order lazily on
   * the next advance() or previous().
   */
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  /**
   * Stored, copied by build() and saved by PlaylistLoader; advance() and previous() do not read
   * it.
   */
  public RepeatMode repeatMode = RepeatMode.OFF;
  /**
   * Neither build() nor PlaylistLoader sets this, so a built or loaded playlist starts Stopped.
   */
  public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

  /**
   * Only the nested classes add items, and nothing shown removes one.
   */
  private final List<AudioItem> items = new ArrayList<AudioItem>();
  /**
   * setCurrentIndex() stores any value unchecked; getCurrentItem() then returns null for anything
   * out of range.
   */
  private int currentIndex = -1;
  /** Play order as item indexes; null until shuffle() runs. */
  private int[] order;

  public int size() {
    return items.size();
  }

  public boolean isValidIndex(int i) {
    return i >= 0 && i < items.size();
  }

  public AudioItem getItem(int i) {
    // Null outside 0..size-1, which is how getCurrentItem() yields null for -1.
    return isValidIndex(i) ? items.get(i) : null;
  }

  public String getUri(int i) {
    AudioItem item = getItem(i);
    return item != null ? item.uri : null;
  }

  /** -1 when there is no current track. */
  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int i) {
    currentIndex = i;
  }

  public boolean isCurrentIndex(int i) {
    return i == currentIndex;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public int indexOf(AudioItem item) {
    return items.indexOf(item);
  }

  public int indexOfUri(String uri) {
    // A linear scan that returns the first match; TextUtils.equals treats two nulls as equal, so a
    // null uri finds the first item with a null uri.
    for (int i = 0; i < items.size(); i++) {
      if (TextUtils.equals(items.get(i).uri, uri)) return i;
    }
    return -1;
  }

  /** The same list (same id), whatever its tracks. */
  public boolean isSamePlaylist(Playlist o) {
    // Two playlists that both have a null id count as the same.
    return o != null && TextUtils.equals(id, o.id);
  }

  /**
   * The same list with the same tracks in the same order and the same current track, so no current
   * index must be mapped.
   */
  public boolean matches(Object o) {
    if (!(o instanceof Playlist)) return false;
    Playlist other = (Playlist) o;
    // Size and current index are checked first, so lists of different length return before any uri
    // is compared; titles and types are never compared.
    if (!isSamePlaylist(other) || other.size() != size() || other.currentIndex != currentIndex) {
      return false;
    }
    for (int i = 0; i < items.size(); i++) {
      if (!TextUtils.equals(getUri(i), other.getUri(i))) return false;
    }
    return true;
  }

  /**
   * Called before matches() and isSamePlaylist() when lists are merged. Those keep no state, so
   * there is nothing to prepare.
   */
  public static void prepareComparison() {
  }

  /** True when o plays in the same order, so it needs no second shuffle (same instance included). */
  public boolean hasSameOrder(Playlist o) {
    // Arrays.equals is true when both orders are null, so two playlists that were never shuffled
    // count as having the same order.
    return o == this || (o != null && Arrays.equals(order, o.order));
  }

  /** Makes a new random play order; the items stay as shown. */
  public void shuffle() {
    // Shuffles the list 0..n-1 and copies it into a new array, replacing any earlier order.
    // Example: with three items the result might be {2,0,1}, so item 2 plays first.
    List<Integer> indexes = new ArrayList<Integer>();
    for (int i = 0; i < items.size(); i++) indexes.add(i);
    Collections.shuffle(indexes);
    order = new int[indexes.size()];
    for (int i = 0; i < order.length; i++) order[i] = indexes.get(i);
  }

  /** Moves to the next track, wrapping at the end; false when there is none. */
  public boolean advance(AdvanceReason reason) {
    // An empty list returns false and leaves currentIndex unchanged.
    if (items.isEmpty()) return false;
    // With no current track playPosition gives -1, so play starts at position 0. Example: with
    // order {2,0,1} and current item 0, position 1+1=2 gives item 1; from item 1, position 3 is
    // past the end and wraps to position 0, item 2.
    int position = playPosition(currentIndex) + 1;
    currentIndex = itemAt(position < items.size() ? position : 0);
    return true;
  }

  /** Moves to the previous track, wrapping at the start. */
  public void previous() {
    if (items.isEmpty()) return;
    // With no current track the position is -2, which wraps to the last play position.
    int position = playPosition(currentIndex) - 1;
    currentIndex = itemAt(position >= 0 ? position : items.size() - 1);
  }

  private boolean isShuffled() {
    if (shuffleMode != ShuffleMode.SHUFFLE) return false;
    // The rebuild is a side effect, so the first move after items change, or after switching to
    // SHUFFLE, reshuffles the play order.
    if (order == null || order.length != items.size()) shuffle();
    return true;
  }

  /** The position of item i in the play order, -1 for none. */
  private int playPosition(int i) {
    // An invalid index, including -1, gives -1, so advance() starts at position 0.
    if (!isValidIndex(i)) return -1;
    if (!isShuffled()) return i;
    // order is always a permutation of 0..size-1 once isShuffled() has run, so a valid i is always
    // found here.
    for (int p = 0; p < order.length; p++) {
      if (order[p] == i) return p;
    }
    return -1;
  }

  private int itemAt(int position) {
    // position must lie in 0..size-1; both callers wrap it into that range first.
    return isShuffled() ? order[position] : position;
  }

  private static AudioItem.Type parseType(String s) {
    // Upper-casing with Locale.US makes names match regardless of case and of the device locale's
    // case rules; an unknown name throws IllegalArgumentException from valueOf.
    return AudioItem.Type.valueOf(s.toUpperCase(Locale.US));
  }

  /** True when the types array names a remote playlist, which must be expanded off the UI thread. */
  public static boolean isExpandable(Context c, int typesArrayRes, int filesArrayRes) {
    // Every entry is parsed, so one bad type name throws instead of returning false.
    for (String type : c.getResources().getStringArray(typesArrayRes)) {
      if (parseType(type) == AudioItem.Type.REMOTE_PLAYLIST) return true;
    }
    return false;
  }

  /**
   * Builds a playlist from the track arrays. A remote playlist is replaced by the tracks of the
   * M3U file at its URL, fetched in expand(), so expand() must run off the UI thread when there
   * is one. A remote playlist that cannot be fetched is left out.
   */
  public static class PlaylistExpander {
    /**
     * PENDING until expand() starts, RUNNING during its loop, then FINISHED; cancel() sets
     * CANCELLED from any state, and nothing shown leaves CANCELLED.
     */
    private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

    public String playlistId, ownerClassName, description, creator, info, image;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    private String title;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private State state = State.PENDING;

    public PlaylistExpander(Context c) {
    }

    /**
     * The Context constructor leaves id and title null; only this one sets them.
     */
    public PlaylistExpander(String id, String title) {
      this.playlistId = id;
      this.title = title;
    }

    public PlaylistExpander fromResources(Context c, int filesRes, int titlesRes,
        int descriptionsRes, int typesRes) {
      // The four arrays are read as parallel lists indexed by file position, so each must be at
      // least as long as files or expand() throws ArrayIndexOutOfBoundsException.
      return expand(c.getResources().getStringArray(filesRes),
          c.getResources().getStringArray(titlesRes),
          c.getResources().getStringArray(descriptionsRes),
          c.getResources().getStringArray(typesRes));
    }

    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
        String[] types) {
      // Checking and setting state under the lock means a cancel() before this call returns with
      // no items added, while a cancel() during the loop stops it at the next entry.
      synchronized (this) {
        if (state == State.CANCELLED) return this;
        state = State.RUNNING;
      }
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        AudioItem.Type type = parseType(types[i]);
        if (type == AudioItem.Type.REMOTE_PLAYLIST) {
          addRemotePlaylist(files[i]);
        } else {
          items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
        }
      }
      synchronized (this) {
        // A cancel during the loop keeps CANCELLED, and the items added so far stay available to
        // build().
        if (state != State.CANCELLED) state = State.FINISHED;
      }
      return this;
    }

    /** Adds the tracks of the M3U file at url; adds nothing if it cannot be read. */
    private void addRemotePlaylist(String url) {
      // Tracks go into a separate list and are added only at the end, so an I/O failure partway
      // through adds none of this file; a cancel stops the reading and still adds the tracks found
      // so far.
      List<AudioItem> found = new ArrayList<AudioItem>();
      try {
        URL base = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) base.openConnection();
        // Both limits are ten seconds; a timeout raises an IOException, so the remote playlist is
        // left out.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
          BufferedReader reader = new BufferedReader(
              new InputStreamReader(connection.getInputStream(), "UTF-8"));
          try {
            String trackTitle = null;
            boolean live = false;
            String line;
            while ((line = reader.readLine()) != null && !isCancelled()) {
              line = line.trim();
              if (line.startsWith("#EXTINF:")) {
                // #EXTINF:duration,title; a duration of -1 marks a live stream.
                int comma = line.indexOf(',');
                // substring(8) skips the eight characters of "#EXTINF:". Example:
                // "#EXTINF:-1,Radio" gives duration "-1", so live is true and the title is
                // "Radio"; "#EXTINF:215" has no comma, so the title is null.
                String duration = (comma >= 0 ? line.substring(8, comma) : line.substring(8)).trim();
                live = duration.startsWith("-");
                trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
              } else if (line.length() > 0 && !line.startsWith("#")) {
                // Each non-blank line not starting with # is a track, resolved against the M3U URL
                // so a relative entry becomes a sibling of the file; a malformed entry throws
                // MalformedURLException, which drops the whole file.
                found.add(new AudioItem(new URL(base, line).toString(), trackTitle, null,
                    live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE_FILE));
                // The title and live flag apply only to the next track line, so they are reset
                // after each one.
                trackTitle = null;
                live = false;
              }
            }
          } finally {
            reader.close();
          }
        } finally {
          connection.disconnect();
        }
      } catch (IOException e) {
        // The failure is only printed; expand() goes on with the next entry.
        e.printStackTrace();
        return;
      }
      items.addAll(found);
    }

    /** The playlist so far; it may be empty. */
    public Playlist build() {
      // Copies item references, not the AudioItem objects; folder keeps its default, currentIndex
      // is -1 and there is no play order yet.
      Playlist playlist = new Playlist();
      playlist.id = playlistId;
      playlist.title = title;
      playlist.description = description;
      playlist.creator = creator;
      playlist.info = info;
      playlist.image = image;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      // A copy of the list, so entries that expand() adds after this call do not reach the
      // returned playlist.
      playlist.items.addAll(items);
      return playlist;
    }

    public synchronized boolean isRunning() {
      return state == State.RUNNING;
    }

    public synchronized boolean isPending() {
      return state == State.PENDING;
    }

    public synchronized boolean isCancelled() {
      return state == State.CANCELLED;
    }

    public synchronized void cancel() {
      // Overrides FINISHED too, so isCancelled() becomes true even after a complete run.
      state = State.CANCELLED;
    }
  }

  /**
   * Saves and loads a playlist as a JSON file in the app's files:
   * {"timestamp": ms, "id", "title", "description", "creator", "info", "image", "folder",
   * "shuffleMode", "repeatMode", "tracks": [{"uri", "type", "title", "artist", "album", "year",
   * "description"}]}. Modes and types are enum names; absent strings are null.
   */
  public static class PlaylistLoader {
    /**
     * A load goes READING then DONE, a save WRITING then DONE; an error leaves FAILED, and
     * CANCELLED is set only from outside.
     */
    public enum FileState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

    /** Set to CANCELLED from another thread to stop a load between tracks. */
    public volatile FileState state = FileState.IDLE;
    /** When the loaded file was saved, in ms. */
    public long lastModified;
    /**
     * Set by the constructor for save() and replaced only by a load that reads every track.
     */
    private Playlist playlist;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist p) {
      playlist = p;
    }

    /**
     * Reads the file. Throws FileNotFoundException when none was saved, and IOException when it
     * cannot be read or parsed (then isFailed()). A cancel stops it with isCancelled() true.
     */
    public void load(Context c, String file) throws IOException {
      // Overwrites any earlier CANCELLED, so a cancel only takes effect if it arrives after load()
      // has started.
      state = FileState.READING;
      try {
        // A missing file throws FileNotFoundException, an IOException, so the catch below also
        // marks it FAILED before rethrowing.
        InputStream in = c.openFileInput(file);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
          byte[] buffer = new byte[4096];
          int n;
          while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
        } finally {
          in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        Playlist p = new Playlist();
        // getLong, getString and getJSONArray throw JSONException when a key is missing, so
        // timestamp, both modes and tracks are required; the optional strings fall back to null
        // and folder keeps its default.
        lastModified = json.getLong("timestamp");
        // save() puts null fields with put(name, null), which leaves the key out, so
        // optString(name, null) restores them as null.
        p.id = json.optString("id", null);
        p.title = json.optString("title", null);
        p.description = json.optString("description", null);
        p.creator = json.optString("creator", null);
        p.info = json.optString("info", null);
        p.image = json.optString("image", null);
        p.folder = json.optString("folder", p.folder);
        // An unknown mode name throws IllegalArgumentException, which the catch below reports as a
        // bad file.
        p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
          // Checked before each track; a cancelled load returns without replacing playlist, so
          // createPlaylist() keeps the earlier value.
          if (state == FileState.CANCELLED) return;
          JSONObject track = tracks.getJSONObject(i);
          AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
              track.optString("description", null),
              AudioItem.Type.valueOf(track.getString("type")));
          item.artist = track.optString("artist", null);
          item.album = track.optString("album", null);
          item.year = track.optString("year", null);
          p.items.add(item);
        }
        playlist = p;
        // A cancel that arrives after the loop keeps CANCELLED even though playlist has already
        // been replaced.
        if (state != FileState.CANCELLED) state = FileState.DONE;
      } catch (JSONException e) {
        state = FileState.FAILED;
        throw new IOException("Bad playlist file " + file, e);
      } catch (IllegalArgumentException e) {
        state = FileState.FAILED;
        throw new IOException("Bad playlist file " + file, e);
      } catch (IOException e) {
        state = FileState.FAILED;
        throw e;
      }
    }

    /** Writes the playlist given to the constructor, stamped with the current time. */
    public void save(Context c, String file) throws IOException {
      state = FileState.WRITING;
      try {
        // Set before anything is written, so a failed save still changes lastModified.
        lastModified = System.currentTimeMillis();
        JSONObject json = new JSONObject();
        json.put("timestamp", lastModified);
        json.put("id", playlist.id);
        json.put("title", playlist.title);
        json.put("description", playlist.description);
        json.put("creator", playlist.creator);
        json.put("info", playlist.info);
        json.put("image", playlist.image);
        json.put("folder", playlist.folder);
        json.put("shuffleMode", playlist.shuffleMode.name());
        json.put("repeatMode", playlist.repeatMode.name());
        JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.items) {
          JSONObject track = new JSONObject();
          track.put("uri", item.uri);
          // The enum name, which load() turns back with valueOf.
          track.put("type", item.type.name());
          track.put("title", item.title);
          track.put("artist", item.artist);
          track.put("album", item.album);
          track.put("year", item.year);
          track.put("description", item.description);
          tracks.put(track);
        }
        json.put("tracks", tracks);
        // MODE_PRIVATE replaces any earlier file of that name.
        OutputStream out = c.openFileOutput(file, Context.MODE_PRIVATE);
        try {
          out.write(json.toString().getBytes("UTF-8"));
        } finally {
          out.close();
        }
        state = FileState.DONE;
      } catch (JSONException e) {
        state = FileState.FAILED;
        throw new IOException("Cannot write playlist file " + file, e);
      } catch (IOException e) {
        state = FileState.FAILED;
        throw e;
      }
    }

    /** The playlist read by load(); no I/O. */
    public Playlist createPlaylist(Context c) {
      // Null until a load() finishes unless the constructor was given a playlist.
      return playlist;
    }

    public boolean isCancelled() {
      return state == FileState.CANCELLED;
    }

    public boolean isFailed() {
      return state == FileState.FAILED;
    }

    public boolean isReading() {
      return state == FileState.READING;
    }

    public boolean isWriting() {
      return state == FileState.WRITING;
    }
  }
}
