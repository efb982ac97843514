/*
 * Binds each Song to an inflated item_song row: title, artist, m:ss duration, a cover loaded by
 * Glide, and favorite and download icons chosen from the song's flags. setSongs replaces the list
 * with a copy and redraws everything, while addSongs appends a page and announces only the new
 * range. Each of the four tap targets looks up its row when tapped and calls the matching listener
 * method with that song and position. A caller that changes a Song's flags must notify the
 * adapter, or the row keeps its old icons.
 */
package com.evraria.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evraria.app.R;
import com.evraria.app.model.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * Song rows for every song list. The adapter keeps its own copy of the songs, so the list that
 * getSongs returns is exactly the one on screen, indexed by row position.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {

    public interface OnSongClickListener {
        void onSongClick(Song song, int position);
        void onDownloadClick(Song song, int position);
        void onFavoriteClick(Song song, int position);
        void onMoreClick(Song song, int position, View anchorView);
    }

    private final Context context;
    private final OnSongClickListener listener;
    /**
     * Kept as a mutable ArrayList because addSongs appends to it in place.
     */
    private List<Song> songs = new ArrayList<>();

    public SongAdapter(Context context, OnSongClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setSongs(List<Song> songs) {
        // Copying also lets addSongs append later even if the caller passed a list that cannot
        // grow, such as Collections.emptyList().
        this.songs = new ArrayList<>(songs);
        notifyDataSetChanged();
    }

    /**
     * Appends a page below the rows already shown.
     */
    public void addSongs(List<Song> more) {
        // For example, with 20 rows shown and a page of 10, rows 20 to 29 are announced as
        // inserted.
        int start = songs.size();
        songs.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public List<Song> getSongs() {
        // Returns the adapter's own list, not a copy; a caller that changes it must notify the
        // adapter.
        return songs;
    }

    @NonNull
    @Override
    public SongViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_song, parent, false);
        return new SongViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SongViewHolder holder, int position) {
        Song song = songs.get(position);
        holder.tvTitle.setText(song.getTitle());
        holder.tvArtist.setText(song.getArtist());
        holder.tvDuration.setText(song.getFormattedDuration());

        // The placeholder shows while the cover loads and again when the load fails.
        Glide.with(context)
                .load(song.getCoverUrl())
                .placeholder(R.drawable.ic_music_placeholder)
                .error(R.drawable.ic_music_placeholder)
                .into(holder.ivCover);

        // Both icons are set on every bind because a recycled row keeps the icons of its previous
        // song.
        holder.btnFavorite.setImageResource(
                song.isFavorite() ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);
        holder.btnDownload.setImageResource(
                song.isDownloaded() ? R.drawable.ic_downloaded : R.drawable.ic_download);
        // While a download runs, its progress spinner stands in for the button.
        holder.progressDownload.setVisibility(song.isDownloading() ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the button's space, so the row does not shift while the
        // spinner shows.
        holder.btnDownload.setVisibility(song.isDownloading() ? View.INVISIBLE : View.VISIBLE);

        // The position is read at tap time, so rows moved by later inserts report their own.
        holder.itemView.setOnClickListener(v -> {
            // NO_POSITION means the row is being removed or its data is not laid out yet, so the
            // tap is dropped.
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) listener.onSongClick(songs.get(pos), pos);
        });
        holder.btnDownload.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) listener.onDownloadClick(songs.get(pos), pos);
        });
        holder.btnFavorite.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) listener.onFavoriteClick(songs.get(pos), pos);
        });
        holder.btnMore.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            // The more button itself is passed as the anchor, for example for a popup menu placed
            // beside it.
            if (pos != RecyclerView.NO_POSITION) listener.onMoreClick(songs.get(pos), pos, v);
        });
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    static class SongViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivCover;
        final TextView tvTitle, tvArtist, tvDuration;
        final ImageButton btnFavorite, btnDownload, btnMore;
        final ProgressBar progressDownload;

        SongViewHolder(View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.iv_song_cover);
            tvTitle = itemView.findViewById(R.id.tv_song_title);
            tvArtist = itemView.findViewById(R.id.tv_song_artist);
            tvDuration = itemView.findViewById(R.id.tv_song_duration);
            btnFavorite = itemView.findViewById(R.id.btn_favorite);
            btnDownload = itemView.findViewById(R.id.btn_download);
            btnMore = itemView.findViewById(R.id.btn_more);
            progressDownload = itemView.findViewById(R.id.progress_download);
        }
    }
}
