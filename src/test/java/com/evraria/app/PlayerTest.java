/*
 * Robolectric tests of the player screen that drive its buttons, seek bar, dialogs and lyrics view
 * and check their effect on the shared ExoPlayer held by svc. openPlayer starts a queue in the
 * service and waits for playback before building the screen, so each screen attaches to a player
 * that is already running. Lyrics scraping is served by a route on the test server, and the sleep
 * timer is advanced by idling the main looper for given durations.
 */
package com.evraria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import com.evraria.app.helper.PlaylistHelper;
import com.evraria.app.model.Song;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PlayerTest extends AppTestBase {

    /**
     * Plays the given songs from index 0, waits until the player reports playing, then opens the
     * screen with the first song as its extra. At least one song is needed, since queue[0] is
     * read.
     */
    private PlayerActivity openPlayer(Song... queue) {
        svc.playSongs(Arrays.asList(queue), 0);
        idleUntil(svc.getPlayer()::isPlaying);
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("song", queue[0]);
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    @Test
    public void controlsDriveTheServicePlayer() {
        // Song 3 has no stream URL, so the test can check that an unplayable song is skipped.
        Song noStream = songObj(3);
        noStream.setStreamUrl(null);
        PlayerActivity a = openPlayer(songObj(1), songObj(2), noStream, songObj(4));
        ExoPlayer p = svc.getPlayer();
        assertEquals("Song 1", text(a, R.id.tv_title));
        assertEquals("Artist 1", text(a, R.id.tv_artist));

        a.findViewById(R.id.btn_next).performClick();
        idleUntil(() -> "Song 2".equals(text(a, R.id.tv_title)));
        SeekBar seek = a.findViewById(R.id.seek_bar);
        // Progress is in milliseconds and goes straight to the player, so 5000 lands at position
        // 5000.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 5000, true);
        assertEquals(5000, p.getCurrentPosition());
        // At 5 s the first previous press restarts Song 2 (index 1, now under 3 s); the second
        // press, made near the start, steps back to index 0.
        a.findViewById(R.id.btn_prev).performClick();
        assertEquals(1, p.getCurrentMediaItemIndex());
        assertTrue(p.getCurrentPosition() < 3000);
        a.findViewById(R.id.btn_prev).performClick();
        assertEquals(0, p.getCurrentMediaItemIndex());

        // a song that cannot be played is skipped, and the queue plays on
        p.seekTo(1, 0);
        a.findViewById(R.id.btn_next).performClick();
        idleUntil(() -> p.getCurrentMediaItemIndex() == 3 && p.isPlaying());
        // a closed player screen leaves the shared player, so a track change does not reach it
        Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)
                .putExtra("song", songObj(1))).setup().destroy();
        // The first screen is still open and must still follow this seek back to Song 1.
        p.seekTo(0, 0);
        idleUntil(() -> "Song 1".equals(text(a, R.id.tv_title)));

        // One tap each turns shuffle on and sets repeat to one song.
        a.findViewById(R.id.btn_shuffle).performClick();
        a.findViewById(R.id.btn_repeat).performClick();
        assertTrue(p.getShuffleModeEnabled());
        assertEquals(Player.REPEAT_MODE_ONE, p.getRepeatMode());
        // Playback must be running so that the play/pause tap pauses rather than starts.
        idleUntil(p::isPlaying);
        a.findViewById(R.id.btn_play_pause).performClick();
        assertFalse(p.getPlayWhenReady());

        a.findViewById(R.id.btn_share).performClick();
        // The share button starts a chooser, and the text of the wrapped intent names the title
        // and the artist.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.contains("Song 1") && shared.contains("Artist 1"));
        a.findViewById(R.id.btn_equalizer).performClick();
        assertEquals(EqualizerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playlistButtonCreatesAPlaylistHoldingTheSong() {
        PlayerActivity a = openPlayer(songObj(1));
        a.findViewById(R.id.btn_playlist).performClick();
        // Option 0 of the playlist dialog opens a name dialog; confirming "Road" creates the
        // playlist with the current song in it.
        chooseInDialog(0);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Road");
        confirmDialog();
        assertEquals(1, new PlaylistHelper(app).getPlaylist("Road").size());
    }

    @Test
    public void lyricsShowOnTapFollowPlaybackAndAreScrapedWhenMissing() {
        Song withLyrics = songObj(1);
        // Two timed lines, at 0 s and 2 s.
        withLyrics.setLyrics("[00:00.00] Hello\n[00:02.00] World");
        Song without = songObj(2);
        // Song 2 has no lyrics, so they are scraped from the page this route serves.
        route("/site/song/2", 200, "<div class='entry-content'><blockquote>Scraped line</blockquote></div>");
        Song bare = songObj(3);
        // Song 3 has neither a download URL nor lyrics, so there is nothing to scrape.
        bare.setDownloadUrl(null);
        PlayerActivity a = openPlayer(withLyrics, without, bare);
        RecyclerView lyrics = a.findViewById(R.id.recycler_lyrics);

        // A tap on the art swaps it for the lyrics list.
        a.findViewById(R.id.iv_album_art).performClick();
        assertEquals(View.VISIBLE, lyrics.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.iv_album_art).getVisibility());
        // At 2.5 s the second line (2.00) is current. Idling one second lets the screen's update
        // run, and the layout makes row 1 exist so its bold style can be read.
        svc.getPlayer().seekTo(2500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layoutAt(lyrics, 0);
        TextView line = (TextView) lyrics.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(Typeface.BOLD, line.getTypeface().getStyle());

        a.findViewById(R.id.btn_next).performClick();
        // The scraped text is stored on the song object itself and shown as a single line.
        idleUntil(() -> without.getLyrics() != null && lyrics.getAdapter().getItemCount() == 1);
        assertEquals("Scraped line", without.getLyrics());
        // a song with nothing to scrape drops those lines and shows its art again
        a.findViewById(R.id.btn_next).performClick();
        idleUntil(() -> "Song 3".equals(text(a, R.id.tv_title)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_album_art).getVisibility());
        a.findViewById(R.id.iv_album_art).performClick();
        // With no lines, a tap on the art shows a toast instead of the lyrics.
        assertEquals("No lyrics available for this song", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sleepTimerCountsDownInThePlayerThenPauses() {
        PlayerActivity a = openPlayer(songObj(1));
        a.findViewById(R.id.btn_sleep_timer).performClick();
        // Option 1 starts a five-minute timer: two seconds later the label shows 4:58, which
        // contains "4:5".
        chooseInDialog(1);
        assertTrue(SleepTimerDialog.isActive());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_sleep_timer).getVisibility());
        assertTrue(text(a, R.id.tv_sleep_timer).contains("4:5"));

        // Five more minutes end the timer, which pauses the player and shows a toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertFalse(SleepTimerDialog.isActive());
        idleUntil(() -> !svc.getPlayer().getPlayWhenReady());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("😴 Sleep timer ended"));

        a.findViewById(R.id.btn_sleep_timer).performClick();
        // Option 2 starts another timer, and option 0 then leaves none active.
        chooseInDialog(2);
        a.findViewById(R.id.btn_sleep_timer).performClick();
        chooseInDialog(0);
        assertFalse(SleepTimerDialog.isActive());
    }
}
