package com.evraria.app.model;

import java.io.Serializable;

/**
 * One song as the API sends it, plus the local state the screens keep on it. Gson maps the API's
 * JSON by field name, and the screens pass a Song between them as the "song" extra.
 */
public class Song implements Serializable {
    private int id;
    private String title;
    private String artist;
    private String coverUrl;
    private String streamUrl;
    private String downloadUrl;
    /** Length in seconds. */
    private int duration;
    private String lyrics;

    private boolean favorite;
    private boolean downloaded;
    /**
     * A screen's momentary state: transient, so neither the copies that Gson stores nor the
     * "song" extra carry it.
     */
    private transient boolean downloading;
    private String localFilePath;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getArtist() { return artist; }
    public void setArtist(String artist) { this.artist = artist; }

    public String getCoverUrl() { return coverUrl; }
    public void setCoverUrl(String coverUrl) { this.coverUrl = coverUrl; }

    public String getStreamUrl() { return streamUrl; }
    public void setStreamUrl(String streamUrl) { this.streamUrl = streamUrl; }

    public String getDownloadUrl() { return downloadUrl; }
    public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }

    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }

    public String getLyrics() { return lyrics; }
    public void setLyrics(String lyrics) { this.lyrics = lyrics; }

    public boolean isFavorite() { return favorite; }
    public void setFavorite(boolean favorite) { this.favorite = favorite; }

    public boolean isDownloaded() { return downloaded; }
    public void setDownloaded(boolean downloaded) { this.downloaded = downloaded; }

    public boolean isDownloading() { return downloading; }
    public void setDownloading(boolean downloading) { this.downloading = downloading; }

    public String getLocalFilePath() { return localFilePath; }
    public void setLocalFilePath(String localFilePath) { this.localFilePath = localFilePath; }

    /**
     * The downloaded file when there is one, otherwise the stream URL, which may be null for a
     * song that only has a download page.
     */
    public String getPlaybackUrl() {
        if (downloaded && localFilePath != null) return localFilePath;
        return streamUrl;
    }

    /**
     * For example, 185 seconds gives "3:05".
     */
    public String getFormattedDuration() {
        return String.format("%d:%02d", duration / 60, duration % 60);
    }
}
