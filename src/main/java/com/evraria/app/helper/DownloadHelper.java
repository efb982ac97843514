/*
 * Saves songs as MP3 files through the system DownloadManager, into an EvraRia folder under the
 * app's external Music directory. downloadSong enqueues a request and records its id against the
 * Song in activeDownloads. The receiver registered in the constructor later looks that id up,
 * updates the Song's flags and path, and tells the listener. The file name is rebuilt from artist
 * and title in each method, so isDownloaded, getLocalPath and deleteSong find the file a finished
 * download wrote. Call destroy when finished so the receiver is released.
 */
package com.evraria.app.helper;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.evraria.app.model.Song;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadHelper {

    private final Context context;
    private final DownloadManager downloadManager;
    /**
     * Maps each enqueued download id to the Song it fetches. The receiver ignores any id not in
     * this map, and an entry is removed when it completes or is cancelled.
     */
    private final Map<Long, Song> activeDownloads = new HashMap<>();

    public interface OnDownloadListener {
        void onDownloadComplete(Song song, String localPath);
        void onDownloadFailed(Song song);
    }

    private OnDownloadListener listener;

    public void setListener(OnDownloadListener listener) {
        this.listener = listener;
    }

    public DownloadHelper(Context context) {
        // The application context is kept rather than the caller's, so the receiver stays
        // registered past any one screen until destroy is called.
        this.context = context.getApplicationContext();
        this.downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
        
        // Register completion receiver
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 the export flag is required. The completion broadcast comes from the
        // download provider, another app, so the receiver must be exported to hear it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            this.context.registerReceiver(downloadReceiver, filter);
        }
    }

    public void downloadSong(Song song) {
        // Stops a second enqueue for a Song object already in flight, so the same file is not
        // written twice. Screens set the downloading flag before calling, so the flag is no guide.
        if (song.isDownloaded() || activeDownloads.containsValue(song)) return;

        // For artist "A/C" and title "Song?" this yields "AC - Song.mp3". isDownloaded and
        // getLocalPath build the same name and must stay in step with this formula.
        String fileName = sanitizeFileName(song.getArtist() + " - " + song.getTitle()) + ".mp3";
        File destinationDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "EvraRia");
        if (!destinationDir.exists()) {
            destinationDir.mkdirs();
        }

        // The song's audio: its stream URL (where Home also stores a scraped direct link), and the
        // download page only when nothing else is known.
        boolean hasStream = song.getStreamUrl() != null && !song.getStreamUrl().isEmpty();
        Uri downloadUri = Uri.parse(hasStream ? song.getStreamUrl() : song.getDownloadUrl());
        DownloadManager.Request request = new DownloadManager.Request(downloadUri)
                .setTitle(song.getTitle())
                .setDescription("Downloading " + song.getArtist())
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationUri(Uri.fromFile(new File(destinationDir, fileName)))
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true);

        long downloadId = downloadManager.enqueue(request);
        song.setDownloading(true);
        activeDownloads.put(downloadId, song);
    }

    public boolean isDownloaded(Song song) {
        String fileName = sanitizeFileName(song.getArtist() + " - " + song.getTitle()) + ".mp3";
        // Only the predicted file name is checked, so a song whose artist or title changed after
        // download is reported as not downloaded.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "EvraRia/" + fileName);
        return file.exists();
    }

    public String getLocalPath(Song song) {
        String fileName = sanitizeFileName(song.getArtist() + " - " + song.getTitle()) + ".mp3";
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "EvraRia/" + fileName);
        // Returns null when no file exists at the predicted path; deleteSong relies on that to
        // return false.
        return file.exists() ? file.getAbsolutePath() : null;
    }

    public boolean deleteSong(Song song) {
        String path = getLocalPath(song);
        if (path != null) {
            File file = new File(path);
            // The Song's flags are cleared only once the file is really gone, so a failed delete
            // leaves them as they were.
            boolean deleted = file.delete();
            if (deleted) {
                song.setDownloaded(false);
                song.setLocalFilePath(null);
            }
            return deleted;
        }
        return false;
    }

    public void cancelDownload(Song song) {
        for (Map.Entry<Long, Song> entry : activeDownloads.entrySet()) {
            // Matches by id, not by object identity, so another Song instance with the same id
            // also cancels the download. The loop breaks right after the map changes, so iteration
            // never continues over the altered map.
            if (entry.getValue().getId() == song.getId()) {
                downloadManager.remove(entry.getKey());
                activeDownloads.remove(entry.getKey());
                song.setDownloading(false);
                break;
            }
        }
    }

    /**
     * Returns percent done from bytes so far over total size, for example 3,000,000 of 6,000,000
     * bytes gives 50. It returns 0 when the song is not in flight, when no row is found, or when
     * the total is not yet above zero.
     */
    public int getDownloadProgress(Song song) {
        for (Map.Entry<Long, Song> entry : activeDownloads.entrySet()) {
            if (entry.getValue().getId() == song.getId()) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(entry.getKey());
                android.database.Cursor cursor = downloadManager.query(query);
                if (cursor.moveToFirst()) {
                    int bytesIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    int totalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    if (bytesIndex != -1 && totalIndex != -1) {
                        long bytes = cursor.getLong(bytesIndex);
                        long total = cursor.getLong(totalIndex);
                        cursor.close();
                        if (total > 0) {
                            // Multiplying before dividing keeps the result from being truncated to
                            // 0 for every partial download.
                            return (int) ((bytes * 100) / total);
                        }
                    }
                }
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Keeps only letters (with their marks) and digits of any script, dot, underscore, hyphen and
     * space. Slashes and other symbols are dropped.
     */
    private String sanitizeFileName(String name) {
        return name.replaceAll("[^\\p{L}\\p{M}\\p{N}._\\- ]", "").trim();
    }

    /**
     * Runs on the main thread for each download-complete broadcast and reads the final row only
     * for ids it recorded. The id is removed after handling, so a repeated broadcast for the same
     * id is ignored.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (activeDownloads.containsKey(id)) {
                Song song = activeDownloads.get(id);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(id);
                android.database.Cursor cursor = downloadManager.query(query);
                if (cursor.moveToFirst()) {
                    int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    
                    if (statusIndex != -1 && cursor.getInt(statusIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                        // Get absolute path
                        String uriString = (uriIndex != -1) ? cursor.getString(uriIndex) : null;
                        if (uriString != null && song != null) {
                            // Turns the local file URI into a plain filesystem path, which is what
                            // the Song and the listener receive.
                            String path = Uri.parse(uriString).getPath();
                            song.setDownloaded(true);
                            song.setDownloading(false);
                            song.setLocalFilePath(path);
                            if (listener != null) {
                                listener.onDownloadComplete(song, path);
                            }
                        }
                    } else if (song != null) {
                        song.setDownloading(false);
                        if (listener != null) {
                            listener.onDownloadFailed(song);
                        }
                    }
                }
                // The cursor is closed and the id dropped even when no row came back.
                cursor.close();
                activeDownloads.remove(id);
            }
        }
    };

    public void destroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Swallowing it lets destroy be called more than once.
        try {
            context.unregisterReceiver(downloadReceiver);
        } catch (Exception ignored) {}
    }
}
