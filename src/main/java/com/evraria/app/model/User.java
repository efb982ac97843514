package com.evraria.app.model;

/**
 * The account the API returns on login and register. SessionManager stores it as JSON.
 */
public class User {
    private int id;
    private String username;
    private String email;
    private String avatarUrl;

    public int getId() { return id; }

    public String getUsername() { return username; }

    public String getEmail() { return email; }

    public String getAvatarUrl() { return avatarUrl; }
}
