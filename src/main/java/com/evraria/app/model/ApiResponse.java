package com.evraria.app.model;

import java.util.List;

/**
 * Body of the songs endpoints: {"songs": [...]}.
 */
public class ApiResponse {
    private List<Song> songs;

    public List<Song> getSongs() { return songs; }
}
