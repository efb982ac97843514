/*
 * Keeps the user's favourite songs as one JSON array in private shared preferences. The whole list
 * is read and rewritten on every change. Songs are matched by id only, and the stored copy is the
 * Song as it was when it was favourited.
 */
package com.evraria.app.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evraria.app.model.Song;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FavoritesManager {
    private static final String PREF_NAME = "EvraRiaFavorites";
    private static final String KEY_FAVORITES = "favorites_list";
    
    private SharedPreferences pref;
    /**
     * One editor is reused for every write, and each save applies its change asynchronously.
     */
    private SharedPreferences.Editor editor;
    private Gson gson;

    public FavoritesManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
        gson = new Gson();
    }

    /**
     * Flips membership by id and sets the passed Song's favourite flag to match. A newly added
     * song is therefore stored with the flag already true.
     */
    public void toggleFavorite(Song song) {
        List<Song> favorites = getFavorites();
        boolean isFav = false;
        int index = -1;
        for (int i = 0; i < favorites.size(); i++) {
            if (favorites.get(i).getId() == song.getId()) {
                isFav = true;
                index = i;
                break;
            }
        }
        if (isFav) {
            favorites.remove(index);
            song.setFavorite(false);
        } else {
            song.setFavorite(true);
            favorites.add(song);
        }
        saveFavorites(favorites);
    }

    public boolean isFavorite(Song song) {
        List<Song> favorites = getFavorites();
        for (Song f : favorites) {
            if (f.getId() == song.getId()) return true;
        }
        return false;
    }

    public List<Song> getFavorites() {
        String json = pref.getString(KEY_FAVORITES, null);
        // Before anything has been saved, a new empty mutable list is returned.
        if (json == null) return new ArrayList<>();
        Type type = new TypeToken<List<Song>>(){}.getType();
        return gson.fromJson(json, type);
    }

    private void saveFavorites(List<Song> list) {
        String json = gson.toJson(list);
        editor.putString(KEY_FAVORITES, json);
        editor.apply();
    }
}
