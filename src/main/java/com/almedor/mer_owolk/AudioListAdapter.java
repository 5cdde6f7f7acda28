/*
 * Binds each row of a playlist to a holder that shows the track's title and description and
 * reports taps and long presses back by position. Items come from the playlist held at the time of
 * binding, and a null playlist shows as an empty list. Of all rows, only the playlist's current
 * index shows the player's state. The two listeners decide what a tap or a context menu does.
 */
package com.almedor.mer_owolk;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and description, and the current track
 * shows the player's state. A tap plays the track; a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int layoutResId;
    /**
     * Not final, because setPlaylist swaps it and then redraws every row.
     */
    private Playlist playlist;

    public AudioListAdapter(final Context context, final OnItemClickListener clickListener,
                            final OnItemContextMenuListener contextMenuListener,
                            final Playlist playlist, final int layoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.layoutResId = layoutResId;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(final int position) {
        // Gives null when there is no playlist. Binding never reaches that case, since
        // getItemCount is then 0.
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // The row is not attached here, because RecyclerView adds it to the parent itself.
        return new ViewHolder(inflater.inflate(layoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Holders are recycled, so the else branch must hide the label. Otherwise a row that once
        // was current would keep an old state name after the current index moves.
        if (playlist.isCurrentIndex(position)) {
            // Shows the enum constant's name as it stands, for example the state's name().
            holder.state.setText(playlist.state.name());
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
    }

    final class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title, description, state;

        ViewHolder(final View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            state = (TextView) view.findViewById(R.id.state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            // The position is read at tap time rather than at binding, so it follows rows that
            // have moved since then.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view,
                                        final ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
