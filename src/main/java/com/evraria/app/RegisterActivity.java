/*
 * Checks that username, email and password are all filled, then sends them as a map to the API's
 * register call. A successful reply with a body is stored through SessionManager and the screen
 * leaves through LoginActivity.openHome, the same path a login takes. A rejected request shows its
 * HTTP status, while a call that got no reply at all shows a network message.
 */
package com.evraria.app;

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
 * Creates an account. The new user is kept as the session at once, as after a login.
 */
public class RegisterActivity extends AppCompatActivity {

    private EditText etUsername, etEmail, etPassword;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        sessionManager = new SessionManager(this);
        etUsername = findViewById(R.id.et_username);
        etEmail = findViewById(R.id.et_email);
        etPassword = findViewById(R.id.et_password);

        findViewById(R.id.btn_register).setOnClickListener(v -> register());
    }

    private void register() {
        // Username and email are trimmed; the password is sent exactly as typed.
        String username = etUsername.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (username.isEmpty() || email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Please fill in all fields", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, String> details = new HashMap<>();
        details.put("username", username);
        details.put("email", email);
        details.put("password", password);
        ApiClient.getService().register(details).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                // The same rule as login: a 2xx reply without a body counts as a failure.
                if (response.isSuccessful() && response.body() != null) {
                    sessionManager.createLoginSession(response.body());
                    LoginActivity.openHome(RegisterActivity.this);
                } else {
                    // The status code is shown as is, for example a 400 reply gives "Registration
                    // failed (400)".
                    Toast.makeText(RegisterActivity.this, "Registration failed (" + response.code() + ")",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Toast.makeText(RegisterActivity.this, "Network error. Check your connection.",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
