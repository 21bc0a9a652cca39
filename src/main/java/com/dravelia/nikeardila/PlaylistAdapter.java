/*
 * Shows each track of a Playlist as one TextView row in a RecyclerView, setting the current index
 * in bold on a highlight colour. Taps and long presses on a row pass its adapter position to the
 * two listeners given to the constructor. setPlaylist swaps the list and rebinds every row. While
 * no playlist is set, the adapter reports zero rows.
 */
package com.dravelia.nikeardila;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list: one row per track showing its title, the current track marked. A tap plays the
 * track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * May be null, which getItemCount counts as zero rows, so onBindViewHolder only runs once a
     * list is set.
     */
    Playlist playlist;
    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another list (or the same one changed) in the rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // There is no item-level diff, so every visible row is rebound; this call is also how a
        // move of the current index reaches the marking.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Converts 16 dp to pixels for the display's density, e.g. density 2.0 gives 32 px, with
        // the fraction cut off by the cast.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return new TrackViewHolder(row);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // getItem returns null for an index outside the list, which shows as an empty title.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item == null ? "" : item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Views are reused, so both typeface and background are reset on every bind; colour 0 is
        // transparent and clears a highlight left from an earlier track.
        holder.title.setBackgroundColor(current
                ? ContextCompat.getColor(context, R.color.current_track) : 0);
    }

    /**
     * A row; its position is read when it is tapped or long-pressed.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;

        TrackViewHolder(TextView view) {
            super(view);
            title = view;
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition yields RecyclerView.NO_POSITION (-1) while a data change is
            // awaiting layout, and the listener receives that value as it is.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
