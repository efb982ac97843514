package com.evraria.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.evraria.app.MainActivity;
import com.evraria.app.R;
import com.evraria.app.model.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the app's one ExoPlayer and its queue. Screens start it with startForegroundService and
 * bind to it, so it goes into the foreground as soon as it is created, with a notification for
 * the current song.
 */
public class MusicService extends Service {

    private static final String CHANNEL_ID = "evraria_playback";
    private static final int NOTIFICATION_ID = 1;

    private static MusicService instance;

    private final IBinder binder = new MusicBinder();
    private ExoPlayer player;

    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * The running service, or null when none is running.
     */
    public static MusicService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        player = new ExoPlayer.Builder(this).build();
        // The notification follows the current song. An item that cannot be played (a song with
        // no playback URL, a dead link) is skipped, so one bad item does not stop the queue.
        player.addListener(new Player.Listener() {
            @Override
            public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
                NotificationManager nm = getSystemService(NotificationManager.class);
                nm.notify(NOTIFICATION_ID, buildNotification());
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (player.hasNextMediaItem()) {
                    player.seekToNextMediaItem();
                    player.prepare();
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Playback",
                    NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    /**
     * Replaces the queue with the given songs and plays from index.
     */
    public void playSongs(List<Song> songs, int index) {
        List<MediaItem> items = new ArrayList<>();
        for (Song song : songs) items.add(toMediaItem(song));
        player.setMediaItems(items, index, 0);
        player.prepare();
        player.play();
    }

    public void addToQueue(Song song) {
        player.addMediaItem(toMediaItem(song));
    }

    /**
     * The Song carried by the current item, or null when the queue is empty.
     */
    public Song getCurrentSong() {
        MediaItem item = player.getCurrentMediaItem();
        if (item == null || item.localConfiguration == null) return null;
        Object tag = item.localConfiguration.tag;
        return tag instanceof Song ? (Song) tag : null;
    }

    private MediaItem toMediaItem(Song song) {
        String url = song.getPlaybackUrl();
        MediaMetadata metadata = new MediaMetadata.Builder()
                .setTitle(song.getTitle())
                .setArtist(song.getArtist())
                .setArtworkUri(song.getCoverUrl() != null ? Uri.parse(song.getCoverUrl()) : null)
                .build();
        return new MediaItem.Builder()
                .setUri(url != null ? url : "")
                .setTag(song)
                .setMediaMetadata(metadata)
                .build();
    }

    private Notification buildNotification() {
        Song song = getCurrentSong();
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent content = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_music_note)
                .setContentTitle(song != null ? song.getTitle() : getString(R.string.app_name))
                .setContentText(song != null ? song.getArtist() : "Ready to play")
                .setContentIntent(content)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        player.release();
        instance = null;
        super.onDestroy();
    }
}
