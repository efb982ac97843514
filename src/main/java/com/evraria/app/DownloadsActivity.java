/*
 * Scans the EvraRia folder under the app's external music directory for .mp3 files, turns each
 * file name into a Song and hands the list to a SongAdapter that fills the RecyclerView. Tapping a
 * row passes the adapter's whole list and the tapped index to the running MusicService, then opens
 * PlayerActivity. A successful delete through DownloadHelper triggers a full rescan, so the list
 * and the empty view always follow what is on disk.
 */
package com.evraria.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evraria.app.adapter.SongAdapter;
import com.evraria.app.helper.DownloadHelper;
import com.evraria.app.model.Song;
import com.evraria.app.service.MusicService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the .mp3 files in the app's EvraRia music folder. Tapping a row plays it, and the
 * download button deletes the file.
 */
public class DownloadsActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private LinearLayout layoutEmpty;
    private SongAdapter songAdapter;
    /**
     * Created in onCreate and destroyed in onDestroy, so it lives exactly as long as this screen.
     */
    private DownloadHelper downloadHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Downloaded Songs");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        downloadHelper = new DownloadHelper(this);
        recyclerView = findViewById(R.id.recycler_downloads);
        layoutEmpty = findViewById(R.id.layout_empty);

        // setupRecyclerView must come first, because loadDownloadedSongs calls setSongs on
        // songAdapter, which only exists after setup.
        setupRecyclerView();
        loadDownloadedSongs();
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        songAdapter = new SongAdapter(this, new SongAdapter.OnSongClickListener() {
            @Override
            public void onSongClick(Song song, int position) {
                // When no service instance exists, playback is skipped but the player screen still
                // opens with the song extra.
                MusicService service = MusicService.getInstance();
                if (service != null) {
                    // The position indexes the adapter's current list, so the queue holds every
                    // downloaded song, starting at the tapped one.
                    service.playSongs(songAdapter.getSongs(), position);
                }
                Intent intent = new Intent(DownloadsActivity.this, PlayerActivity.class);
                intent.putExtra("song", song);
                intent.putExtra("position", position);
                startActivity(intent);
            }

            @Override
            public void onDownloadClick(Song song, int position) {
                // The list is reloaded only when the delete reports success; on failure nothing
                // changes and no message is shown.
                if (downloadHelper.deleteSong(song)) {
                    Toast.makeText(DownloadsActivity.this, "Removed from downloads",
                            Toast.LENGTH_SHORT).show();
                    // A full rescan, not a single-row removal, keeps the rows matched to the files
                    // that remain.
                    loadDownloadedSongs();
                }
            }

            @Override
            public void onFavoriteClick(Song song, int position) {}

            @Override
            public void onMoreClick(Song song, int position, View anchor) {
                Toast.makeText(DownloadsActivity.this, song.getTitle(), Toast.LENGTH_SHORT).show();
            }
        });
        recyclerView.setAdapter(songAdapter);
    }

    private void loadDownloadedSongs() {
        List<Song> downloadedSongs = new ArrayList<>();
        File dir = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), "EvraRia");

        if (dir.exists()) {
            // The match is case-sensitive, so "song.MP3" is not listed.
            File[] files = dir.listFiles((d, name) -> name.endsWith(".mp3"));
            if (files != null) {
                for (File file : files) {
                    // Every ".mp3" in the name is removed, not only the suffix: "a.mp3.mp3"
                    // becomes "a".
                    String name = file.getName().replace(".mp3", "");
                    // The limit of 2 splits only at the first separator: "Artist - Title - Live"
                    // gives artist "Artist" and title "Title - Live"; a name without " - " becomes
                    // the title with artist "Unknown".
                    String[] parts = name.split(" - ", 2);
                    Song song = new Song();
                    if (parts.length == 2) {
                        song.setArtist(parts[0].trim());
                        song.setTitle(parts[1].trim());
                    } else {
                        song.setTitle(name);
                        song.setArtist("Unknown");
                    }
                    // Stream and download URLs both point at the local file, so the player reads
                    // from disk.
                    song.setStreamUrl("file://" + file.getAbsolutePath());
                    song.setDownloadUrl("file://" + file.getAbsolutePath());
                    song.setDownloaded(true);
                    song.setLocalFilePath(file.getAbsolutePath());
                    downloadedSongs.add(song);
                }
            }
        }

        // Called even for an empty list, so rows of deleted files are cleared.
        songAdapter.setSongs(downloadedSongs);

        if (downloadedSongs.isEmpty()) {
            layoutEmpty.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            layoutEmpty.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        // The helper is released before the activity's own teardown.
        downloadHelper.destroy();
        super.onDestroy();
    }
}
