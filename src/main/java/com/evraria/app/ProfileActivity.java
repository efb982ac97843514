/*
 * Shows the current session's user on a profile screen and serves as a menu that launches other
 * screens. onCreate inflates the layout, creates the SessionManager and binds the three views
 * before calling setupUserDetails and setupClickListeners, because both rely on those fields.
 * Guests get fixed text and no logout button. Category shortcuts open MainActivity with an ACTION
 * extra and, for searches, a QUERY extra.
 */
package com.evraria.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.evraria.app.helper.SessionManager;
import com.evraria.app.model.User;

public class ProfileActivity extends AppCompatActivity {

    private ImageView ivProfileAvatar;
    private TextView tvProfileName;
    private TextView tvProfileEmail;
    /**
     * Used both when filling in the user details and later inside the logout confirmation, so it
     * lives for the whole activity.
     */
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        sessionManager = new SessionManager(this);

        ivProfileAvatar = findViewById(R.id.iv_profile_avatar);
        tvProfileName = findViewById(R.id.tv_profile_name);
        tvProfileEmail = findViewById(R.id.tv_profile_email);

        // Must run after the findViewById calls, since it writes straight into the bound views.
        setupUserDetails();
        setupClickListeners();
    }

    private void setupUserDetails() {
        if (sessionManager.isLoggedIn()) {
            User user = sessionManager.getUserDetails();
            // If the session reports logged in but returns no user, the views keep their layout
            // defaults and the logout button stays visible.
            if (user != null) {
                tvProfileName.setText(user.getUsername());
                tvProfileEmail.setText(user.getEmail());
                // The placeholder logo shows until the avatar loads; Glide.with(this) ties the
                // request to this activity's lifecycle.
                Glide.with(this)
                        .load(user.getAvatarUrl())
                        .placeholder(R.drawable.logo)
                        .into(ivProfileAvatar);
            }
        } else {
            tvProfileName.setText("Mitch Music User");
            tvProfileEmail.setText("Welcome to Mitch Music");
            // Only the logout button is hidden for guests; its listener is still attached below.
            findViewById(R.id.btn_logout).setVisibility(View.GONE);
        }
    }

    private void setupClickListeners() {
        findViewById(R.id.btn_my_downloads).setOnClickListener(v -> {
            startActivity(new Intent(this, DownloadsActivity.class));
        });

        findViewById(R.id.btn_my_playlists).setOnClickListener(v -> {
            startActivity(new Intent(this, PlaylistActivity.class));
        });

        findViewById(R.id.btn_local_music).setOnClickListener(v -> {
            startActivity(new Intent(this, LocalMusicActivity.class));
        });

        // Popular and Gospel both send SEARCH with a fixed query, while Latest sends REFRESH with
        // no QUERY extra.
        findViewById(R.id.cat_popular).setOnClickListener(v -> {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("ACTION", "SEARCH");
            intent.putExtra("QUERY", "Popular");
            startActivity(intent);
        });

        findViewById(R.id.cat_latest).setOnClickListener(v -> {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("ACTION", "REFRESH");
            startActivity(intent);
        });

        findViewById(R.id.cat_gospel).setOnClickListener(v -> {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("ACTION", "SEARCH");
            intent.putExtra("QUERY", "Gospel");
            startActivity(intent);
        });

        findViewById(R.id.btn_equalizer).setOnClickListener(v -> {
            startActivity(new Intent(this, EqualizerActivity.class));
        });

        findViewById(R.id.btn_sleep_timer).setOnClickListener(v -> {
            SleepTimerDialog.show(this);
        });

        findViewById(R.id.btn_logout).setOnClickListener(v -> {
            new AlertDialog.Builder(this)
                    .setTitle("Logout")
                    .setMessage("Are you sure you want to logout?")
                    .setPositiveButton("Logout", (dialog, which) -> {
                        // The session is cleared before LoginActivity starts. finish() then
                        // removes this profile screen, so pressing back from login does not return
                        // to it.
                        sessionManager.logoutUser();
                        Intent intent = new Intent(this, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });
    }
}
