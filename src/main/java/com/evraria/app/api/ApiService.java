/*
 * Declares the HTTP endpoints the app calls through Retrofit. Account calls post a string map as
 * the JSON body and return a User. Song listings return an ApiResponse wrapper, and a lookup by id
 * returns a single Song. Each method only builds a Call, which must still be executed or enqueued
 * before a request is sent.
 */
package com.evraria.app.api;

import com.evraria.app.model.ApiResponse;
import com.evraria.app.model.Song;
import com.evraria.app.model.User;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface ApiService {
    @POST("users/login")
    Call<User> login(@Body Map<String, String> credentials);

    @POST("users/signup")
    Call<User> signup(@Body Map<String, String> credentials);

    @GET("songs")
    Call<ApiResponse> getSongs(@retrofit2.http.Query("page") int page, @retrofit2.http.Query("limit") int limit);

    @GET("songs/featured")
    Call<ApiResponse> getFeaturedSongs();

    @GET("songs/recent")
    Call<ApiResponse> getRecentSongs(@retrofit2.http.Query("limit") int limit);

    @GET("songs/genre/{genre}")
    Call<ApiResponse> getSongsByGenre(@retrofit2.http.Path("genre") String genre, @retrofit2.http.Query("page") int page, @retrofit2.http.Query("limit") int limit);

    @GET("songs/search")
    Call<ApiResponse> searchSongs(@retrofit2.http.Query("q") String query, @retrofit2.http.Query("page") int page, @retrofit2.http.Query("limit") int limit);

    @GET("songs/{id}")
    Call<Song> getSongById(@retrofit2.http.Path("id") int id);

    @POST("users/register")
    Call<User> register(@Body Map<String, String> credentials);
}
