/*
 * Shows the songs of one playlist, named by the "playlist_name" intent extra, and acts on them.
 * loadSongs reads the list from PlaylistHelper, sets each song's favorite flag from
 * FavoritesManager and hands the list to SongAdapter. A row tap starts playback of the whole list
 * in MusicService and opens PlayerActivity. The row menu either removes a song and reloads, or
 * appends it to the service queue. The DownloadHelper made in onCreate is released in onDestroy.
 */
package com.evraria.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evraria.app.adapter.SongAdapter;
import com.evraria.app.helper.DownloadHelper;
import com.evraria.app.helper.FavoritesManager;
import com.evraria.app.helper.PlaylistHelper;
import com.evraria.app.model.Song;
import com.evraria.app.service.MusicService;

import java.util.List;

// Shows songs inside a specific playlist
public class PlaylistDetailActivity extends AppCompatActivity {

    private RecyclerView  recyclerView;
    private TextView      tvTitle;
    private SongAdapter   adapter;
    private PlaylistHelper playlistHelper;
    private FavoritesManager favoritesManager;
    private DownloadHelper downloadHelper;
    private String        playlistName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_detail);

        // Used as the title and as the key for every PlaylistHelper call on this screen.
        playlistName   = getIntent().getStringExtra("playlist_name");
        playlistHelper = new PlaylistHelper(this);
        favoritesManager = new FavoritesManager(this);
        downloadHelper = new DownloadHelper(this);

        initViews();
        setupRecyclerView();
        loadSongs();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recycler_playlist_songs);
        tvTitle      = findViewById(R.id.tv_playlist_title);
        ImageButton btnBack = findViewById(R.id.btn_back);

        tvTitle.setText(playlistName);
        btnBack.setOnClickListener(v -> finish());
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(
                new LinearLayoutManager(this));
        adapter = new SongAdapter(this, new SongAdapter.OnSongClickListener() {
            @Override
            public void onSongClick(Song song, int position) {
                // Play this playlist's songs starting at the tapped one
                MusicService service = MusicService.getInstance();
                if (service != null) {
                    service.playSongs(adapter.getSongs(), position);
                }
                Intent playerIntent = new Intent(
                        PlaylistDetailActivity.this,
                        PlayerActivity.class);
                // PlayerActivity closes itself unless the "song" extra holds a Song.
                playerIntent.putExtra("song", song);
                playerIntent.putExtra("position", position);
                startActivity(playerIntent);
            }
            @Override
            public void onDownloadClick(Song song, int position) {
                if (!song.isDownloaded() && !song.isDownloading()) {
                    // Marking the song as downloading before starting redraws the row in that
                    // state and makes later taps fail the check above.
                    song.setDownloading(true);
                    adapter.notifyItemChanged(position);
                    downloadHelper.downloadSong(song);
                }
            }
            @Override
            public void onFavoriteClick(Song song, int position) {
                // Only this row is redrawn after the toggle; the list is not reloaded.
                favoritesManager.toggleFavorite(song);
                adapter.notifyItemChanged(position);
            }
            @Override
            public void onMoreClick(Song song, int position, android.view.View anchor) {
                // Remove from playlist or add to queue
                String[] options = {"Remove from Playlist", "Add to Queue"};
                new androidx.appcompat.app.AlertDialog.Builder(PlaylistDetailActivity.this)
                        .setItems(options, (dialog, which) -> {
                            if (which == 0) {
                                // Songs are removed by id, then the list is reloaded to show
                                // the removal.
                                playlistHelper.removeSongFromPlaylist(
                                        playlistName, song.getId());
                                // Reloading re-reads the playlist, so the removal shows and the
                                // empty text updates if it was the last song.
                                loadSongs();
                            } else {
                                MusicService service = MusicService.getInstance();
                                // Without a service instance the song is not queued and no message
                                // is shown.
                                if (service != null) service.addToQueue(song);
                            }
                        })
                        .show();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void loadSongs() {
        List<Song> songs = playlistHelper.getPlaylist(playlistName);
        // Favorite flags are set on each load from FavoritesManager, so they match toggles made on
        // other screens.
        for (Song s : songs) s.setFavorite(
                favoritesManager.isFavorite(s));
        adapter.setSongs(songs);

        // Show empty state
        if (songs.isEmpty()) {
            findViewById(R.id.tv_empty_songs).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tv_empty_songs).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        if (downloadHelper != null) downloadHelper.destroy();
        super.onDestroy();
    }
}
