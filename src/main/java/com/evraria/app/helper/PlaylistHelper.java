/*
 * Stores named playlists as one JSON object in private shared preferences, mapping each name to
 * its list of songs. Every call reads and parses the whole map, and every mutator changes it and
 * writes it all back. Nothing is cached between calls, so each method sees the latest saved state.
 */
package com.evraria.app.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evraria.app.model.Song;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaylistHelper {
    private static final String PREFS_NAME = "evraria_playlists";
    private static final String KEY_PLAYLISTS = "playlists";
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public PlaylistHelper(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public Map<String, List<Song>> getAllPlaylists() {
        String json = prefs.getString(KEY_PLAYLISTS, null);
        if (json == null) return new HashMap<>();
        
        Type type = new TypeToken<Map<String, List<Song>>>() {}.getType();
        Map<String, List<Song>> map = gson.fromJson(json, type);
        // A stored value that Gson parses to null, such as the JSON literal null, still yields an
        // empty map.
        return map != null ? map : new HashMap<>();
    }

    public List<Song> getPlaylist(String name) {
        // The list comes from a fresh parse, so changing it saves nothing.
        return getAllPlaylists().getOrDefault(name, new ArrayList<>());
    }

    public List<String> getPlaylistNames() {
        return new ArrayList<>(getAllPlaylists().keySet());
    }

    public void createPlaylist(String name) {
        Map<String, List<Song>> playlists = getAllPlaylists();
        if (!playlists.containsKey(name)) {
            playlists.put(name, new ArrayList<>());
            save(playlists);
        }
    }

    public void addSongToPlaylist(String name, Song song) {
        Map<String, List<Song>> playlists = getAllPlaylists();
        // Adding to a name that does not exist creates that playlist holding this one song. A song
        // whose id is already present is ignored, and nothing is written.
        List<Song> list = playlists.getOrDefault(name, new ArrayList<>());
        
        boolean exists = false;
        for (Song s : list) {
            if (s.getId() == song.getId()) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            list.add(song);
            playlists.put(name, list);
            save(playlists);
        }
    }

    public void removeSongFromPlaylist(String name, int songId) {
        Map<String, List<Song>> playlists = getAllPlaylists();
        List<Song> list = playlists.getOrDefault(name, new ArrayList<>());
        // Removes every entry with this id. A missing name is saved as a new empty playlist.
        list.removeIf(s -> s.getId() == songId);
        playlists.put(name, list);
        save(playlists);
    }

    public void deletePlaylist(String name) {
        Map<String, List<Song>> playlists = getAllPlaylists();
        playlists.remove(name);
        save(playlists);
    }

    public void renamePlaylist(String oldName, String newName) {
        Map<String, List<Song>> playlists = getAllPlaylists();
        if (playlists.containsKey(oldName)) {
            // If newName already exists, its songs are replaced by those of the renamed playlist.
            // Renaming a name that does not exist does nothing.
            List<Song> songs = playlists.remove(oldName);
            playlists.put(newName, songs);
            save(playlists);
        }
    }

    private void save(Map<String, List<Song>> playlists) {
        prefs.edit().putString(KEY_PLAYLISTS, gson.toJson(playlists)).apply();
    }
}
