/*
 * Stores the signed-in User as JSON, plus a logged-in flag, in private shared preferences. Writes
 * use commit, so they are stored before the call returns. logoutUser clears every key in this
 * preference file.
 */
package com.evraria.app.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.evraria.app.model.User;

public class SessionManager {
    private static final String PREF_NAME = "EvraRiaSession";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_USER = "user_data";

    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private Context context;

    public SessionManager(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    public void createLoginSession(User user) {
        Gson gson = new Gson();
        String userJson = gson.toJson(user);
        // The flag and the user data go into a single commit, so they change together.
        editor.putBoolean(KEY_IS_LOGGED_IN, true);
        editor.putString(KEY_USER, userJson);
        editor.commit();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    /**
     * Returns null when no user is stored, for example after logoutUser.
     */
    public User getUserDetails() {
        String userJson = pref.getString(KEY_USER, null);
        if (userJson != null) {
            Gson gson = new Gson();
            return gson.fromJson(userJson, User.class);
        }
        return null;
    }

    public void logoutUser() {
        editor.clear();
        editor.commit();
    }
}
