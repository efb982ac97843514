/*
 * Drives the app's home screen. It starts and binds the music service, loads songs page by page
 * from the API, and falls back to scraping when the first page yields nothing. It also fills a
 * trending row, keeps a mini player in step with the service's Media3 player, and may show an
 * interstitial ad before playback begins. allSongs, currentPage, isLoading and isLastPage are
 * shared by loadSongs, the scroll listener, handleIntent, the Home tab, search and the scrape
 * fallback, and together they decide when a new page may be requested. onCreate builds the
 * managers before the views, because initViews uses them. The first network loads are posted until
 * after layout.
 */
package com.evraria.app;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.evraria.app.adapter.SongAdapter;
import com.evraria.app.adapter.TrendingSongAdapter;
import com.evraria.app.api.ApiClient;
import com.evraria.app.helper.DownloadHelper;
import com.evraria.app.helper.FavoritesManager;
import com.evraria.app.helper.PlaylistHelper;
import com.evraria.app.helper.SessionManager;
import com.evraria.app.helper.WebScraper;
import com.evraria.app.model.ApiResponse;
import com.evraria.app.model.Song;
import com.evraria.app.model.User;
import com.evraria.app.service.MusicService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    // ================= UI =================
    private RecyclerView recyclerView, recyclerTrending;
    /**
     * Created in setupRecyclerView. Page-1 loads give it a copy of allSongs, while scrape and
     * search results give it allSongs itself.
     */
    private SongAdapter songAdapter;
    /**
     * Stays null when the layout has no recycler_trending, so showTrendingData checks it before
     * use.
     */
    private TrendingSongAdapter trendingAdapter;
    private ProgressBar progressBar, progressTrending;
    private LinearLayout layoutError, layoutTrendingSection;
    private SwipeRefreshLayout swipeRefresh;
    private TextView tvDisplayName;

    // ================= DATA =================
    private List<Song> trendingSongs = new ArrayList<>();

    private SessionManager sessionManager;
    private FavoritesManager favoritesManager;
    private DownloadHelper downloadHelper;

    // pagination
    private int currentPage = 1;
    private static final int PAGE_SIZE = 20;
    /**
     * isLoading blocks overlapping page requests; loadSongs sets it and only done() clears it.
     * isLastPage stops scroll paging. It is set after an empty later page, a scrape or a search,
     * and cleared when loadSongs starts from page 1.
     */
    private boolean isLoading = false, isLastPage = false;
    /**
     * Holds every loaded page in order. The song count label and the fallback trending row read
     * it, and the mini player uses it to resolve the current item by URL.
     */
    private List<Song> allSongs = new ArrayList<>();

    // ================= SERVICE =================
    private MusicService boundService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onDestroy. While it
     * is false, getPlayer and getService fall back to MusicService.getInstance().
     */
    private boolean isBound = false;

    /**
     * Binding completes asynchronously, so onResume can run before the service is connected and
     * find no player. This callback therefore attaches the listener and refreshes the mini player
     * once the binder arrives.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            boundService = ((MusicService.MusicBinder) binder).getService();
            isBound = true;
            attachPlayerListener();
            updateMiniPlayerUI();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The player listener is not removed here. Later lookups go through the static
            // MusicService instance instead.
            boundService = null;
            isBound = false;
        }
    };

    // Ad Unit ID
    private final String BANNER_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";
    private final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    /**
     * Non-null from onAdLoaded until handlePlayback consumes it or a load fails. A null value
     * means playback starts without an ad.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialize managers first
        sessionManager = new SessionManager(this);
        favoritesManager = new FavoritesManager(this);
        // initViews reads sessionManager and calls downloadHelper.setListener, so all three
        // objects must exist before initViews runs or it would throw a NullPointerException.
        downloadHelper = new DownloadHelper(this);

        // Start and bind the music service
        Intent svc = new Intent(this, MusicService.class);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From Android O on, a service started this way must call startForeground shortly
            // after it starts. Starting the service as well as binding it lets it outlive this
            // activity's binding.
            startForegroundService(svc);
        } else {
            startService(svc);
        }
        // BIND_AUTO_CREATE creates the service if needed. The connection callback arrives on the
        // main thread after onCreate returns, so the mini player views are already looked up when
        // updateMiniPlayerUI first runs.
        bindService(svc, serviceConnection, Context.BIND_AUTO_CREATE);

        // Initialize UI components
        initViews();
        // This must precede the posted loadSongs call, because loadSongs' callbacks and the
        // download listener call songAdapter directly.
        setupRecyclerView();
        setupTrending();
        setupBottomNav();
        setupSwipeRefresh();
        setupMiniPlayer();
        
        checkPermissions();
        
        // Initial intent check
        handleIntent(getIntent());

        // Initialize AdMob on a background thread, then load ads on the UI thread
        new Thread(() -> {
            MobileAds.initialize(this, initializationStatus -> {});
            runOnUiThread(() -> {
                loadBannerAd();
                loadInterstitialAd();
            });
        }).start();
        
        // Start network calls after the first layout pass
        recyclerView.post(() -> {
            // Both requests run in parallel. If trending fails before any songs arrive, its
            // fallback finds allSongs empty and leaves the row hidden; loadSongs later fills the
            // row when trendingSongs is still empty.
            loadSongs();
            loadTrendingSongs();
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent means later getIntent calls return this newest one.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Reacts only to an ACTION extra of "SEARCH" (reading the QUERY extra) or "REFRESH". A missing
     * extra or any other value does nothing.
     */
    private void handleIntent(Intent intent) {
        if (intent != null && intent.hasExtra("ACTION")) {
            String action = intent.getStringExtra("ACTION");
            if ("SEARCH".equals(action)) {
                String query = intent.getStringExtra("QUERY");
                searchSongs(query);
            } else if ("REFRESH".equals(action)) {
                currentPage = 1;
                // Clearing the list before reloading means showError shows the full error layout
                // if this reload fails.
                allSongs.clear();
                loadSongs();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ensure listener is attached when we return to UI
        attachPlayerListener();
        // onPause detaches the listener, so it is attached again here. The mini player is also
        // refreshed because the track may have changed while the activity was away.
        updateMiniPlayerUI();
        
        // Share Logic for tv_display_name
        if (tvDisplayName != null) {
            // Each resume replaces the previous click listener, so only one share handler is ever
            // set.
            tvDisplayName.setOnClickListener(view -> {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Download EvraRia App");
                String shareMessage = "Hey! Listen to the latest music on EvraRia. Download the app here: https://www.musicapp.example/app.apk";
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(Intent.createChooser(shareIntent, "Share EvraRia via"));
            });
        }

        // Refresh login state
        updateAuthUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detach the player listener while paused
        detachPlayerListener();
    }

    @Override
    protected void onDestroy() {
        // Detaching before unbinding stops the service's player from calling updateMiniPlayerUI on
        // a destroyed activity.
        detachPlayerListener();
        // bindService ran in onCreate, so the connection is released even if it never completed.
        unbindService(serviceConnection);
        // With isBound false, any late getPlayer call uses the static instance rather than the
        // stale bound reference.
        isBound = false;
        // Clean up download helper
        if (downloadHelper != null) {
            downloadHelper.destroy();
        }
        super.onDestroy();
    }

    // ================= UI =================

    private void initViews() {
        // Runs after setContentView. recyclerView and progressBar are later used without null
        // checks, so those IDs must exist in activity_main.
        recyclerView = findViewById(R.id.recycler_songs);
        progressBar = findViewById(R.id.progress_bar);
        layoutError = findViewById(R.id.layout_error);

        View btnRetry = findViewById(R.id.btn_retry);
        if (btnRetry != null) {
            btnRetry.setOnClickListener(v -> {
                // The page is reset but allSongs is kept. A successful page-1 load replaces it,
                // and a failure leaves the old list on screen.
                currentPage = 1;
                loadSongs();
            });
        }

        // Session Logic
        TextView tvGreeting = findViewById(R.id.tv_greeting);
        tvDisplayName = findViewById(R.id.tv_display_name);
        
        // Time-based Greeting
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (tvGreeting != null) {
            if (hour < 12) tvGreeting.setText("Good morning,");
            else if (hour < 17) tvGreeting.setText("Good afternoon,");
            else tvGreeting.setText("Good evening,");
        }
        
        if (sessionManager.isLoggedIn()) {
            User user = sessionManager.getUserDetails();
            if (user != null && tvDisplayName != null) tvDisplayName.setText(user.getUsername());
        }
        
        // Update auth UI initially
        updateAuthUI();

        // Both callbacks post their work through runOnUiThread, so the Toast and adapter refresh
        // run on the main thread whichever thread DownloadHelper calls them from.
        downloadHelper.setListener(new DownloadHelper.OnDownloadListener() {
            @Override
            public void onDownloadComplete(Song song, String filePath) {
                runOnUiThread(() -> {
                    Toast.makeText(MainActivity.this, song.getTitle() + " downloaded!", Toast.LENGTH_SHORT).show();
                    // A full refresh is used because only the Song is passed back, not its row
                    // position.
                    songAdapter.notifyDataSetChanged();
                });
            }
            @Override
            public void onDownloadFailed(Song song) {
                runOnUiThread(() -> {
                    // This clears the downloading flag that onDownloadClick set, so the download
                    // button accepts a new tap.
                    song.setDownloading(false);
                    Toast.makeText(MainActivity.this, "Download failed: " + song.getTitle(), Toast.LENGTH_SHORT).show();
                    songAdapter.notifyDataSetChanged();
                });
            }
        });
    }

    /**
     * Keeps the avatar visible in both states and changes only its click target: ProfileActivity
     * when logged in, LoginActivity when not. Logged-out users see a fixed display name.
     */
    private void updateAuthUI() {
        View ivAvatar = findViewById(R.id.img_user_avatar);

        if (sessionManager.isLoggedIn()) {
            User user = sessionManager.getUserDetails();
            if (ivAvatar != null) {
                ivAvatar.setVisibility(View.VISIBLE);
                if (user != null) {
                    if (tvDisplayName != null) tvDisplayName.setText(user.getUsername());
                    // The cast assumes img_user_avatar is an ImageView. Glide shows the logo while
                    // loading and crops the image to a circle.
                    Glide.with(this)
                            .load(user.getAvatarUrl())
                            .placeholder(R.drawable.logo)
                            .circleCrop()
                            .into((ImageView) ivAvatar);
                }
                ivAvatar.setOnClickListener(v -> {
                    startActivity(new Intent(this, ProfileActivity.class));
                });
            }
        } else {
            if (ivAvatar != null) {
                ivAvatar.setVisibility(View.VISIBLE);
                ivAvatar.setOnClickListener(v -> {
                    startActivity(new Intent(this, LoginActivity.class));
                });
            }
            if (tvDisplayName != null) tvDisplayName.setText("Mitch Explorer");
        }
    }

    // ================= MINI PLAYER =================
    private View miniPlayer;
    private ImageView miniAlbumArt;
    private TextView miniTitle, miniArtist;
    private ImageButton miniBtnPlayPause, miniBtnNext, miniBtnPrev;

    /**
     * Each button looks up the player when it is clicked, so it works whether the service is bound
     * or only running. The buttons do nothing while there is no player.
     */
    private void setupMiniPlayer() {
        miniPlayer = findViewById(R.id.mini_player);
        miniAlbumArt = findViewById(R.id.mini_album_art);
        miniTitle = findViewById(R.id.mini_title);
        miniArtist = findViewById(R.id.mini_artist);
        miniBtnPlayPause = findViewById(R.id.mini_btn_play_pause);
        miniBtnNext = findViewById(R.id.mini_btn_next);
        miniBtnPrev = findViewById(R.id.mini_btn_prev);

        if (miniPlayer != null) {
            miniPlayer.setOnClickListener(v -> {
                openCurrentSongInPlayer();
            });
        }

        if (miniBtnPlayPause != null) {
            miniBtnPlayPause.setOnClickListener(v -> {
                Player player = getPlayer();
                if (player != null) {
                    // The icon is not changed here. onIsPlayingChanged in playerListener updates
                    // it once the state actually flips.
                    if (player.isPlaying()) player.pause();
                    else player.play();
                }
            });
        }

        if (miniBtnNext != null) {
            miniBtnNext.setOnClickListener(v -> {
                Player player = getPlayer();
                // The title, artist and artwork follow through onMediaItemTransition rather than
                // being set here.
                if (player != null) player.seekToNextMediaItem();
            });
        }

        if (miniBtnPrev != null) {
            miniBtnPrev.setOnClickListener(v -> {
                Player player = getPlayer();
                if (player != null) player.seekToPreviousMediaItem();
            });
        }
    }

    /**
     * Resolves the playing Song first from the MediaItem's local configuration tag, and otherwise
     * by matching its URI against allSongs. When neither finds a Song, nothing opens. Trending
     * items that are not in allSongs can therefore be found only through the tag.
     */
    private void openCurrentSongInPlayer() {
        Player player = getPlayer();
        if (player != null && player.getCurrentMediaItem() != null) {
            Song currentSong = null;
            
            // Try to get song from tag
            Object tag = player.getCurrentMediaItem().localConfiguration != null ? 
                    player.getCurrentMediaItem().localConfiguration.tag : null;
            
            if (tag instanceof Song) {
                currentSong = (Song) tag;
            }

            // If there is no song tag, try to find it by playback URL in our local list
            if (currentSong == null && player.getCurrentMediaItem().localConfiguration != null) {
                // The match uses exact string equality of the whole URI against each song's
                // playback URL, and the first match wins.
                String mediaUri = player.getCurrentMediaItem().localConfiguration.uri.toString();
                for (Song song : allSongs) {
                    if (mediaUri.equals(song.getPlaybackUrl())) {
                        currentSong = song;
                        break;
                    }
                }
            }

            if (currentSong != null) {
                Intent intent = new Intent(this, PlayerActivity.class);
                intent.putExtra("song", currentSong);
                startActivity(intent);
            }
        }
    }

    private void updateMiniPlayerUI() {
        if (miniPlayer == null) return;
        Player player = getPlayer();
        // The mini player is hidden while there is no player or its playlist is empty, for example
        // before anything has been played.
        if (player == null || player.getMediaItemCount() == 0) {
            miniPlayer.setVisibility(View.GONE);
            return;
        }

        miniPlayer.setVisibility(View.VISIBLE);
        MediaItem current = player.getCurrentMediaItem();
        if (current != null && current.mediaMetadata != null) {
            // TextView treats a null title or artist as empty text.
            if (miniTitle != null) miniTitle.setText(current.mediaMetadata.title);
            if (miniArtist != null) miniArtist.setText(current.mediaMetadata.artist);
            
            if (miniBtnPlayPause != null) {
                // The icon reflects isPlaying at the moment of the call, and playerListener calls
                // this method again whenever that changes.
                miniBtnPlayPause.setImageResource(player.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
            }

            if (miniAlbumArt != null) {
                // When artworkUri is null or fails to load, Glide leaves the logo drawable in
                // place.
                Glide.with(this)
                        .load(current.mediaMetadata.artworkUri)
                        .placeholder(R.drawable.logo)
                        .error(R.drawable.logo)
                        .circleCrop()
                        .into(miniAlbumArt);
            }
        }
    }

    private void attachPlayerListener() {
        Player player = getPlayer();
        if (player != null) {
            // Removing first makes attaching idempotent. Both onServiceConnected and onResume call
            // this, and the listener is still registered only once.
            player.removeListener(playerListener);
            player.addListener(playerListener);
        }
    }

    private void detachPlayerListener() {
        Player player = getPlayer();
        if (player != null) {
            player.removeListener(playerListener);
        }
    }

    private Player getPlayer() {
        // Before binding completes, a service that is already running is still reached through the
        // static instance.
        MusicService service = isBound ? boundService : MusicService.getInstance();
        if (service != null) {
            return service.getPlayer();
        }
        return null;
    }

    private MusicService getService() {
        return isBound ? boundService : MusicService.getInstance();
    }

    /**
     * Held in a field so that the same instance can be removed in detachPlayerListener. It
     * refreshes the mini player on play or pause changes and on track changes.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            updateMiniPlayerUI();
        }
        @Override
        public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
            updateMiniPlayerUI();
        }
    };

    // ================= TRENDING =================

    private void setupTrending() {
        layoutTrendingSection = findViewById(R.id.layout_trending_section);
        recyclerTrending = findViewById(R.id.recycler_trending);
        progressTrending = findViewById(R.id.progress_trending);

        // The section stays hidden until showTrendingData has songs to show.
        if (layoutTrendingSection != null) layoutTrendingSection.setVisibility(View.GONE);

        if (recyclerTrending != null) {
            recyclerTrending.setLayoutManager(
                    new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

            trendingAdapter = new TrendingSongAdapter(this, new TrendingSongAdapter.OnTrendingSongClickListener() {
                @Override
                public void onTrendingSongClick(Song song, int position) {
                    // Passing trendingSongs makes the service queue the trending row, not the main
                    // list.
                    handlePlayback(song, position, trendingSongs);
                }
                @Override
                public void onTrendingFavoriteClick(Song song, int position) {
                    // The Toast text is chosen from song.isFavorite() as read after toggleFavorite
                    // returns.
                    favoritesManager.toggleFavorite(song);
                    trendingAdapter.notifyItemChanged(position);
                    Toast.makeText(MainActivity.this,
                            song.isFavorite() ? "Added to Favorites" : "Removed from Favorites",
                            Toast.LENGTH_SHORT).show();
                }
            });

            recyclerTrending.setAdapter(trendingAdapter);
        }

        View btnSeeAll = findViewById(R.id.btn_see_all_trending);
        if (btnSeeAll != null) {
            btnSeeAll.setOnClickListener(v -> {
                Intent intent = new Intent(this, SearchActivity.class);
                // The MODE extra asks SearchActivity to open in its trending view.
                intent.putExtra("MODE", "TRENDING");
                startActivity(intent);
            });
        }
    }

    private void loadTrendingSongs() {
        if (progressTrending != null) progressTrending.setVisibility(View.VISIBLE);

        ApiClient.getService().getFeaturedSongs().enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (progressTrending != null) progressTrending.setVisibility(View.GONE);

                // A non-2xx response, a null body, or a null or empty song list all lead to the
                // fallback, and so does onFailure.
                if (response.isSuccessful() && response.body() != null && response.body().getSongs() != null && !response.body().getSongs().isEmpty()) {
                    trendingSongs.clear();
                    trendingSongs.addAll(response.body().getSongs());
                    // The API data carries no favorite state, so each song is marked from
                    // FavoritesManager before it is shown.
                    for (Song s : trendingSongs) s.setFavorite(favoritesManager.isFavorite(s));
                    showTrendingData();
                } else {
                    // Fallback if no trending songs from API
                    useFallbackTrending();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (progressTrending != null) progressTrending.setVisibility(View.GONE);
                useFallbackTrending();
            }
        });
    }

    /**
     * Uses at most the first ten songs of allSongs. For example, 25 songs give entries 0 to 9, 4
     * songs give all 4, and an empty list leaves the row hidden. addAll copies the references, so
     * clearing allSongs later does not empty the row.
     */
    private void useFallbackTrending() {
        if (!allSongs.isEmpty()) {
            trendingSongs.clear();
            // Show top 10 songs as trending if we have them
            trendingSongs.addAll(allSongs.subList(0, Math.min(10, allSongs.size())));
            showTrendingData();
        }
    }

    private void showTrendingData() {
        // The adapter is handed trendingSongs itself, not a copy.
        if (trendingAdapter != null) trendingAdapter.setSongs(trendingSongs);
        if (layoutTrendingSection != null) layoutTrendingSection.setVisibility(View.VISIBLE);
    }

    // ================= MAIN SONG LIST =================

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        songAdapter = new SongAdapter(this, new SongAdapter.OnSongClickListener() {
            @Override
            public void onSongClick(Song song, int position) {
                // The adapter's current list becomes the queue, and position indexes into it.
                handlePlayback(song, position, songAdapter.getSongs());
            }

            @Override
            public void onDownloadClick(Song song, int position) {
                // Taps are ignored while a download is running or finished. The flag is set and
                // the row redrawn before the download starts, so the row shows progress at once.
                if (!song.isDownloaded() && !song.isDownloading()) {
                    song.setDownloading(true);
                    songAdapter.notifyItemChanged(position);
                    downloadHelper.downloadSong(song);
                }
            }

            @Override
            public void onFavoriteClick(Song song, int position) {
                favoritesManager.toggleFavorite(song);
                songAdapter.notifyItemChanged(position);
                Toast.makeText(MainActivity.this,
                        song.isFavorite() ? "Added to Favorites" : "Removed from Favorites",
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onMoreClick(Song song, int position, View anchorView) {
                // Index 0 of this array opens the playlist picker and index 1 adds the song to the
                // queue.
                String[] options = {"Add to Playlist", "Add to Queue"};
                new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this)
                        .setItems(options, (dialog, which) -> {
                            if (which == 0) {
                                showAddToPlaylistDialog(song);
                            } else {
                                MusicService svc = getService();
                                if (svc != null) {
                                    // When no service is reachable, the song is not queued, but
                                    // the Toast below still shows.
                                    svc.addToQueue(song);
                                }
                                Toast.makeText(MainActivity.this, "Added to queue", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .show();
            }
        });

        recyclerView.setAdapter(songAdapter);

        // Pagination: load the next page once the end of the list is reached
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The cast holds because setupRecyclerView installs a LinearLayoutManager.
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (lm == null) return;

                int visibleItems = lm.getChildCount();
                int totalItems = lm.getItemCount();
                int firstVisible = lm.findFirstVisibleItemPosition();

                if (!isLoading && !isLastPage) {
                    // For example, with 30 items, 8 attached children and first visible position
                    // 22, 8 + 22 >= 30 triggers a load. An empty list reports -1 and is skipped.
                    // This runs on every scroll event, so the isLoading check prevents repeated
                    // requests.
                    if ((visibleItems + firstVisible) >= totalItems
                            && firstVisible >= 0) {
                        loadSongs(); 
                    }
                }
            }
        });
    }

    /**
     * When an ad is ready, playback waits until the ad is dismissed or fails to show. Either way
     * the ad is dropped, a new one is requested, and playback proceeds.
     */
    private void handlePlayback(Song song, int position, List<Song> listToPlay) {
        // Show Interstitial if available
        if (mInterstitialAd != null) {
            mInterstitialAd.show(this);
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Clearing the field makes the next tap play directly until loadInterstitialAd
                    // stores a fresh ad.
                    mInterstitialAd = null;
                    loadInterstitialAd(); // Load next one
                    proceedWithPlayback(song, position, listToPlay);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    mInterstitialAd = null;
                    loadInterstitialAd();
                    proceedWithPlayback(song, position, listToPlay);
                }
            });
        } else {
            // Ad not ready, proceed normally
            proceedWithPlayback(song, position, listToPlay);
        }
    }

    /**
     * Uses the playback URL when it is non-empty. Otherwise it tries to scrape a direct link from
     * a download URL that starts with "http", and uses that URL unchanged if scraping returns
     * null. With neither URL, it shows a Toast and nothing plays.
     */
    private void proceedWithPlayback(Song song, int position, List<Song> listToPlay) {
        String url = song.getPlaybackUrl();
        if (url != null && !url.isEmpty()) {
            play(song, position, listToPlay);
        } else {
            // Fallback: Scrape for direct link if playback URL is missing
            if (song.getDownloadUrl() != null && song.getDownloadUrl().startsWith("http")) {
                progressBar.setVisibility(View.VISIBLE);
                WebScraper.scrapeDirectLink(song.getDownloadUrl(), directUrl -> {
                    progressBar.setVisibility(View.GONE);
                    if (directUrl != null) {
                        // The scraped link is stored on the Song before play is called, so the
                        // Song passed to PlayerActivity carries it.
                        song.setStreamUrl(directUrl);
                        play(song, position, listToPlay);
                    } else {
                        // Try using original download URL as a last resort if scraping failed
                        song.setStreamUrl(song.getDownloadUrl());
                        play(song, position, listToPlay);
                    }
                });
            } else {
                Toast.makeText(this, "No valid playback URL found", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * PlayerActivity opens with the song and position even when no service is reachable to start
     * playback.
     */
    private void play(Song song, int position, List<Song> listToPlay) {
        MusicService service = getService();
        if (service != null) {
            // Hand the list to the service and start playback
            service.playSongs(listToPlay, position);
        }

        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("song", song);
        i.putExtra("position", position);
        startActivity(i);
    }

    // ================= BOTTOM NAV =================

    private void setupBottomNav() {
        BottomNavigationView nav = findViewById(R.id.bottom_navigation);
        if (nav == null) return;
        // Returning true marks the tapped item as selected, while returning false for unknown IDs
        // leaves the selection unchanged.
        nav.setOnItemSelectedListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.nav_home) {
                // Home reloads from the first page and clears the list, so a failed reload shows
                // the full error layout.
                currentPage = 1;
                allSongs.clear();
                loadSongs();
            } else if (itemId == R.id.nav_search) {
                startActivity(new Intent(this, SearchActivity.class));
            } else if (itemId == R.id.nav_library) {
                startActivity(new Intent(this, ProfileActivity.class));
            } else if (itemId == R.id.nav_favorites) {
                startActivity(new Intent(this, FavoritesActivity.class));
            } else if (itemId == R.id.nav_live) {
                startActivity(new Intent(this, LiveStreamActivity.class));
            } else {
                return false;
            }
            return true;
        });
    }

    // ================= SWIPE (EMPTY) =================

    private void setupSwipeRefresh() {
        // Intentionally empty
    }

    // ================= LOAD SONGS (MAIN) =================

    private void loadSongs() {
        // A second call while a request or a scrape fallback is pending is dropped rather than
        // queued.
        if (isLoading) return;
        // Page 1 starts a reload (first start, Retry, Home, REFRESH), so paging starts again.
        if (currentPage == 1) isLastPage = false;

        isLoading = true;
        // The progress bar stays visible until done() runs in one of the callbacks below.
        progressBar.setVisibility(View.VISIBLE);

        // Hide the error layout while loading
        if (allSongs.isEmpty() && layoutError != null) {
            layoutError.setVisibility(View.GONE);
        }

        // Request the current page, 30 songs per page
        ApiClient.getService().getSongs(currentPage, 30).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // Retrofit delivers these callbacks on the Android main thread, so the views and
                // list fields can be changed here directly.
                if (response.isSuccessful() && response.body() != null) {
                    List<Song> songs = response.body().getSongs();
                    if (songs != null && !songs.isEmpty()) {
                        // The API sends no favorite state; FavoritesManager holds it.
                        for (Song s : songs) s.setFavorite(favoritesManager.isFavorite(s));
                        // Calling done() clears isLoading before the list grows. The scroll
                        // listener can then request the next page on later scroll events.
                        done();
                        if (layoutError != null) layoutError.setVisibility(View.GONE);
                        
                        // Page 1 replaces the list and gives the adapter a copy, so later appends
                        // to allSongs do not change the adapter's list behind it. Later pages
                        // append to both lists. For example, two full pages give 60 songs with
                        // currentPage at 3.
                        if (currentPage == 1) {
                            allSongs.clear();
                            allSongs.addAll(songs);
                            songAdapter.setSongs(new ArrayList<>(allSongs));
                        } else {
                            allSongs.addAll(songs);
                            songAdapter.addSongs(songs);
                        }
                        
                        TextView tvCount = findViewById(R.id.tv_song_count);
                        if (tvCount != null) tvCount.setText(allSongs.size() + " songs");
                        
                        // The page advances only after a non-empty success, so a failed page is
                        // requested again with the same number on the next scroll.
                        currentPage++;
                        
                        // Sync Trending with loaded songs if trending is currently empty
                        if (trendingSongs.isEmpty()) {
                            useFallbackTrending();
                        }
                        return;
                    }

                    // API call was successful but returned no songs
                    if (currentPage == 1) {
                        // isLoading stays true until the scrape callback calls done(), which
                        // blocks other loads in the meantime.
                        scrapeFallback();
                    } else {
                        done();
                        isLastPage = true;
                    }
                    return;
                }
                
                // Unsuccessful response
                if (currentPage == 1) {
                    scrapeFallback();
                } else {
                    done();
                    showError("Server error " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Fall back to scraping on the first page
                if (currentPage == 1) scrapeFallback();
                else {
                    done();
                    showError("Network error. Check your connection.");
                }
            }
        });
    }

    /**
     * A scrape result replaces the whole list and sets isLastPage, so scroll paging stops until
     * the next page-1 load.
     */
    private void scrapeFallback() {
        // Fallback: scrape the website when the API yields nothing. The system property
        // evraria.site.url points a run at another site.
        WebScraper.scrapeSongs(System.getProperty("evraria.site.url", "https://musicapp.example/category/music"), new WebScraper.ScrapeListener() {
            @Override
            public void onScrapeCompleted(List<Song> songs) {
                done();
                // On an empty result allSongs is left as it was, so the error layout appears only
                // if the list was already empty.
                if (songs.isEmpty()) {
                    showError("No songs found. Try again later.");
                } else {
                    if (layoutError != null) layoutError.setVisibility(View.GONE);
                    allSongs.clear();
                    allSongs.addAll(songs);
                    for (Song s : allSongs) s.setFavorite(favoritesManager.isFavorite(s));
                    // The adapter receives allSongs itself here, not a copy.
                    songAdapter.setSongs(allSongs);
                    isLastPage = true;
                    TextView tvCount = findViewById(R.id.tv_song_count);
                    if (tvCount != null) tvCount.setText(allSongs.size() + " songs");
                    
                    if (trendingSongs.isEmpty()) {
                        useFallbackTrending();
                    }
                }
            }
            @Override
            public void onScrapeFailed(String error) {
                done();
                showError("Unable to fetch music. " + error);
            }
        });
    }

    /**
     * Only this method clears isLoading, so every path that finishes a page load must call it.
     */
    private void done() {
        isLoading = false;
        progressBar.setVisibility(View.GONE);
    }

    /**
     * A Toast is always shown. The full-screen error layout is added only when no songs are loaded
     * at all.
     */
    private void showError(String msg) {
        // Only show the big error layout if we have no songs at all
        if (allSongs.isEmpty() && layoutError != null) {
            layoutError.setVisibility(View.VISIBLE);
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * A new PlaylistHelper is created for each dialog. With no playlists, a Toast points the user
     * elsewhere and no dialog opens.
     */
    private void showAddToPlaylistDialog(Song song) {
        PlaylistHelper helper = new PlaylistHelper(this);
        List<String> names = helper.getPlaylistNames();
        if (names.isEmpty()) {
            Toast.makeText(this, "No playlists yet. Create one in Library!", Toast.LENGTH_LONG).show();
            return;
        }
        String[] array = names.toArray(new String[0]);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Add to playlist")
                .setItems(array, (dialog, which) -> {
                    // which indexes the array built from the same names list, so it always names
                    // the chosen playlist.
                    helper.addSongToPlaylist(array[which], song);
                    Toast.makeText(this, "Added to " + array[which], Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    private void searchSongs(String query) {
        // Null or blank queries are ignored. A search loads only the first 30 results and replaces
        // the main list, so scroll pagination is switched off until the next page-1 load.
        if (query == null || query.trim().isEmpty()) return;
        progressBar.setVisibility(View.VISIBLE);

        // A search leaves isLoading and currentPage unchanged and asks only for page 1 with 30
        // results.
        ApiClient.getService().searchSongs(query, 1, 30).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                progressBar.setVisibility(View.GONE);
                // Only a non-null song list replaces the main list, and an empty one leaves it
                // blank. A failed or unsuccessful request keeps the current list.
                if (response.isSuccessful() && response.body() != null && response.body().getSongs() != null) {
                    allSongs.clear();
                    allSongs.addAll(response.body().getSongs());
                    for (Song s : allSongs) s.setFavorite(favoritesManager.isFavorite(s));
                    songAdapter.setSongs(allSongs);
                    isLastPage = true;
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, "Search failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each call creates a new AdView and adds it to the container. onCreate calls this once, after
     * MobileAds.initialize has been called.
     */
    private void loadBannerAd() {
        FrameLayout adContainer = findViewById(R.id.ad_container);
        if (adContainer == null) return; // SAFETY: Prevent crash if XML ID missing
        
        AdView adView = new AdView(this);
        adView.setAdUnitId(BANNER_AD_UNIT_ID);
        // AdSize.BANNER is a fixed-size banner rather than an adaptive one.
        adView.setAdSize(AdSize.BANNER);
        adContainer.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Loading is asynchronous, and the result lands in mInterstitialAd. A failed load leaves it
     * null, so handlePlayback plays without an ad.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, INTERSTITIAL_AD_UNIT_ID, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }
                });
    }

    // Request the notification permission on Android 13+
    private void checkPermissions() {
        // POST_NOTIFICATIONS became a runtime permission in API 33 (TIRAMISU). Older versions skip
        // the request, and 101 is the request code passed to the system.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }
    }
}
