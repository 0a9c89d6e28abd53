/*
 * Keeps cache entries for remote uris in insertion order and moves them between three forms: the
 * live map that callers change through CacheServiceBinding, a Parcel for Intents, and the JSON
 * text of the cache file. Readers get CacheItem.empty() for an unknown uri. All writes go through
 * item(). The parcel writer and reader must list the fields in the same order, and so must toJson
 * and fromJson. The status listener fires only from setStatus, and setItemState reaches it through
 * setStatus.
 */
package com.qualalio.nissasabyanmp3offline;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries, remote uri -> CacheItem, and the folder their files go in.
 *
 * <p>The folder is not known to the no-arg constructor (the service builds its first map before it
 * has a Context), so that map has "" as its folder. AudioCacheLoader, which has a Context, builds
 * every map it returns with the app's cache folder; the map carries it in its parcel, but not in
 * the cache file. The setters create the entry if the uri has none. The status listener is neither
 * parcelled nor saved.
 */
public class AudioCacheMap implements CacheServiceBinding, Parcelable {

  /**
   * One shared instance with "" as its folder. It can be changed like any other map, so its
   * setters change it for every holder.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap();

  public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
    @Override
    public AudioCacheMap createFromParcel(Parcel in) {
      // Reads in the order writeToParcel writes: the folder, the count, then for each entry its
      // url, complete as 0 or 1, the state name, progress and file path.
      AudioCacheMap map = new AudioCacheMap(in.readString());
      int count = in.readInt();
      for (int i = 0; i < count; i++) {
        String url = in.readString();
        CacheItem item = new CacheItem();
        item.complete = in.readInt() != 0;
        // valueOf throws IllegalArgumentException for a name that is not a CacheState, so writer
        // and reader must share the enum.
        item.state = CacheItem.CacheState.valueOf(in.readString());
        item.progress = in.readInt();
        item.filePath = in.readString();
        // Puts entries straight into items, so the status listener is not called while a map is
        // rebuilt.
        map.items.put(url, item);
      }
      return map;
    }

    @Override
    public AudioCacheMap[] newArray(int size) {
      return new AudioCacheMap[size];
    }
  };

  /**
   * LinkedHashMap keeps first-insertion order, so the parcel and getUri visit entries in the order
   * their uris were first added.
   */
  private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
  private final String cacheDirectory;
  private StatusListener statusListener;

  public AudioCacheMap() {
    this("");
  }

  /**
   * Package-private, so only code in this package chooses the folder.
   */
  AudioCacheMap(String cacheDirectory) {
    this.cacheDirectory = cacheDirectory;
  }

  /**
   * The cache file format: UTF-8 JSON, one object keyed by the remote uri, each value
   * {"complete": boolean, "state": CacheState name, "progress": int, "filePath": string}.
   */
  String toJson() throws JSONException {
    JSONObject json = new JSONObject();
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      JSONObject value = new JSONObject();
      value.put("complete", item.complete);
      // Stored by enum name, so renaming a CacheState makes files written before the rename fail
      // in fromJson.
      value.put("state", item.state.name());
      value.put("progress", item.progress);
      value.put("filePath", item.filePath);
      json.put(entry.getKey(), value);
    }
    return json.toString();
  }

  /** Reads toJson's format; throws on anything else. */
  static AudioCacheMap fromJson(String text, String cacheDirectory) throws JSONException {
    // The folder comes from the caller because the file does not hold it.
    AudioCacheMap map = new AudioCacheMap(cacheDirectory);
    JSONObject json = new JSONObject(text);
    Iterator<String> urls = json.keys();
    while (urls.hasNext()) {
      String url = urls.next();
      // getJSONObject, getBoolean, getString and getInt throw JSONException on a missing key or a
      // wrong type, so one bad entry fails the whole read instead of being skipped.
      JSONObject value = json.getJSONObject(url);
      CacheItem item = new CacheItem();
      item.complete = value.getBoolean("complete");
      // An unknown state name throws IllegalArgumentException, which is unchecked and is not a
      // JSONException.
      item.state = CacheItem.CacheState.valueOf(value.getString("state"));
      item.progress = value.getInt("progress");
      item.filePath = value.getString("filePath");
      map.items.put(url, item);
    }
    return map;
  }

  /**
   * Get-or-create, used only by the setters. The getters use getCacheItem, so reading never adds
   * an entry.
   */
  private CacheItem item(String url) {
    CacheItem item = items.get(url);
    if (item == null) {
      item = new CacheItem();
      items.put(url, item);
    }
    return item;
  }

  @Override
  public boolean containsItem(String url) {
    return items.containsKey(url);
  }

  @Override
  public boolean isCached(String url) {
    // An unknown url reads as CacheItem.empty(), whose complete is false, so the answer is false.
    return getCacheItem(url).complete;
  }

  @Override
  public CacheItem getCacheItem(String url) {
    CacheItem item = items.get(url);
    // Returns the live entry, so changing its fields changes the map.
    return item != null ? item : CacheItem.empty();
  }

  @Override
  public void setComplete(String url, boolean complete) {
    item(url).complete = complete;
  }

  @Override
  public void setProgress(String url, int progress) {
    item(url).progress = progress;
  }

  @Override
  public void setItemState(String url, int progress, CacheItem.CacheState state) {
    // progress is stored before setStatus, so a listener that reads the entry already sees the new
    // value.
    item(url).progress = progress;
    setStatus(url, state);
  }

  @Override
  public void setFilePath(String url, String filePath) {
    item(url).filePath = filePath;
  }

  @Override
  public void setStatus(String url, CacheItem.CacheState status) {
    item(url).state = status;
    // The listener runs after the state is stored and gets the same url and state.
    if (statusListener != null) statusListener.setStatus(url, status);
  }

  @Override
  public String getCacheDirectory() {
    return cacheDirectory;
  }

  @Override
  public String getFilePath(String url) {
    return getCacheItem(url).filePath;
  }

  @Override
  public String getUri(String filePath) {
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      // Linear scan that returns the first matching entry in insertion order.
      if (entry.getValue().filePath.equals(filePath)) return entry.getKey();
    }
    return "";
  }

  /** The file is named after a hash of the url, so each url has its own fixed path. */
  @Override
  public String createFilePath(String url) {
    // A name-based UUID of the url's bytes, so the same url always gives the same 36-character
    // file name in this map's folder.
    return new File(cacheDirectory, UUID.nameUUIDFromBytes(url.getBytes()).toString()).getPath();
  }

  @Override
  public CacheItem.CacheState getStatus(String url) {
    return getCacheItem(url).state;
  }

  @Override
  public void setStatusListener(StatusListener listener) {
    statusListener = listener;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The field order here is the one createFromParcel reads; change both together.
    out.writeString(cacheDirectory);
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      out.writeString(entry.getKey());
      out.writeInt(item.complete ? 1 : 0);
      out.writeString(item.state.name());
      out.writeInt(item.progress);
      out.writeString(item.filePath);
    }
  }
}
