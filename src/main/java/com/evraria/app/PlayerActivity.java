/*
 * Shows the now-playing screen for a Song passed in the launch intent, and drives the player held
 * by MusicService instead of creating its own. onCreate binds the views, builds the album-art
 * spin, fills in title, art and lyrics, and then attaches to the shared player. From then on,
 * player listeners rerun populateUI on each item change and refresh the play/pause button. A
 * main-thread Runnable polls the position once a second to move the seek bar, clock, lyric
 * highlight and sleep-timer label. Button handlers write straight to the player or hand off to
 * helpers and other screens, and onDestroy stops the poll and detaches both listeners.
 */
package com.evraria.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.bumptech.glide.Glide;
import com.evraria.app.adapter.LyricsAdapter;
import com.evraria.app.helper.DownloadHelper;
import com.evraria.app.helper.LyricsHelper;
import com.evraria.app.helper.PlaylistHelper;
import com.evraria.app.helper.ShareHelper;
import com.evraria.app.helper.WebScraper;
import com.evraria.app.model.LyricsLine;
import com.evraria.app.model.Song;
import com.evraria.app.service.MusicService;

import java.util.List;

public class PlayerActivity extends AppCompatActivity {

    // ── UI Views ──────────────────────────────────────────────
    private ImageView    ivAlbumArt;
    private TextView     tvTitle, tvArtist;
    private TextView     tvCurrentTime, tvTotalTime, tvSleepTimer;
    private SeekBar      seekBar;
    private ImageButton  btnPlayPause, btnNext, btnPrev;
    private ImageButton  btnShuffle, btnRepeat, btnDownload;
    private ImageButton  btnShare, btnSleepTimer, btnEqualizer, btnPlaylist;
    private ImageButton  btnBack;
    private androidx.recyclerview.widget.RecyclerView recyclerLyrics;

    // ── State ─────────────────────────────────────────────────
    private ExoPlayer  player;
    /** What this screen adds to the shared player; onDestroy removes both. */
    private Player.Listener playerListener, controlsListener;
    /**
     * The song on screen, first from the intent; onMediaItemTransition replaces it when the player
     * moves to an item whose tag is a Song.
     */
    private Song       song;
    /**
     * Parsed lines of the current song's lyrics, or null while it has none; setupLyrics fills it
     * and populateUI clears it for a song without lyrics.
     */
    private List<LyricsLine> lyricsLines;
    private LyricsAdapter lyricsAdapter;
    /**
     * True while the lyrics list replaces the album art; only toggleLyrics flips it.
     */
    private boolean    isShowingLyrics = false;
    /**
     * Bound to the main looper so the ticker's view updates run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Mirror the player's shuffle and repeat-one modes; setupControls reads them from the player,
     * and the toggles flip them and write them back.
     */
    private boolean    isShuffleOn = false;
    private boolean    isRepeatOn  = false;

    private DownloadHelper downloadHelper;
    private PlaylistHelper playlistHelper;

    // ── Rotation animation for album art ─────────────────────
    private RotateAnimation rotateAnimation;

