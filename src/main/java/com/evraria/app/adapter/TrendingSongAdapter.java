/*
 * Feeds Home's trending row from a private copy of the songs given to setSongs, binding each
 * item_trending_song card with its rank, title, artist, cover and favorite icon. The rank is the
 * row position plus one, so the order of the list passed in is the order of the ranks shown. Card
 * taps and favorite taps look up the card's current position when they happen and pass that song
 * and position to the listener.
 */
package com.evraria.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evraria.app.R;
import com.evraria.app.model.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * Cards of Home's horizontal trending row, each with its rank from 1.
 */
public class TrendingSongAdapter extends RecyclerView.Adapter<TrendingSongAdapter.TrendingViewHolder> {

    public interface OnTrendingSongClickListener {
        /**
         * Called with the song and its current position when a card is tapped anywhere except the
         * favorite button.
         */
        void onTrendingSongClick(Song song, int position);
        void onTrendingFavoriteClick(Song song, int position);
    }

    private final Context context;
    private final OnTrendingSongClickListener listener;
    /**
     * Replaced only by setSongs, which always stores a fresh copy.
     */
    private List<Song> songs = new ArrayList<>();

    public TrendingSongAdapter(Context context, OnTrendingSongClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setSongs(List<Song> songs) {
        // The copy keeps the shown ranks fixed until setSongs is called again, even if the
        // caller's list changes.
        this.songs = new ArrayList<>(songs);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TrendingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_trending_song, parent, false);
        return new TrendingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TrendingViewHolder holder, int position) {
        Song song = songs.get(position);
        // Position 0 shows "1", position 9 shows "10".
        holder.tvRank.setText(String.valueOf(position + 1));
        holder.tvTitle.setText(song.getTitle());
        holder.tvArtist.setText(song.getArtist());
        // Read from the Song when the card is bound, so after a favorite toggle the caller must
        // notify the adapter for the icon to change.
        holder.btnFavorite.setImageResource(
                song.isFavorite() ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);

        // A missing or failed cover falls back to the same placeholder shown while loading.
        Glide.with(context)
                .load(song.getCoverUrl())
                .placeholder(R.drawable.ic_music_placeholder)
                .error(R.drawable.ic_music_placeholder)
                .into(holder.ivArt);

        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time, and a card with no position, such as one being
            // removed, ignores the tap.
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) listener.onTrendingSongClick(songs.get(pos), pos);
        });
        holder.btnFavorite.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            // Only the favorite button triggers this callback; the card tap above goes to
            // onTrendingSongClick.
            if (pos != RecyclerView.NO_POSITION) listener.onTrendingFavoriteClick(songs.get(pos), pos);
        });
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    static class TrendingViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivArt;
        final TextView tvRank, tvTitle, tvArtist;
        final ImageButton btnFavorite;

        /**
         * The view IDs are looked up once here, so binding a recycled card does no further
         * lookups.
         */
        TrendingViewHolder(View itemView) {
            super(itemView);
            ivArt = itemView.findViewById(R.id.img_trending_album_art);
            tvRank = itemView.findViewById(R.id.tv_trending_rank);
            tvTitle = itemView.findViewById(R.id.tv_trending_title);
            tvArtist = itemView.findViewById(R.id.tv_trending_artist);
            btnFavorite = itemView.findViewById(R.id.btn_trending_favorite);
        }
    }
}
