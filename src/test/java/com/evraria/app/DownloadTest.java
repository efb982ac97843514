package com.evraria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evraria.app.adapter.SongAdapter;
import com.evraria.app.model.Song;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Checks downloads through Robolectric's DownloadManager shadow. The player's button and a Home
 * row's button each queue one request, and the test reads that request's URI and file path. finish
 * then sets the outcome and sends the completion broadcast, and the test reads the download flags
 * on the Song. Request ids follow the order of enqueueing, from 0.
 */
public class DownloadTest extends AppTestBase {

    /**
     * Sets the status on the shadow request first, so the app's receiver reads it when the
     * broadcast arrives; settle then runs that receiver on the main looper.
     */
    private void finish(long id, int status) {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        settle();
    }

    @Test
    public void playerDownloadGoesToTheMusicFolderAndCompletes() {
        Song song = songObj(1);
        // Queued first: getCurrentSong returns the Song kept as the media item's tag, so the later
        // asserts see whatever completion changed on that object.
        svc.playSongs(java.util.Collections.singletonList(song), 0);
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("song", song);
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        a.findViewById(R.id.btn_download_player).performClick();
        assertEquals("Downloading in background...", ShadowToast.getTextOfLatestToast());
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        // The file is named artist, " - ", title, in the app's folder, here "Artist 1 - Song
        // 1.mp3".
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/EvraRia/Artist 1 - Song 1.mp3"));
        assertEquals(SERVER.url("/media/1.mp3").toString(), shadowOf(request).getUri().toString());

        finish(0, DownloadManager.STATUS_SUCCESSFUL);
        Song playing = svc.getCurrentSong();
        assertTrue(playing.isDownloaded());
        assertFalse(playing.isDownloading());
        assertTrue(playing.getLocalFilePath().endsWith("Artist 1 - Song 1.mp3"));

        // a name in another script keeps its letters, so it gets a file of its own
        Song other = songObj(2);
        other.setArtist("Артист");
        other.setTitle("Песня");
        svc.playSongs(java.util.Collections.singletonList(other), 0);
        // The button acts on the song the screen shows, so the test waits for the title to follow
        // the media item change.
        idleUntil(() -> "Песня".equals(text(a, R.id.tv_title)));
        a.findViewById(R.id.btn_download_player).performClick();
        // Request 1 is the second download of the test.
        assertTrue(shadowOf(shadowOf(dm).getRequest(1)).getDestination().getPath().endsWith("/EvraRia/Артист - Песня.mp3"));
    }

    @Test
    public void rowDownloadShowsProgressAndFailureClearsTheFlag() {
        routeHome(songs(1, 2));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_songs);
        // Songs load off the main thread, so the test waits until the adapter holds both rows.
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        clickInRow(list, 1, R.id.btn_download);
        Song song = ((SongAdapter) list.getAdapter()).getSongs().get(1);
        assertTrue(song.isDownloading());
        // Laying the list out again rebinds row 1, so its progress bar shows the downloading flag.
        layoutAt(list, 1);
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.progress_download).getVisibility());
        // a second tap while it runs starts nothing
        clickInRow(list, 1, R.id.btn_download);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());

        // A failed download must clear both flags, and the toast names the song's title.
        finish(0, DownloadManager.STATUS_FAILED);
        assertFalse(song.isDownloading());
        assertFalse(song.isDownloaded());
        assertEquals("Download failed: Song 2", ShadowToast.getTextOfLatestToast());
    }
}
