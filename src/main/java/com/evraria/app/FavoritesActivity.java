/*
 * Lists the songs FavoritesManager holds, with a mini player driven by MusicService. onCreate
 * starts and binds the service; once connected, a Player.Listener refreshes the mini player on
 * play state changes and track transitions. A tap resolves a playable URL, either an existing
 * stream URL, a link scraped from the download page, or else opening that page in a custom tab,
 * then passes the list to the service and opens PlayerActivity. The list is reloaded on resume and
 * after every favorite change, and onDestroy detaches the listener before unbinding.
 */
package com.evraria.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evraria.app.adapter.SongAdapter;
import com.evraria.app.helper.DownloadHelper;
import com.evraria.app.helper.FavoritesManager;
import com.evraria.app.helper.PlaylistHelper;
import com.evraria.app.helper.WebScraper;
import com.evraria.app.model.Song;
import com.evraria.app.service.MusicService;

import java.util.List;

public class FavoritesActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private SongAdapter songAdapter;
    private FavoritesManager favoritesManager;
    private DownloadHelper downloadHelper;
    private TextView tvEmpty;

    // Mini player
    private LinearLayout miniPlayer;
    private ImageView miniAlbumArt;
    private TextView miniTitle;
    private TextView miniArtist;
    private ImageButton miniBtnPlayPause;
    private ImageButton miniBtnNext;
    private ImageButton miniBtnPrev;

    // Service
    private MusicService boundService;
    /**
     * Set only in onServiceConnected and cleared on disconnect or in onDestroy; it decides whether
     * the listener is detached.
     */
    private boolean isBound = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only for the binder MusicService returns in this process.
            MusicService.MusicBinder b = (MusicService.MusicBinder) binder;
            boundService = b.getService();
            isBound = true;
            // The listener is attached only after connecting, and updateMiniPlayerUI runs once
            // here to show the state as it already is.
            attachPlayerListener();
            updateMiniPlayerUI();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this getPlayer returns null, so the mini-player buttons do nothing until the
            // service reconnects.
            boundService = null;
            isBound = false;
        }
    };

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) { updateMiniPlayerUI(); }
        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) { updateMiniPlayerUI(); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        // Start and bind the music service
        Intent svcIntent = new Intent(this, MusicService.class);
        // Android O and later need startForegroundService to start a service from here; starting
        // it as well as binding keeps it running after this activity unbinds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(svcIntent);
        } else {
            startService(svcIntent);
        }
        // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected fires once the
        // binding completes.
        bindService(svcIntent, serviceConnection, BIND_AUTO_CREATE);

        favoritesManager = new FavoritesManager(this);
        downloadHelper = new DownloadHelper(this);

        initViews();
        setupRecyclerView();
        setupMiniPlayer();
        loadFavorites();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recycler_favorites);
        tvEmpty = findViewById(R.id.tv_empty_favorites);

        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        // Mini player
        miniPlayer      = findViewById(R.id.mini_player);
        miniAlbumArt    = findViewById(R.id.mini_album_art);
        miniTitle       = findViewById(R.id.mini_title);
        miniArtist      = findViewById(R.id.mini_artist);
        miniBtnPlayPause = findViewById(R.id.mini_btn_play_pause);
        miniBtnNext     = findViewById(R.id.mini_btn_next);
        miniBtnPrev     = findViewById(R.id.mini_btn_prev);
    }

    private void setupMiniPlayer() {
        // If the layout has no mini player, none of its listeners are set.
        if (miniPlayer == null) return;

        miniPlayer.setOnClickListener(v -> openCurrentSongInPlayer());
        // Each button reads the player at click time, so a click before the service connects does
        // nothing.
        miniBtnPlayPause.setOnClickListener(v -> {
            Player p = getPlayer();
            if (p == null) return;
            if (p.isPlaying()) p.pause();
            else p.play();
        });
        miniBtnNext.setOnClickListener(v -> {
            Player p = getPlayer();
            if (p != null) p.seekToNext();
        });
        miniBtnPrev.setOnClickListener(v -> {
            Player p = getPlayer();
            if (p != null) p.seekToPrevious();
        });
    }

    private void openCurrentSongInPlayer() {
        MusicService service = getService();
        // Nothing opens unless the service reports a current song.
        if (service == null || service.getCurrentSong() == null) return;
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("song", service.getCurrentSong());
        startActivity(intent);
    }

    private void updateMiniPlayerUI() {
        MusicService service = getService();
        Player player = getPlayer();
        // The mini player hides whenever the service, its player or a current song is missing.
        if (service == null || player == null || service.getCurrentSong() == null) {
            if (miniPlayer != null) miniPlayer.setVisibility(View.GONE);
            return;
        }
        miniPlayer.setVisibility(View.VISIBLE);
        Song song = service.getCurrentSong();
        miniTitle.setText(song.getTitle());
        miniArtist.setText(song.getArtist());
        miniBtnPlayPause.setImageResource(
                player.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
        // Glide shows the logo while the cover loads.
        Glide.with(this)
                .load(song.getCoverUrl())
                .placeholder(R.drawable.logo)
                .into(miniAlbumArt);
    }

    private void attachPlayerListener() {
        Player p = getPlayer();
        if (p != null) p.addListener(playerListener);
    }

    private void detachPlayerListener() {
        Player p = getPlayer();
        if (p != null) p.removeListener(playerListener);
    }

    /**
     * Null until the service is bound and again after it disconnects.
     */
    private Player getPlayer() {
        return boundService != null ? boundService.getPlayer() : null;
    }

    private MusicService getService() {
        return boundService;
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        songAdapter = new SongAdapter(this, new SongAdapter.OnSongClickListener() {
            @Override
            public void onSongClick(Song song, int position) {
                // The adapter's full list goes along, so the queue spans all favorites from the
                // tapped position.
                handlePlayback(song, position, songAdapter.getSongs());
            }

            @Override
            public void onDownloadClick(Song song, int position) {
                // The guard keeps a second tap from starting the same download again; the row is
                // redrawn with the flag set before the download begins.
                if (!song.isDownloaded() && !song.isDownloading()) {
                    song.setDownloading(true);
                    songAdapter.notifyItemChanged(position);
                    downloadHelper.downloadSong(song);
                }
            }

            @Override
            public void onFavoriteClick(Song song, int position) {
                // Toggling a favorite here removes it, and the reload drops its row.
                favoritesManager.toggleFavorite(song);
                loadFavorites();
            }

            @Override
            public void onMoreClick(Song song, int position, View anchorView) {
                // Dialog indexes map to these labels: 0 opens the playlist picker, 1 queues the
                // song, anything else removes the favorite.
                String[] options = {"Add to Playlist", "Add to Queue", "Remove from Favorites"};
                new AlertDialog.Builder(FavoritesActivity.this)
                        .setItems(options, (dialog, which) -> {
                            if (which == 0) {
                                showAddToPlaylistDialog(song);
                            } else if (which == 1) {
                                MusicService service = getService();
                                // With no bound service the queue request is dropped silently.
                                if (service != null) service.addToQueue(song);
                            } else {
                                favoritesManager.toggleFavorite(song);
                                loadFavorites();
                            }
                        })
                        .show();
            }
        });
        recyclerView.setAdapter(songAdapter);
    }

    private void handlePlayback(Song song, int position, List<Song> songs) {
        // A song that already has a stream URL plays right away, with no scraping.
        if (song.getStreamUrl() != null && !song.getStreamUrl().isEmpty()) {
            play(song, position, songs);
            return;
        }
        // Only an http or https download link is scraped; any other song goes straight to play.
        if (song.getDownloadUrl() != null && song.getDownloadUrl().startsWith("http")) {
            WebScraper.scrapeDirectLink(song.getDownloadUrl(), streamUrl -> {
                if (streamUrl != null) {
                    // The resolved URL is stored on the Song object, so a later tap on it takes
                    // the direct branch above.
                    song.setStreamUrl(streamUrl);
                    play(song, position, songs);
                } else {
                    // Open download URL in custom Tab
                    try {
                        CustomTabsIntent tabIntent = new CustomTabsIntent.Builder().build();
                        tabIntent.launchUrl(this, Uri.parse(song.getDownloadUrl()));
                    } catch (Exception e) {
                        Toast.makeText(this, "Could not open song link", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            play(song, position, songs);
        }
    }

    private void play(Song song, int position, List<Song> songs) {
        MusicService service = getService();
        if (service != null) {
            // The service gets the whole list and the start index; the player screen opens even
            // when no service is bound.
            service.playSongs(songs, position);
        }
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("song", song);
        intent.putExtra("position", position);
        startActivity(intent);
    }

    private void showAddToPlaylistDialog(Song song) {
        // A new helper is made per dialog and captured by the click lambda below.
        PlaylistHelper playlistHelper = new PlaylistHelper(this);
        List<String> playlistNames = playlistHelper.getPlaylistNames();
        if (playlistNames.isEmpty()) {
            Toast.makeText(this, "No playlists. Create one in the Playlists tab!",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The array is captured by the lambda, where which indexes the same order of names.
        String[] names = playlistNames.toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setTitle("Add to Playlist")
                .setItems(names, (dialog, which) -> {
                    playlistHelper.addSongToPlaylist(names[which], song);
                    Toast.makeText(this, "Added to " + names[which],
                            Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    private void loadFavorites() {
        List<Song> favorites = favoritesManager.getFavorites();
        // When the list is empty, the adapter keeps its old rows, but the RecyclerView is hidden
        // so they are not seen.
        if (favorites.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            for (Song s : favorites) {
                // Each loaded song is marked favorite so its row draws that way, whatever flag the
                // stored copy carried.
                s.setFavorite(true);
            }
            songAdapter.setSongs(favorites);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on resume picks up favorites changed on other screens.
        loadFavorites();
    }

    @Override
    protected void onDestroy() {
        // The listener is detached before unbinding while boundService is still set. isBound is
        // true only after a completed connection, but bindService ran in onCreate, so the
        // connection is released either way.
        if (isBound) {
            detachPlayerListener();
            isBound = false;
        }
        unbindService(serviceConnection);
        // The download helper is destroyed after unbinding and before the activity's own teardown.
        if (downloadHelper != null) downloadHelper.destroy();
        super.onDestroy();
    }
}
