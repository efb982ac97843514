package com.evraria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import com.evraria.app.adapter.SongAdapter;
import com.evraria.app.helper.FavoritesManager;
import com.evraria.app.model.Song;
import com.evraria.app.service.MusicService;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Exercises the Home screen against routes on the local server: paging of the song list, the site
 * fallback when the API fails, the trending row, playing a tapped row, the mini player, hearts and
 * the row menu, sharing and the bottom bar. Each test sets its routes before launchHome, because
 * loading starts during setup. It then waits with idleUntil for row counts or player state and
 * checks the shared MusicService's queue, the started intents and the toasts. Paths with no route
 * answer 404, and some checks depend on that, such as trending falling back to loaded songs when
 * featured is missing.
 */
public class HomeTest extends AppTestBase {

    /**
     * setup takes the activity through create, start and resume, which sends the first page
     * request.
     */
    private MainActivity launchHome() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static int rows(MainActivity a, int listId) {
        return ((RecyclerView) a.findViewById(listId)).getAdapter().getItemCount();
    }

    @Test
    public void homePagesOnScrollUntilAnEmptyPage() {
        // The pages hold 30, then 5, then 0 songs; the empty page is what ends paging.
        route("/api/songs?page=1&limit=30", 200, songs(1, 30));
        route("/api/songs?page=2&limit=30", 200, songs(31, 5));
        route("/api/songs?page=3&limit=30", 200, "{\"songs\":[]}");
        MainActivity a = launchHome();
        RecyclerView list = a.findViewById(R.id.recycler_songs);
        idleUntil(() -> rows(a, R.id.recycler_songs) == 30);
        // featured answered 404, so trending takes the first 10 loaded songs
        assertEquals(10, rows(a, R.id.recycler_trending));

        // Laying out at the last of 30 rows reports the scroll, which requests page 2 and grows
        // the list to 35.
        layoutAt(list, 29);
        idleUntil(() -> rows(a, R.id.recycler_songs) == 35);
        assertEquals("35 songs", text(a, R.id.tv_song_count));
        layoutAt(list, 34);
        // requests matches the encoded path, which leaves out the query, so this counts all three
        // page calls.
        idleUntil(() -> requests("/api/songs") == 3);
        layoutAt(list, 0);
        layoutAt(list, 34);
        // A single 20 ms step: any request sent by scrolling away and back would show up in the
        // count below.
        idleUntil(() -> true);
        assertEquals(3, requests("/api/songs"));

        // a reload (Home in the bottom bar) starts paging again
        ((BottomNavigationView) a.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_home);
        // The reload must send page 1 again (request 4) and replace the 35 rows with 30.
        idleUntil(() -> requests("/api/songs") == 4 && rows(a, R.id.recycler_songs) == 30);
        layoutAt(list, 29);
        // Page 2 loading again shows that the reload cleared the end of paging.
        idleUntil(() -> rows(a, R.id.recycler_songs) == 35);
    }

    @Test
    public void failedApiFallsBackToTheSiteThenErrorThenRetry() {
        // The dispatcher falls back to the encoded path, so this 500 answers every page query; the
        // site is not routed yet and answers 404, so both sources fail.
        route("/api/songs", 500, "");
        MainActivity a = launchHome();
        idleUntil(() -> a.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to fetch music."));

        // The heading's link text is split into title and artist and the mp3 link becomes the
        // stream URL, as the asserts show.
        route("/site/music", 200, "<article><h2><a href='/site/song/7'>Calm Sea by Ada Keys</a></h2>"
                + "<a href='/media/7.mp3'>mp3</a></article>");
        Song saved = new Song();
        // The scraped song's id is taken to be the hash code of its page URL, so a favorite saved
        // under that id before the scrape should match it.
        saved.setId(SERVER.url("/site/song/7").toString().hashCode());
        new FavoritesManager(app).toggleFavorite(saved);
        a.findViewById(R.id.btn_retry).performClick();
        idleUntil(() -> rows(a, R.id.recycler_songs) == 1);
        Song s = ((SongAdapter) ((RecyclerView) a.findViewById(R.id.recycler_songs)).getAdapter()).getSongs().get(0);
        assertEquals("Calm Sea", s.getTitle());
        assertEquals("Ada Keys", s.getArtist());
        assertEquals(SERVER.url("/media/7.mp3").toString(), s.getStreamUrl());
        assertEquals(View.GONE, a.findViewById(R.id.layout_error).getVisibility());
        // its id was saved as a favorite before the scrape
        assertTrue(s.isFavorite());
    }

    @Test
    public void trendingRowPlaysAndSeeAllOpensSearch() {
        routeHome(songs(1, 3));
        route("/api/songs/featured", 200, songs(20, 2));
        MainActivity a = launchHome();
        idleUntil(() -> rows(a, R.id.recycler_trending) == 2 && rows(a, R.id.recycler_songs) == 3);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_trending_section).getVisibility());