    // ── Update progress bar every second ─────────────────────
    private final Runnable updateSeekBar = new Runnable() {
        // Started by connectToPlayer and ticking until onDestroy removes it, reading the shared
        // player fresh each time.
        @Override
        public void run() {
            if (player != null) {
                long position = player.getCurrentPosition();
                long duration = player.getDuration();

                tvCurrentTime.setText(formatTime(position));
                // ExoPlayer reports an unknown duration as a negative value, so the bar, total
                // time and lyric highlight wait until it is positive, while the elapsed clock
                // still updates.
                if (duration > 0) {
                    // Position and duration are in milliseconds, so the bar's range is the track
                    // length in ms; a 3:30 track gives a max of 210000.
                    seekBar.setMax((int) duration);
                    seekBar.setProgress((int) position);
                    tvTotalTime.setText(formatTime(duration));
                    updateLyrics(position);
                }

                // Update sleep timer display
                if (SleepTimerDialog.isActive()) {
                    tvSleepTimer.setText("⏱ " + SleepTimerDialog.getRemainingTime());
                    tvSleepTimer.setVisibility(View.VISIBLE);
                } else {
                    tvSleepTimer.setVisibility(View.GONE);
                }
            }
            // Reposting outside the null check keeps the loop running on every tick.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        // The screen needs a Song under the "song" extra; without one it closes before any helper
        // or view is set up.
        song = (Song) getIntent().getSerializableExtra("song");
        if (song == null) { finish(); return; }

        // Init helpers
        downloadHelper  = new DownloadHelper(this);
        playlistHelper  = new PlaylistHelper(this);

        // Order matters: views must exist before populateUI writes to them, and rotateAnimation
        // must be built before connectToPlayer, whose first updatePlayPauseButton may start it.
        initViews();
        setupAnimations();
        populateUI();
        connectToPlayer();
    }

    private void setupAnimations() {
        // One full turn about the view's own centre (pivot 0.5, 0.5), linear so the speed stays
        // even, repeating until cleared.
        rotateAnimation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(15000); // 15 seconds per rotation
        rotateAnimation.setRepeatCount(Animation.INFINITE);
    }

    private void initViews() {
        ivAlbumArt     = findViewById(R.id.iv_album_art);
        tvTitle        = findViewById(R.id.tv_title);
        tvArtist       = findViewById(R.id.tv_artist);
        tvCurrentTime  = findViewById(R.id.tv_current_time);
        tvTotalTime    = findViewById(R.id.tv_total_time);
        tvSleepTimer   = findViewById(R.id.tv_sleep_timer);
        seekBar        = findViewById(R.id.seek_bar);
        btnPlayPause   = findViewById(R.id.btn_play_pause);
        btnNext        = findViewById(R.id.btn_next);
        btnPrev        = findViewById(R.id.btn_prev);
        btnShuffle     = findViewById(R.id.btn_shuffle);
        btnRepeat      = findViewById(R.id.btn_repeat);
        btnDownload    = findViewById(R.id.btn_download_player);
        btnShare       = findViewById(R.id.btn_share);
        btnSleepTimer  = findViewById(R.id.btn_sleep_timer);
        btnEqualizer   = findViewById(R.id.btn_equalizer);
        btnPlaylist    = findViewById(R.id.btn_playlist);
        btnBack        = findViewById(R.id.btn_back);
        recyclerLyrics = findViewById(R.id.recycler_lyrics);
        if (btnBack != null) btnBack.setOnClickListener(v -> onBackPressed());
    
        // Tapping the art or the lyrics list switches between them; toggleLyrics refuses with a
        // toast when there are no lines.
        ivAlbumArt.setOnClickListener(v -> toggleLyrics());
        if(recyclerLyrics != null) {
            recyclerLyrics.setOnClickListener(v -> toggleLyrics());
        }
    }
    /**
     * Called from onCreate and again on each media-item change, so it resets everything tied to
     * the song: text, art, download icon and lyrics.
     */
    private void populateUI() {
        tvTitle.setText(song.getTitle());
        tvArtist.setText(song.getArtist());
        // A first value from the song's own metadata; the ticker overwrites it with the player's
        // duration once that is known.
        tvTotalTime.setText(song.getFormattedDuration());

        Glide.with(this)
                .load(song.getCoverUrl())
                .placeholder(R.drawable.ic_music_placeholder)
                .error(R.drawable.ic_music_placeholder)
                .into(ivAlbumArt);

        // The icon is set only here, from the song's flag at the moment populateUI runs.
        btnDownload.setImageResource(
                song.isDownloaded()
                        ? R.drawable.ic_downloaded
                        : R.drawable.ic_download);

        // Use the song's lyrics when available; otherwise scrape them from its download URL.
        if (song.getLyrics() != null && !song.getLyrics().isEmpty()) {
            setupLyrics();
        } else {
            // The previous song's lines go, and its art shows again, until a scrape finds some.
            if (isShowingLyrics) toggleLyrics();
            lyricsLines = null;
            fetchLyricsForSong(song);
        }
    }

    private void fetchLyricsForSong(Song song) {
        // With no URL there is nothing to scrape, and the song shows no lyrics.
        if (song.getDownloadUrl() == null || song.getDownloadUrl().isEmpty()) {
            return;
        }
        // The result comes back through the listener, so this method returns before any lyrics are
        // known.
        WebScraper.scrapeLyrics(song.getDownloadUrl(), new WebScraper.ScrapeLyricsListener() {
            @Override
            public void onLyricsFound(String lyrics) {
                if (lyrics == null || lyrics.isEmpty()) {
                    return;
                }
                // Storing the lyrics on the Song means a later populateUI for the same object uses
                // them without scraping again. They are shown only while that song is current.
                song.setLyrics(lyrics);
                if (song == PlayerActivity.this.song) setupLyrics();
            }
        });
    }

    // ── Lyrics logic ──────────────────────────────────────────
    private void setupLyrics() {
        if (recyclerLyrics == null) return;
        // Each call parses the full text and builds a fresh adapter, so the previous song's
        // highlight is dropped.
        lyricsLines = LyricsHelper.parseLyrics(song.getLyrics());
        lyricsAdapter = new LyricsAdapter();
        lyricsAdapter.setLines(lyricsLines);
        recyclerLyrics.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this));
        recyclerLyrics.setAdapter(lyricsAdapter);
    }

    private void toggleLyrics() {
        // lyricsLines is only filled by setupLyrics, which returns early when recyclerLyrics is
        // null. Non-empty lines therefore imply the list view exists.
        if (lyricsLines == null || lyricsLines.isEmpty()) {
            android.widget.Toast.makeText(this, "No lyrics available for this song", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        isShowingLyrics = !isShowingLyrics;
        if (isShowingLyrics) {
            ivAlbumArt.setVisibility(View.GONE);
            recyclerLyrics.setVisibility(View.VISIBLE);
        } else {
            ivAlbumArt.setVisibility(View.VISIBLE);
            recyclerLyrics.setVisibility(View.GONE);
        }
    }

    /**
     * Called by the ticker with the playback position in ms; an index of -1 leaves the last
     * highlight unchanged.
     */
    private void updateLyrics(long currentPositionMs) {
        if (lyricsLines == null || lyricsLines.isEmpty()) return;
        int index = LyricsHelper.getLineIndexForTime(lyricsLines, currentPositionMs);
        if (index != -1) {
            lyricsAdapter.setCurrentLineIndex(index);
            // The highlight moves even while the list is hidden, so the right line is already
            // marked when lyrics are shown; scrolling happens only when visible.
            if (isShowingLyrics) {
                recyclerLyrics.smoothScrollToPosition(index);
            }
        }
    }

    private void connectToPlayer() {
        MusicService service = MusicService.getInstance();
        // With no MusicService instance nothing is connected: no control handlers are set and the
        // ticker never starts.
        if (service != null) {
            player = service.getPlayer();
            // Kept in a field so onDestroy can remove it from the player, which outlives this
            // screen.
            playerListener = new Player.Listener() {
                @Override
                public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                // Items with no local configuration or a tag that isn't a Song leave the current
                // song and UI as they are.
                if (mediaItem != null && mediaItem.localConfiguration != null) {
                    Object tag = mediaItem.localConfiguration.tag;
                    if (tag instanceof Song) {
                        song = (Song) tag;
                        populateUI();
                    }
                }
            }
                @Override
                public void onPlaybackStateChanged(int state) {
                    // State changes such as buffering or reaching the end can change isPlaying, so
                    // the button is refreshed here too.
                    updatePlayPauseButton();
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    updatePlayPauseButton();
                }
            };
            player.addListener(playerListener);
            setupControls();
            handler.post(updateSeekBar);
        }
    }

    private void setupControls() {
        // Runs once per connection and relies on player having just been set.
        updatePlayPauseButton();
        // The flags start from the shared player, which may already shuffle or repeat one.
        isShuffleOn = player.getShuffleModeEnabled();
        isRepeatOn = player.getRepeatMode() == Player.REPEAT_MODE_ONE;

        btnPlayPause.setOnClickListener(v -> {
            if (player.isPlaying()) player.pause();
            else player.play();
            // The icon is refreshed at once instead of waiting for onIsPlayingChanged.
            updatePlayPauseButton();
        });

        btnNext.setOnClickListener(v -> {
            // When the player has no next item the tap does nothing.
            if (player.hasNextMediaItem()) player.seekToNextMediaItem();
        });

        btnPrev.setOnClickListener(v -> {
            // Past 3 s (3000 ms) the tap restarts the current song; within the first 3 s it moves
            // to the previous item if there is one, so at 4 s it rewinds to 0:00 and at 2.5 s it
            // goes back a song.
            if (player.getCurrentPosition() > 3000) player.seekTo(0);
            else if (player.hasPreviousMediaItem()) player.seekToPreviousMediaItem();
        });

        // Shuffle toggle
        btnShuffle.setOnClickListener(v -> {
            // Flag, player mode and button alpha (1.0 on, 0.4 off) are changed together so they
            // stay in step.
            isShuffleOn = !isShuffleOn;
            player.setShuffleModeEnabled(isShuffleOn);
            btnShuffle.setAlpha(isShuffleOn ? 1.0f : 0.4f);
            android.widget.Toast.makeText(this,
                    isShuffleOn ? "Shuffle ON" : "Shuffle OFF",
                    android.widget.Toast.LENGTH_SHORT).show();
        });

        // Repeat toggle
        btnRepeat.setOnClickListener(v -> {
            isRepeatOn = !isRepeatOn;
            // Only repeat-one and off are set from this button.
            player.setRepeatMode(isRepeatOn
                    ? Player.REPEAT_MODE_ONE
                    : Player.REPEAT_MODE_OFF);
            btnRepeat.setAlpha(isRepeatOn ? 1.0f : 0.4f);
            android.widget.Toast.makeText(this,
                    isRepeatOn ? "Repeat ON" : "Repeat OFF",
                    android.widget.Toast.LENGTH_SHORT).show();
        });

        // Download button
        btnDownload.setOnClickListener(v -> {
            // While a download is running, neither branch matches and the tap does nothing.
            if (!song.isDownloaded() && !song.isDownloading()) {
                downloadHelper.downloadSong(song);
                android.widget.Toast.makeText(this,
                        "Downloading in background...",
                        android.widget.Toast.LENGTH_SHORT).show();
            } else if (song.isDownloaded()) {
                android.widget.Toast.makeText(this,
                        "Already saved offline ✅",
                        android.widget.Toast.LENGTH_SHORT).show();
            }
        });

        // Share button
        btnShare.setOnClickListener(v ->
                ShareHelper.shareSong(this, song));

        // Sleep timer button
        btnSleepTimer.setOnClickListener(v ->
                SleepTimerDialog.show(this));

        // Equalizer button
        btnEqualizer.setOnClickListener(v -> {
            Intent intent = new Intent(this, EqualizerActivity.class);
            startActivity(intent);
        });

        // Playlist button
        btnPlaylist.setOnClickListener(v ->
                showAddToPlaylistDialog());

        // SeekBar drag
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Only user drags seek; the ticker's own setProgress calls also reach this
                // callback and would otherwise issue a seek every second.
                if (fromUser) {
                    player.seekTo(progress);
                    tvCurrentTime.setText(formatTime(progress));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });

        // A second listener that also refreshes the button; it is stored so onDestroy can remove
        // it together with playerListener.
        controlsListener = new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                updatePlayPauseButton();
            }
        };
        player.addListener(controlsListener);
    }

    // ── Add to playlist dialog ────────────
    private void showAddToPlaylistDialog() {
        java.util.List<String> playlists =
                playlistHelper.getPlaylistNames();

        // Slot 0 is the create action and slot i+1 is playlist i, so which-1 maps back: with
        // playlists [A, B], tapping option 2 picks playlists.get(1), which is B.
        String[] options = new String[playlists.size() + 1];
        options[0] = "➕ Create New Playlist";
        for (int i = 0; i < playlists.size(); i++)
            options[i+1] = "🎵 " + playlists.get(i);

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Add to Playlist")
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        // Create new
                        android.widget.EditText input =
                                new android.widget.EditText(this);
                        input.setHint("Playlist name");
                        new androidx.appcompat.app.AlertDialog.Builder(this)
                                .setTitle("New Playlist")
                                .setView(input)
                                .setPositiveButton("Create", (d, w) -> {
                                    String name = input.getText()
                                            .toString().trim();
                                    // A name that is blank after trimming does nothing and shows
                                    // no message.
                                    if (!name.isEmpty()) {
                                        // The playlist is created first, then the current song is
                                        // added to it.
                                        playlistHelper.createPlaylist(name);
                                        playlistHelper
                                                .addSongToPlaylist(name, song);
                                        android.widget.Toast.makeText(this,
                                                "Added to " + name,
                                                android.widget.Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                })
                                .setNegativeButton("Cancel", null)
                                .show();
                    } else {
                        String name = playlists.get(which - 1);
                        playlistHelper.addSongToPlaylist(name, song);
                        android.widget.Toast.makeText(this,
                                "Added to " + name,
                                android.widget.Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /**
     * The spin starts only if no animation is attached, so repeated calls while playing don't
     * restart it from 0°; any other state, including a null player, clears it.
     */
    private void updatePlayPauseButton() {
        if (player != null && player.isPlaying()) {
            btnPlayPause.setImageResource(R.drawable.ic_pause);
            if (ivAlbumArt.getAnimation() == null) {
                ivAlbumArt.startAnimation(rotateAnimation);
            }
        } else {
            btnPlayPause.setImageResource(R.drawable.ic_play);
            ivAlbumArt.clearAnimation();
        }
    }

    /**
     * Whole minutes and zero-padded seconds, dropping leftover ms: 125400 ms gives 125 s and
     * "2:05"; minutes are not folded into hours, so 3725000 ms shows "62:05".
     */
    private String formatTime(long ms) {
        long s = ms / 1000;
        return String.format("%d:%02d", s / 60, s % 60);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending tick stops the self-reposting loop.
        handler.removeCallbacks(updateSeekBar);
        // The player outlives this screen; a listener left on it would update a destroyed one.
        if (player != null) {
            player.removeListener(playerListener);
            player.removeListener(controlsListener);
        }
        // Helpers and player calls are null-checked because onCreate can finish early before
        // setting them.
        if (downloadHelper != null) downloadHelper.destroy();
        super.onDestroy();
    }
}
