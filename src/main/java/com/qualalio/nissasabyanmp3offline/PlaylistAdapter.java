/*
 * Shows each track of a Playlist as a row with title, description and a status text that joins a
 * marker for the current track with a cached label taken from the cache binding. Row taps and
 * context-menu creation are passed to the two listeners together with the holder's adapter
 * position. setPlaylist() and setCache() replace their state and redraw every row through
 * notifyDataSetChanged().
 */
package com.qualalio.nissasabyanmp3offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, in the screen's row layout. A tap selects the track; a long
 * press builds the row's context menu through the listener, whose items reach
 * Activity.onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  public interface OnTrackSelectedListener {
    void onTrackSelected(int position);
  }

  public interface OnTrackLongPressListener {
    void onTrackLongPress(ContextMenu menu, int position);
  }

  private final LayoutInflater inflater;
  private final OnTrackSelectedListener selectedListener;
  private final OnTrackLongPressListener longPressListener;
  private final int rowLayoutRes;
  private Playlist playlist;
  /**
   * Null until setCache() is called, and then no row shows the cached label.
   */
  private CacheServiceBinding cache;

  public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
      OnTrackLongPressListener longPressListener, Playlist playlist, int rowLayoutRes) {
    this.inflater = LayoutInflater.from(context);
    this.selectedListener = selectedListener;
    this.longPressListener = longPressListener;
    this.playlist = playlist;
    this.rowLayoutRes = rowLayoutRes;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /** The cache whose complete files the rows show as cached; null shows none. */
  public void setCache(CacheServiceBinding cache) {
    this.cache = cache;
    notifyDataSetChanged();
  }

  public AudioItem getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // ViewHolder is abstract, hence the empty anonymous subclass.
    final RecyclerView.ViewHolder holder =
        new RecyclerView.ViewHolder(inflater.inflate(rowLayoutRes, parent, false)) {
        };
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The position is read at click time, so it stays correct after rows move; it can be
        // RecyclerView.NO_POSITION (-1) during a layout change, and the listener receives it as it
        // is.
        selectedListener.onTrackSelected(holder.getAdapterPosition());
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View view,
          ContextMenu.ContextMenuInfo menuInfo) {
        // Asked each time the context menu is built, with the row's position at that moment.
        longPressListener.onTrackLongPress(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    AudioItem item = getItem(position);
    // Happens with no playlist or an out-of-range position; the recycled row then keeps the texts
    // it showed before.
    if (item == null) return;
    ((TextView) holder.itemView.findViewById(R.id.row_title)).setText(item.title);
    ((TextView) holder.itemView.findViewById(R.id.row_description)).setText(item.description);
    // The current row gets the marker, and a cached one gets the label; trim() removes the
    // trailing space when only the marker is present, so a current uncached row shows just the
    // marker and a plain row shows nothing.
    String status = playlist.isCurrentIndex(position) ? "\u25B6 " : "";
    if (cache != null && cache.isCached(item.uri)) {
      status += holder.itemView.getContext().getString(R.string.audio_row_cached);
    }
    ((TextView) holder.itemView.findViewById(R.id.row_status)).setText(status.trim());
  }
}
