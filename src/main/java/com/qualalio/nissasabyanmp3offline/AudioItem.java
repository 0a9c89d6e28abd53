/*
 * One playlist track as a value that travels in Intents. The fields go into a Parcel in a fixed
 * order, with the type sent as its enum name or as null. The predicates classify by type, and
 * tracks are matched by uri rather than by identity.
 */
package com.qualalio.nissasabyanmp3offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track. Asset items hold the file name inside the playlist's asset folder as uri; remote
 * items hold an http URL. Parcelable only (not Serializable), so Intent.putExtra is unambiguous.
 */
public class AudioItem implements Parcelable {
  /** The track_types arrays hold these names in lower case. */
  public enum Type {
    /**
     * Parcelled by name, so a parcel written with a renamed constant fails in valueOf.
     */
    ASSET, REMOTE_FILE, LIVE_STREAM, REMOTE_PLAYLIST;

    public boolean isLiveStream() {
      return this == LIVE_STREAM;
    }
  }

  /**
   * Every field is null, including type. So isAsset, isCacheable and isShareableLink are false,
   * and isSameTrackAs never matches.
   */
  private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

  /**
   * Public and mutable. artist, album and year are not set by the public constructor and stay null
   * until assigned.
   */
  public String title, artist, album, year, description, uri;
  public Type type;

  public AudioItem(String uri, String title, String description, Type type) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  private AudioItem(Parcel in) {
    title = in.readString();
    artist = in.readString();
    album = in.readString();
    year = in.readString();
    description = in.readString();
    uri = in.readString();
    String typeName = in.readString();
    // A null type survives the round trip, matching writeToParcel.
    type = typeName != null ? Type.valueOf(typeName) : null;
  }

  /** A shared item with no uri, for "nothing is playing". */
  public static AudioItem empty() {
    return EMPTY;
  }

  public boolean isAsset() {
    return type == Type.ASSET;
  }

  /** Only complete remote files can be downloaded to the cache. */
  public boolean isCacheable() {
    return type == Type.REMOTE_FILE;
  }

  /** True for a remote http(s) uri, which the share text may include. */
  public boolean isShareableLink() {
    return (type == Type.REMOTE_FILE || type == Type.LIVE_STREAM) && uri != null
        && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  /** Tracks are the same when their uris are. */
  public boolean isSameTrackAs(AudioItem o) {
    // An item without a uri matches nothing, not even itself: empty().isSameTrackAs(empty()) is
    // false.
    return o != null && uri != null && uri.equals(o.uri);
  }

  /** Null-safe: two nulls are the same, a null and an item are not. */
  public static boolean isSameTrack(AudioItem a, AudioItem b) {
    // Two items that both have a null uri are not the same track, even though two nulls are.
    return a == null ? b == null : a.isSameTrackAs(b);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The order must match the Parcel constructor.
    out.writeString(title);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    out.writeString(description);
    out.writeString(uri);
    out.writeString(type != null ? type.name() : null);
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      return new AudioItem(in);
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