        // A viewId of 0 clicks the whole card; the queue becomes the two featured songs, and Song
        // 21 plays.
        clickInRow(a.findViewById(R.id.recycler_trending), 1, 0);
        assertEquals("Song 21", svc.getCurrentSong().getTitle());
        assertEquals(2, svc.getPlayer().getMediaItemCount());
        // Takes the intent started by the card tap, so the next call reads the search screen.
        shadowOf(a).getNextStartedActivity();
        a.findViewById(R.id.btn_see_all_trending).performClick();
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("TRENDING", search.getStringExtra("MODE"));
    }

    @Test
    public void tappedRowPlaysItsListScrapingALinkWhenNeeded() {
        // Row A streams directly, row B has only a song page to scrape, and row C has neither a
        // stream nor a download URL.
        routeHome("{\"songs\":[" + song(1, "A", "X", SERVER.url("/media/1.mp3").toString())
                + "," + song(2, "B", "Y", null) + ",{\"id\":3,\"title\":\"C\",\"artist\":\"Z\"}]}");
        route("/site/song/2", 200, "<p><a href='/media/2.mp3'>Download</a></p>");
        MainActivity a = launchHome();
        idleUntil(() -> rows(a, R.id.recycler_songs) == 3);
        // the banner comes from the ads stand-in; no interstitial loads, so playback goes on
        idleUntil(() -> ((ViewGroup) a.findViewById(R.id.ad_container)).getChildCount() == 1);

        // Tapping B queues all three rows at index 1; the wait covers the scrape of B's page on
        // another thread.
        clickInRow(a.findViewById(R.id.recycler_songs), 1, 0);
        idleUntil(() -> svc.getPlayer().getMediaItemCount() == 3);
        assertEquals(1, svc.getPlayer().getCurrentMediaItemIndex());
        assertEquals(SERVER.url("/media/2.mp3").toString(), svc.getCurrentSong().getPlaybackUrl());
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals("B", ((Song) player.getSerializableExtra("song")).getTitle());

        // Row C offers nothing to play or scrape, so only the toast follows.
        clickInRow(a.findViewById(R.id.recycler_songs), 2, 0);
        assertEquals("No valid playback URL found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void miniPlayerShowsAndDrivesTheServicePlayer() {
        routeHome(songs(1, 3));
        MainActivity a = launchHome();
        idleUntil(() -> rows(a, R.id.recycler_songs) == 3);
        ExoPlayer p = svc.getPlayer();
        svc.playSongs(((SongAdapter) ((RecyclerView) a.findViewById(R.id.recycler_songs)).getAdapter()).getSongs(), 0);
        // The mini player only shows once the service's player is actually playing.
        idleUntil(p::isPlaying);
        assertEquals(View.VISIBLE, a.findViewById(R.id.mini_player).getVisibility());
        assertEquals("Song 1", text(a, R.id.mini_title));

        a.findViewById(R.id.mini_btn_next).performClick();
        // The mini title follows media item changes, so each skip needs a wait.
        idleUntil(() -> "Song 2".equals(text(a, R.id.mini_title)));
        a.findViewById(R.id.mini_btn_prev).performClick();
        idleUntil(() -> "Song 1".equals(text(a, R.id.mini_title)) && p.isPlaying());
        // Pausing sets playWhenReady at once, so no wait is needed.
        a.findViewById(R.id.mini_btn_play_pause).performClick();
        assertFalse(p.getPlayWhenReady());
        a.findViewById(R.id.mini_player).performClick();
        assertEquals("Song 1", ((Song) shadowOf(a).getNextStartedActivity().getSerializableExtra("song")).getTitle());
    }

    @Test
    public void rowHeartFavoritesAndMenuQueues() {
        routeHome(songs(1, 2));
        // Featured holds song 1, the same id as Home's first row, so both hearts refer to one
        // favorite.
        route("/api/songs/featured", 200, songs(1, 1));
        MainActivity a = launchHome();
        idleUntil(() -> rows(a, R.id.recycler_songs) == 2);
        clickInRow(a.findViewById(R.id.recycler_songs), 0, R.id.btn_favorite);
        // A freshly parsed copy counts as favorite, so the check does not depend on the row's own
        // object.
        assertTrue(new FavoritesManager(app).isFavorite(songObj(1)));
        assertEquals("Added to Favorites", ShadowToast.getTextOfLatestToast());
        // a new Home takes the heart from what was saved
        MainActivity again = launchHome();
        idleUntil(() -> rows(again, R.id.recycler_songs) == 2);
        assertTrue(((SongAdapter) ((RecyclerView) again.findViewById(R.id.recycler_songs)).getAdapter()).getSongs().get(0).isFavorite());
        // so does its Trending card, whose heart then removes it
        idleUntil(() -> rows(again, R.id.recycler_trending) == 1);
        RecyclerView trending = again.findViewById(R.id.recycler_trending);
        layoutAt(trending, 0);
        ImageView heart = trending.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_trending_favorite);
        // The filled heart drawable marks a card whose song is saved.
        assertEquals(R.drawable.ic_favorite, shadowOf(heart.getDrawable()).getCreatedFromResId());
        clickInRow(trending, 0, R.id.btn_trending_favorite);
        assertEquals("Removed from Favorites", ShadowToast.getTextOfLatestToast());
        assertFalse(new FavoritesManager(app).isFavorite(songObj(1)));

        // Back on the first Home: item 1 of the row menu leaves Song 2 as the only item in the
        // queue.
        clickInRow(a.findViewById(R.id.recycler_songs), 1, R.id.btn_more);
        chooseInDialog(1);
        assertEquals("Song 2", svc.getCurrentSong().getTitle());
        assertEquals(1, svc.getPlayer().getMediaItemCount());
    }

    @Test
    public void nameSharesBottomNavNavigatesAndServiceRunsInForeground() {
        routeHome(songs(1, 2));
        MainActivity a = launchHome();
        idleUntil(() -> rows(a, R.id.recycler_songs) == 2);
        // Launching Home asks for the notification permission.
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        // MusicService calls startForeground in onCreate, so a notification exists before anything
        // plays.
        assertTrue(shadowOf(svc).getLastForegroundNotification() != null);

        a.findViewById(R.id.tv_display_name).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("EvraRia"));

        BottomNavigationView nav = a.findViewById(R.id.bottom_navigation);
        // The two arrays pair up by index; the library item opens the profile screen.
        int[] items = {R.id.nav_search, R.id.nav_library, R.id.nav_favorites, R.id.nav_live};
        Class<?>[] screens = {SearchActivity.class, ProfileActivity.class, FavoritesActivity.class, LiveStreamActivity.class};
        for (int i = 0; i < items.length; i++) {
            nav.setSelectedItemId(items[i]);
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        // Home reloads page 1, which makes it the second request for that path.
        nav.setSelectedItemId(R.id.nav_home);
        idleUntil(() -> requests("/api/songs?page=1&limit=30") == 2);
    }
}
