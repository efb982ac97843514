/*
 * Checks that both fields are filled, sends them as an email and password map to the API's login
 * call, and on a successful reply with a body stores the returned User through SessionManager
 * before moving to MainActivity. ApiClient delivers Retrofit callbacks on the main thread, so the
 * callbacks here show toasts and start activities directly. openHome is shared with
 * RegisterActivity, so both screens leave the same way.
 */
package com.evraria.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evraria.app.api.ApiClient;
import com.evraria.app.helper.SessionManager;
import com.evraria.app.model.User;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Logs in with email and password. A user sent back by the API is kept as the session, and Home
 * opens showing that user.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText etEmail, etPassword;
    /**
     * Created in onCreate and used only after a successful reply, to store the user.
     */
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        sessionManager = new SessionManager(this);
        etEmail = findViewById(R.id.et_email);
        etPassword = findViewById(R.id.et_password);

        findViewById(R.id.btn_login).setOnClickListener(v -> login());
        findViewById(R.id.tv_register_link).setOnClickListener(v ->
                startActivity(new Intent(this, RegisterActivity.class)));
    }

    private void login() {
        // The email is trimmed but the password is not, so its leading or trailing spaces are sent
        // as typed.
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Please enter email and password", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, String> credentials = new HashMap<>();
        credentials.put("email", email);
        credentials.put("password", password);
        // The call runs in the background; this method returns at once, and the screen stays until
        // a callback runs.
        ApiClient.getService().login(credentials).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                // A 2xx reply with no body is treated like a rejected login, so no empty session
                // is stored.
                if (response.isSuccessful() && response.body() != null) {
                    sessionManager.createLoginSession(response.body());
                    openHome(LoginActivity.this);
                } else {
                    Toast.makeText(LoginActivity.this, "Login failed: wrong email or password",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Toast.makeText(LoginActivity.this, "Network error. Check your connection.",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns to Home above any screens left in the task, and closes the calling screen.
     */
    static void openHome(AppCompatActivity from) {
        Intent intent = new Intent(from, MainActivity.class);
        // CLEAR_TOP closes the screens stacked above an existing MainActivity in the task, so Back
        // from Home does not land on this form.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        from.startActivity(intent);
        // Finishing the caller also removes it when it sits below Home, where CLEAR_TOP does not
        // reach.
        from.finish();
    }
}
