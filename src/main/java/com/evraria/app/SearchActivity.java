/*
 * Lets the user search songs through the API and then play, download, favorite or add a result to
 * a playlist, while a mini player mirrors the music service's current song. onCreate starts and
 * binds MusicService. Once the binder arrives, a Player listener refreshes the mini player
 * whenever the play state or the track changes. Typing is debounced by 500 ms before performSearch
 * hands a Retrofit call to showResults, which fills the adapter, and TRENDING mode feeds the
 * featured-songs call into the same path. Tapping a song plays it at once, or first scrapes a
 * direct link from its download page and opens the page in a Custom Tab if that fails.
 */
package com.evraria.app;

import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.media3.common.Player;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evraria.app.adapter.SongAdapter;
import com.evraria.app.api.ApiClient;
import com.evraria.app.helper.DownloadHelper;
import com.evraria.app.helper.FavoritesManager;
import com.evraria.app.helper.WebScraper;
import com.evraria.app.model.ApiResponse;
import com.evraria.app.model.Song;
import com.evraria.app.service.MusicService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView tvNoResults;
    private SearchView searchView;
    private SongAdapter songAdapter;
    private List<Song> searchResults = new ArrayList<>();
    /**
     * Built with no looper argument, so it posts to the thread that constructs the activity, the
     * main thread, where the debounced searches may touch views.
     */
    private Handler searchHandler = new Handler();
    /**
     * Holds the pending debounced search and is replaced on every keystroke, so only the last one
     * posted within 500 ms runs.
     */
    private Runnable searchRunnable;

    // Mini Player Views
    private LinearLayout miniPlayer;
    private ImageView miniAlbumArt;
    private TextView miniTitle, miniArtist;
    private ImageButton miniBtnPlayPause, miniBtnNext, miniBtnPrev;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; the connection arrives
     * asynchronously after bindService, so every service and player access checks for null.
     */
    private MusicService boundService;
    private boolean isBound = false;

    /**
     * The player listener is attached here rather than in onCreate because the player is only
     * reachable once the binder has arrived.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(android.content.ComponentName className, android.os.IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            boundService = binder.getService();
            isBound = true;
            attachPlayerListener();
            updateMiniPlayerUI();
        }

        @Override
        public void onServiceDisconnected(android.content.ComponentName arg0) {
            boundService = null;
            isBound = false;
        }
    };

    /**
     * Keeps the mini player in step with playback changes made outside this screen, such as in
     * PlayerActivity.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            updateMiniPlayerUI();
        }

        @Override
        public void onMediaItemTransition(androidx.media3.common.MediaItem mediaItem, int reason) {
            updateMiniPlayerUI();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // The service is both started and bound, so it keeps running after onDestroy unbinds; from
        // API 26 a background start has to go through startForegroundService.
        Intent intent = new Intent(this, MusicService.class);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        initViews();
        setupRecyclerView();
        setupSearch();
        setupMiniPlayer();

        // Home's "See all" opens this screen in TRENDING mode, which shows the featured songs.
        if ("TRENDING".equals(getIntent().getStringExtra("MODE"))) {
            showResults(ApiClient.getService().getFeaturedSongs());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers changes made while the screen was in the background; before the service connects,
        // this call only hides the mini player.
        updateMiniPlayerUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs before unbinding, while boundService still points at the service, so the player
        // keeps no listener that refers to this finished activity.
        detachPlayerListener();
        // bindService ran in onCreate, so the connection is released even if it never completed.
        unbindService(serviceConnection);
        isBound = false;
        // A search still waiting out the debounce is dropped with the screen.
        searchHandler.removeCallbacks(searchRunnable);
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recycler_search_results);
        progressBar = findViewById(R.id.progress_bar);
        tvNoResults = findViewById(R.id.tv_no_results);
        searchView = findViewById(R.id.search_view);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // Mini Player
        miniPlayer = findViewById(R.id.mini_player);
        miniAlbumArt = findViewById(R.id.mini_album_art);
        miniTitle = findViewById(R.id.mini_title);
        miniArtist = findViewById(R.id.mini_artist);
        miniBtnPlayPause = findViewById(R.id.mini_btn_play_pause);
        miniBtnNext = findViewById(R.id.mini_btn_next);
        miniBtnPrev = findViewById(R.id.mini_btn_prev);
    }

    private void setupMiniPlayer() {
        // Stops here for a layout without a mini player container; the three buttons are used
        // without checks whenever the container exists.
        if (miniPlayer == null) return;

        miniPlayer.setOnClickListener(v -> openCurrentSongInPlayer());

        miniBtnPlayPause.setOnClickListener(v -> {
            Player player = getPlayer();
            if (player == null) return;
            if (player.isPlaying()) player.pause();
            else player.play();
        });

        miniBtnNext.setOnClickListener(v -> {
            Player player = getPlayer();
            if (player != null) player.seekToNext();
        });

        miniBtnPrev.setOnClickListener(v -> {
            Player player = getPlayer();
            if (player != null) player.seekToPrevious();
        });
    }

    private void openCurrentSongInPlayer() {
        MusicService service = getService();
        // Without a connected service or a current song there is nothing to open, so the tap is
        // ignored.
        if (service == null || service.getCurrentSong() == null) return;
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("song", service.getCurrentSong());
        startActivity(intent);
    }

    private void updateMiniPlayerUI() {
        MusicService service = getService();
        Player player = getPlayer();

        // The mini player is hidden until the service is connected, has a player and has a current
        // song; each refresh checks all three again.
        if (service == null || player == null || service.getCurrentSong() == null) {
            if (miniPlayer != null) miniPlayer.setVisibility(View.GONE);
            return;
        }

        miniPlayer.setVisibility(View.VISIBLE);
        Song song = service.getCurrentSong();

        miniTitle.setText(song.getTitle());
        miniArtist.setText(song.getArtist());
        miniBtnPlayPause.setImageResource(player.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);

        // The request is tied to this activity's lifecycle, and the logo is shown while the cover
        // loads.
        com.bumptech.glide.Glide.with(this)
                .load(song.getCoverUrl())
                .placeholder(R.drawable.logo)
                .into(miniAlbumArt);
    }

    private void attachPlayerListener() {
        Player player = getPlayer();
        if (player != null) player.addListener(playerListener);
    }

    private void detachPlayerListener() {
        Player player = getPlayer();
        if (player != null) player.removeListener(playerListener);
    }

    private Player getPlayer() {
        // Returns null until the service connects and after it disconnects.
        return boundService != null ? boundService.getPlayer() : null;
    }

    private MusicService getService() {
        return boundService;
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Created once and captured by the adapter callbacks below, so every row shares these two
        // helpers.
        FavoritesManager favoritesManager = new FavoritesManager(this);
        DownloadHelper downloadHelper = new DownloadHelper(this);

        songAdapter = new SongAdapter(this, new SongAdapter.OnSongClickListener() {
            @Override
            public void onSongClick(Song song, int position) {
                // Passes the adapter's whole current list, so the service queues all results and
                // starts at the tapped position.
                handlePlayback(song, position, songAdapter.getSongs());
            }

            @Override
            public void onDownloadClick(Song song, int position) {
                // Taps on songs that are already downloaded or downloading are ignored; the flag
                // is set and the row redrawn before the download starts, so a second tap is
                // rejected.
                if (!song.isDownloaded() && !song.isDownloading()) {
                    song.setDownloading(true);
                    songAdapter.notifyItemChanged(position);
                    downloadHelper.downloadSong(song);
                }
            }

            @Override
            public void onFavoriteClick(Song song, int position) {
                favoritesManager.toggleFavorite(song);
                // Redraws the row so its favorite icon shows the toggled state.
                songAdapter.notifyItemChanged(position);
            }

            @Override
            public void onMoreClick(Song song, int position, View anchor) {
                showAddToPlaylistDialog(song);
            }
        });

        recyclerView.setAdapter(songAdapter);
    }

    private void handlePlayback(Song song, int position, List<Song> queue) {
        // Only an http download page needs to be scraped for a direct link first
        boolean playDirectly =
                (song.getStreamUrl() != null && !song.getStreamUrl().isEmpty()) ||
                song.getDownloadUrl() == null || !song.getDownloadUrl().startsWith("http");

        // For example, a song with an empty stream URL and a download URL starting with "https"
        // goes to the scraper, while a song with a stream URL, or with a null or non-http download
        // URL, plays directly.
        if (playDirectly) {
            play(song, position, queue);
            return;
        }

        // Kept in a local so the scrape and the Custom Tab fallback use the same page URL.
        String pageUrl = song.getDownloadUrl();
        progressBar.setVisibility(View.VISIBLE);
        WebScraper.scrapeDirectLink(pageUrl, resolvedUrl -> {
            progressBar.setVisibility(View.GONE);
            if (resolvedUrl != null) {
                // Stored on the song, so later taps on this same object skip the scraper because
                // its stream URL is now set.
                song.setStreamUrl(resolvedUrl);
                play(song, position, queue);
            } else {
                // Without a direct link the page itself is opened in a Custom Tab; if the launch
                // throws, for example because no browser is available, a toast reports it.
                try {
                    CustomTabsIntent chromeIntent = new CustomTabsIntent.Builder().build();
                    chromeIntent.launchUrl(SearchActivity.this, Uri.parse(pageUrl));
                } catch (Exception e) {
                    Toast.makeText(SearchActivity.this, "Could not open song link", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Starts the queue in the service only if it is connected, but opens PlayerActivity in either
     * case, so before the connection the player screen opens without playback being started here.
     */
    private void play(Song song, int position, List<Song> queue) {
        MusicService service = getService();
        if (service != null) {
            service.playSongs(queue, position);
        }
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("song", song);
        intent.putExtra("position", position);
        startActivity(intent);
    }

    private void setupSearch() {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                performSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing "ab" quickly: "a" posts a search for 500 ms later, then "b" cancels it
                // and posts its own, so one request for "ab" goes out 500 ms after the last key.
                if (searchRunnable != null) {
                    searchHandler.removeCallbacks(searchRunnable);
                }
                searchRunnable = () -> performSearch(newText);
                searchHandler.postDelayed(searchRunnable, 500);
                return true;
            }
        });

        searchView.requestFocus();
    }

    private void performSearch(String query) {
        // A blank or whitespace-only query clears the list and hides the no-results text without
        // calling the API.
        if (query.trim().isEmpty()) {
            songAdapter.setSongs(new ArrayList<>());
            tvNoResults.setVisibility(View.GONE);
            return;
        }
        showResults(ApiClient.getService().searchSongs(query, 1, 50));
    }

    /**
     * Used by both typed searches and TRENDING mode; the no-results text is hidden at the start so
     * a message left over from an earlier query does not show while the new one loads.
     */
    private void showResults(Call<ApiResponse> call) {
        progressBar.setVisibility(View.VISIBLE);
        tvNoResults.setVisibility(View.GONE);

        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                progressBar.setVisibility(View.GONE);
                // An unsuccessful response, an empty body or one without songs only hides the
                // progress bar and leaves the previous results in place.
                if (response.isSuccessful() && response.body() != null && response.body().getSongs() != null) {
                    List<Song> results = response.body().getSongs();
                    // The API sends no favorite state; FavoritesManager holds it.
                    FavoritesManager favoritesManager = new FavoritesManager(SearchActivity.this);
                    for (Song s : results) s.setFavorite(favoritesManager.isFavorite(s));
                    songAdapter.setSongs(results);
                    // Only a successful response with an empty song list shows the no-results
                    // message.
                    if (results.isEmpty()) {
                        tvNoResults.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                // A network or parsing failure leaves the previous results on screen.
                Toast.makeText(SearchActivity.this, "Search failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A new PlaylistHelper is created and the playlist names are read on every call, so the list
     * reflects the playlists as they are at that moment.
     */
    private void showAddToPlaylistDialog(Song song) {
        com.evraria.app.helper.PlaylistHelper playlistHelper =
                new com.evraria.app.helper.PlaylistHelper(this);

        java.util.List<String> names = playlistHelper.getPlaylistNames();
        if (names.isEmpty()) {
            Toast.makeText(this, "No playlists found. Create one first!", Toast.LENGTH_SHORT).show();
            return;
        }

        // The array serves as the dialog items and also as the lookup for the tapped index which.
        String[] nameArray = names.toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setTitle("Add to Playlist")
                .setItems(nameArray, (dialog, which) -> {
                    playlistHelper.addSongToPlaylist(nameArray[which], song);
                    Toast.makeText(this, "Added to " + nameArray[which], Toast.LENGTH_SHORT).show();
                })
                .show();
    }
}
