/*
 * Shows a copied list of playlist names, one inflated item_playlist row each, and reports taps to
 * the listener by name rather than by position: a row tap calls onPlaylistClick and the delete
 * button calls onDeleteClick. The adapter never changes its own list, so after a delete the caller
 * must pass the new names to setPlaylists for the row to go away.
 */
package com.evraria.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evraria.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per playlist name, with a delete button.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> {

    /**
     * Both callbacks pass the playlist's name, so a listener needs no index into the list.
     */
    public interface OnPlaylistClickListener {
        void onPlaylistClick(String playlistName);
        void onDeleteClick(String playlistName);
    }

    private final Context context;
    private final OnPlaylistClickListener listener;
    private List<String> playlists = new ArrayList<>();

    public PlaylistAdapter(Context context, OnPlaylistClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setPlaylists(List<String> playlists) {
        // The copy means later changes to the caller's list do not show until setPlaylists is
        // called again.
        this.playlists = new ArrayList<>(playlists);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PlaylistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is not attached here; the RecyclerView adds it, and the parent only supplies
        // layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.item_playlist, parent, false);
        return new PlaylistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PlaylistViewHolder holder, int position) {
        String name = playlists.get(position);
        holder.tvName.setText(name);
        // The name is captured at bind time; this is consistent because setPlaylists rebinds every
        // row.
        holder.itemView.setOnClickListener(v -> listener.onPlaylistClick(name));
        holder.btnDelete.setOnClickListener(v -> listener.onDeleteClick(name));
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName;
        final ImageButton btnDelete;

        PlaylistViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_playlist_name);
            btnDelete = itemView.findViewById(R.id.btn_delete_playlist);
        }
    }
}
