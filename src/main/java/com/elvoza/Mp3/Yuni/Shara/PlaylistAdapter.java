/*
 * A RecyclerView adapter over a Playlist that may be null, in which case it shows no rows. Each
 * row holder is inflated once and given click and long-press listeners. Those listeners read the
 * holder's adapter position when they fire, so a holder reused for another position still reports
 * the right index. setPlaylist swaps the backing list and rebinds every row; binding reads the
 * title through getItem and the highlight through the playlist's current index.
 */
package com.elvoza.Mp3.Yuni.Shara;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, a row each in the given row layout: the track's title in its
 * row_title view, and the current track's row activated. A tapped row goes to the item-selected
 * listener; a long press builds the row's context menu through the context-menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * The index is the row's adapter position at tap time, which RecyclerView gives as NO_POSITION
     * (-1) while the row has no settled position.
     */
    interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    interface ContextMenuListener {
        void populateContextMenu(ContextMenu contextMenu, int index);
    }

    /**
     * Looks up the title view once per holder, so binding a recycled row does no view search.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemSelectedListener itemSelectedListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * Not final, so setPlaylist can replace it; null means an empty list, since getItemCount then
     * returns 0.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, OnItemSelectedListener itemSelectedListener,
                    ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemSelectedListener = itemSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The old and new lists are not compared, so every row is rebound.
        notifyDataSetChanged();
    }

    /** The track at index, or null. */
    AudioItem getItem(int index) {
        // Only the null playlist is handled here; what an out-of-range index gives depends on
        // Playlist.getItem.
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read now rather than captured at creation, because the holder is
                // later bound to other positions.
                itemSelectedListener.onItemSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.populateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing item clears the text, so a recycled row never keeps an earlier track's title.
        holder.title.setText(item != null ? item.title : "");
        // No null check is needed, because rows are bound only for positions below getItemCount,
        // which is 0 while playlist is null. The activated state is what the row layout can style
        // as the current track.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
