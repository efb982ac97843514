/*
 * Reads the device's music from MediaStore into Song objects and shows them through a SongAdapter.
 * A tap replaces MusicService's queue with the whole on-screen list, starting at the tapped index,
 * then opens PlayerActivity with the song and its position as extras. onCreate builds the adapter
 * before anything loads, so loadLocalSongs can fill it either at once, when the version's read
 * permission is already held, or later from onRequestPermissionsResult once the user grants it.
 */
package com.evraria.app;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evraria.app.adapter.SongAdapter;
import com.evraria.app.model.Song;
import com.evraria.app.service.MusicService;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the music on the device from MediaStore, once the audio read permission is granted, and
 * plays a tapped song the way DownloadsActivity does.
 */
public class LocalMusicActivity extends AppCompatActivity {

    /**
     * Lets onRequestPermissionsResult tell this screen's audio request from any other answer it
     * receives.
     */
    private static final int REQUEST_AUDIO = 102;

    /**
     * Created in onCreate before any load, since both loadLocalSongs and the tap listener read it.
     */
    private SongAdapter songAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_music);

        RecyclerView recyclerView = findViewById(R.id.recycler_local);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        songAdapter = new SongAdapter(this, new SongAdapter.OnSongClickListener() {
            @Override
            public void onSongClick(Song song, int position) {
                // When the service is not running yet, the queue is left as it was, but the player
                // screen still opens.
                MusicService service = MusicService.getInstance();
                if (service != null) {
                    // The adapter's own list is passed, so the position picks out the same song
                    // that was tapped.
                    service.playSongs(songAdapter.getSongs(), position);
                }
                Intent intent = new Intent(LocalMusicActivity.this, PlayerActivity.class);
                // Song is Serializable, which lets it travel as the "song" extra.
                intent.putExtra("song", song);
                intent.putExtra("position", position);
                startActivity(intent);
            }

            @Override
            public void onDownloadClick(Song song, int position) {}

            @Override
            public void onFavoriteClick(Song song, int position) {}

            @Override
            public void onMoreClick(Song song, int position, View anchor) {}
        });
        recyclerView.setAdapter(songAdapter);

        // READ_MEDIA_AUDIO replaced READ_EXTERNAL_STORAGE for audio in Android 13.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_AUDIO
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        // With the permission already held, the list loads at once and no prompt is shown.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            loadLocalSongs();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_AUDIO);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers to other request codes are left to the superclass and do not load or warn.
        if (requestCode != REQUEST_AUDIO) return;
        // An empty result array, as when the prompt is interrupted, counts as a denial and only
        // shows the toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadLocalSongs();
        } else {
            Toast.makeText(this, "Permission needed to show your music", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadLocalSongs() {
        List<Song> songs = new ArrayList<>();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Only the four columns read below are fetched.
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION};
        // The selection keeps rows flagged as music, sorted by title A to Z; try-with-resources
        // closes the cursor even when getColumnIndexOrThrow throws.
        try (Cursor cursor = getContentResolver().query(collection, projection,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null,
                MediaStore.Audio.Media.TITLE + " ASC")) {
            // A null cursor leaves the list empty, so the adapter is cleared rather than left
            // stale.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    Song song = new Song();
                    // Song keeps an int id, so the long is narrowed here; the URI below still uses
                    // the full long.
                    song.setId((int) id);
                    song.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
                    song.setArtist(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
                    // MediaStore gives milliseconds; a Song keeps seconds.
                    song.setDuration((int) (cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)) / 1000));
                    // The stream URL is the item's content URI, for example the collection URI
                    // with /42 appended for ID 42.
                    song.setStreamUrl(ContentUris.withAppendedId(collection, id).toString());
                    songs.add(song);
                }
            }
        }
        // setSongs takes a copy, so this list replaces whatever was shown before.
        songAdapter.setSongs(songs);
    }
}
