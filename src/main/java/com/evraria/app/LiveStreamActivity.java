package com.evraria.app;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.evraria.app.model.Song;
import com.evraria.app.service.MusicService;

import java.util.Collections;

/**
 * Plays the station's live stream through MusicService as a one-song queue. The play button
 * starts the stream, and pauses and resumes it once it is the current item; a stream that has
 * ended or failed is started again.
 */
public class LiveStreamActivity extends AppCompatActivity {

    /** The stream address; the system property evraria.live.url points a run at another server. */
    private static final String LIVE_STREAM_URL =
            System.getProperty("evraria.live.url", "https://musicapp.example/live/stream.mp3");

    private ImageButton btnPlayLive;
    private TextView tvLiveStatus;
    /**
     * Keeps the status in step with the player, so it no longer says "playing now" once the
     * stream ends or fails.
     */
    private final Player.Listener statusListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            updateStatus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_stream);

        btnPlayLive = findViewById(R.id.btn_play_live);
        tvLiveStatus = findViewById(R.id.tv_live_status);
        btnPlayLive.setOnClickListener(v -> togglePlayback());
        MusicService service = MusicService.getInstance();
        if (service != null) service.getPlayer().addListener(statusListener);
        updateStatus();
    }

    @Override
    protected void onDestroy() {
        MusicService service = MusicService.getInstance();
        if (service != null) service.getPlayer().removeListener(statusListener);
        super.onDestroy();
    }

    private void togglePlayback() {
        MusicService service = MusicService.getInstance();
        if (service == null) {
            Toast.makeText(this, "Player is not ready yet", Toast.LENGTH_SHORT).show();
            return;
        }
        ExoPlayer player = service.getPlayer();
        // An ended or failed stream plays nothing on play(), so it is started again.
        if (!isLiveCurrent(service) || isStopped(player)) {
            Song live = new Song();
            live.setTitle("EvraRia Live");
            live.setArtist("Live radio");
            live.setStreamUrl(LIVE_STREAM_URL);
            service.playSongs(Collections.singletonList(live), 0);
        } else if (player.getPlayWhenReady()) {
            player.pause();
        } else {
            player.play();
        }
        updateStatus();
    }

    private boolean isLiveCurrent(MusicService service) {
        Song current = service.getCurrentSong();
        return current != null && LIVE_STREAM_URL.equals(current.getStreamUrl());
    }

    /** Idle (never started, or failed) or ended: the player has nothing to play. */
    private static boolean isStopped(ExoPlayer player) {
        int state = player.getPlaybackState();
        return state == Player.STATE_IDLE || state == Player.STATE_ENDED;
    }

    private void updateStatus() {
        MusicService service = MusicService.getInstance();
        boolean playing = service != null && isLiveCurrent(service)
                && service.getPlayer().getPlayWhenReady() && !isStopped(service.getPlayer());
        tvLiveStatus.setText(playing ? "🔴 LIVE — playing now" : "Live stream paused");
        btnPlayLive.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
    }
}
