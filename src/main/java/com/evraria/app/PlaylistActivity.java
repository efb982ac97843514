/*
 * Lists the playlist names stored by PlaylistHelper, with an empty-state text when there are none.
 * A floating button opens a name dialog that creates a playlist. Each row either opens
 * PlaylistDetailActivity with its name in the "playlist_name" extra or asks for confirmation
 * before deleting. Creating, deleting and returning to the screen all re-read the names through
 * loadPlaylists, the one place where the list and the empty text are updated.
 */
package com.evraria.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evraria.app.adapter.PlaylistAdapter;
import com.evraria.app.helper.PlaylistHelper;

import java.util.List;

// Shows all user-created playlists: create, delete, open detail
public class PlaylistActivity extends AppCompatActivity {

    private RecyclerView  recyclerView;
    private TextView      tvEmpty;
    private PlaylistHelper playlistHelper;
    private PlaylistAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);

        // Built before the views and list because loadPlaylists in onCreate reads from it.
        playlistHelper = new PlaylistHelper(this);

        initViews();
        setupRecyclerView();
        loadPlaylists();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recycler_playlists);
        tvEmpty      = findViewById(R.id.tv_empty_playlists);
        ImageButton btnBack  = findViewById(R.id.btn_back);
        FloatingActionButton fabAdd = findViewById(R.id.fab_add_playlist);

        btnBack.setOnClickListener(v -> finish());
        fabAdd.setOnClickListener(v -> showCreatePlaylistDialog());
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(
                new LinearLayoutManager(this));
        adapter = new PlaylistAdapter(this,
                new PlaylistAdapter.OnPlaylistClickListener() {
                    @Override
                    public void onPlaylistClick(String playlistName) {
                        // Open playlist detail
                        Intent intent = new Intent(
                                PlaylistActivity.this,
                                PlaylistDetailActivity.class);
                        // PlaylistDetailActivity reads the name back from this key to load its
                        // songs and title.
                        intent.putExtra("playlist_name", playlistName);
                        startActivity(intent);
                    }
                    @Override
                    public void onDeleteClick(String playlistName) {
                        new androidx.appcompat.app.AlertDialog.Builder(PlaylistActivity.this)
                                .setTitle("Delete Playlist")
                                .setMessage("Are you sure you want to delete '" + playlistName + "'?")
                                .setPositiveButton("Delete", (dialog, which) -> {
                                    // The list is re-read from the helper instead of the row being
                                    // removed from the adapter directly.
                                    playlistHelper.deletePlaylist(playlistName);
                                    loadPlaylists();
                                })
                                .setNegativeButton("Cancel", null)
                                .show();
                    }
                });
        recyclerView.setAdapter(adapter);
    }

    private void loadPlaylists() {
        List<String> names = playlistHelper.getPlaylistNames();
        // When there are no names, the adapter keeps its old names but the list is hidden, so
        // deleting the last playlist just swaps in the empty text.
        if (names.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter.setPlaylists(names);
        }
    }

    private void showCreatePlaylistDialog() {
        EditText input = new EditText(this);
        input.setHint("Playlist Name");
        // 16 dp on each side converted to pixels; at a density of 2.0 that is 32 px.
        input.setPadding(
                (int)(16 * getResources().getDisplayMetrics().density),
                (int)(16 * getResources().getDisplayMetrics().density),
                (int)(16 * getResources().getDisplayMetrics().density),
                (int)(16 * getResources().getDisplayMetrics().density));

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("New Playlist")
                .setView(input)
                .setPositiveButton("Create", (dialog, which) -> {
                    String name = input.getText()
                            .toString().trim();
                    // Names are trimmed, so input of only spaces counts as empty and gets a toast
                    // instead of a playlist.
                    if (!name.isEmpty()) {
                        playlistHelper.createPlaylist(name);
                        loadPlaylists();
                    } else {
                        Toast.makeText(this,
                                "Name cannot be empty",
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs straight after onCreate, so the first open loads twice; returning from the
        // detail screen picks up changes made there.
        loadPlaylists(); // Refresh when returning
    }
}
