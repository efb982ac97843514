/*
 * Tests of LyricsHelper, PlaylistHelper, FavoritesManager and WebScraper, each fed small inputs
 * whose expected results are worked out by hand. Scraper calls answer through listeners, so each
 * check waits with idleUntil on a value the listener sets. That value starts from a sentinel so
 * that a null answer can be told from no answer at all.
 */
package com.evraria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evraria.app.helper.FavoritesManager;
import com.evraria.app.helper.LyricsHelper;
import com.evraria.app.helper.PlaylistHelper;
import com.evraria.app.helper.WebScraper;
import com.evraria.app.model.LyricsLine;
import com.evraria.app.model.Song;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules the jobs rest on: lyrics timing, playlists and favorites by id, and the scraper. */
public class RulesTest extends AppTestBase {

    @Test
    public void lyricsAreParsedSortedAndLookedUpByTime() {
        // Of these six lines, four survive. "Intro" keeps time -1 and stays first, while "after"
        // and the empty "[00:03.00]" are dropped. The rest are sorted by time, so a (1000) comes
        // before b (2500), and "[01:02.5]" is 60000 + 2000 + 500 = 62500.
        List<LyricsLine> lines = LyricsHelper.parseLyrics("Intro\n[00:02.50] b\n[01:02.5] c\n[00:01] a\nafter\n[00:03.00]");
        assertEquals(4, lines.size());
        assertEquals(-1, lines.get(0).getTime());
        assertEquals("a", lines.get(1).getText());
        assertEquals(1000, lines.get(1).getTime());
        assertEquals(62500, lines.get(3).getTime());

        // Over the times 1000, 2500 and 62500: any time before the first line gives -1, and a line
        // stays current until the next line's start, which counts as reached. Past the end, the
        // last line stays current.
        List<LyricsLine> timed = lines.subList(1, 4);
        assertEquals(-1, LyricsHelper.getLineIndexForTime(timed, 999));
        assertEquals(0, LyricsHelper.getLineIndexForTime(timed, 2499));
        assertEquals(1, LyricsHelper.getLineIndexForTime(timed, 2500));
        assertEquals(2, LyricsHelper.getLineIndexForTime(timed, 600000));
        // Untimed lyrics never match a time, and null input gives an empty list.
        assertEquals(-1, LyricsHelper.getLineIndexForTime(LyricsHelper.parseLyrics("one\ntwo"), 5000));
        assertTrue(LyricsHelper.parseLyrics(null).isEmpty());
    }

    @Test
    public void playlistsAndFavoritesMatchSongsById() {
        PlaylistHelper playlists = new PlaylistHelper(app);
        playlists.addSongToPlaylist("Mix", songObj(1));
        // Adding id 1 twice keeps one copy, so Mix holds 2 songs.
        playlists.addSongToPlaylist("Mix", songObj(1));
        playlists.addSongToPlaylist("Mix", songObj(2));
        assertEquals(2, playlists.getPlaylist("Mix").size());
        playlists.removeSongFromPlaylist("Mix", 1);
        assertEquals(2, playlists.getPlaylist("Mix").get(0).getId());
        // Creating a name that already exists keeps its songs; renaming moves them and drops the
        // old name.
        playlists.createPlaylist("Mix");
        assertEquals(1, playlists.getPlaylist("Mix").size());
        playlists.renamePlaylist("Mix", "Old");
        assertEquals(1, playlists.getPlaylist("Old").size());
        assertFalse(playlists.getPlaylistNames().contains("Mix"));

        FavoritesManager favorites = new FavoritesManager(app);
        Song first = songObj(3);
        favorites.toggleFavorite(first);
        assertTrue(first.isFavorite());
        // A separate object with the same id counts as a favorite, and toggling it removes the
        // entry and clears that object's own flag.
        Song copy = songObj(3);
        assertTrue(favorites.isFavorite(copy));
        favorites.toggleFavorite(copy);
        assertFalse(copy.isFavorite());
        assertTrue(favorites.getFavorites().isEmpty());
    }

    @Test
    public void scraperSplitsTitlesAndFindsPostsLinksAndLyrics() {
        // Titles split on " By " (title first) or on a hyphen or en dash (artist first). Without a
        // separator, the artist span supplies the artist, and the article with no heading link is
        // skipped, which leaves four.
        route("/site/list", 200, "<article><h2><a href='/p/1'>Rain By Ann</a></h2><img data-src='/c1.jpg' src='/x.gif'></article>"
                + "<article><h3><a href='/p/2'>Bo - Sun</a></h3></article>"
                + "<article><h2><a href='/p/3'>Cy \u2013 Sea</a></h2></article>"
                + "<article><h2><a href='/p/4'>Plain</a></h2><span class='artist'>Dee</span></article>"
                + "<article><p>no title</p></article>");
        List<Song> found = new ArrayList<>();
        WebScraper.scrapeSongs(SERVER.url("/site/list").toString(), new WebScraper.ScrapeListener() {
            @Override public void onScrapeCompleted(List<Song> songs) { found.addAll(songs); }
            @Override public void onScrapeFailed(String error) { }
        });
        idleUntil(() -> !found.isEmpty());
        assertEquals(4, found.size());
        String[][] expected = {{"Rain", "Ann"}, {"Sun", "Bo"}, {"Sea", "Cy"}, {"Plain", "Dee"}};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i][0], found.get(i).getTitle());
            assertEquals(expected[i][1], found.get(i).getArtist());
        }
        // The lazy-load data-src wins over src, relative links resolve against the page URL, and
        // the id is the hash of the absolute post URL.
        assertEquals(SERVER.url("/c1.jpg").toString(), found.get(0).getCoverUrl());
        assertEquals(SERVER.url("/p/1").toString().hashCode(), found.get(0).getId());

        // Each page holds its link in a different place: an audio source, a data-url attribute, or
        // a link to an .m3u8. The page with none answers null.
        String[] pages = {"<audio><source src='/a.m4a'></audio>", "<div data-url='/d.mp3'></div>",
                "<a href='/live.m3u8'>hls</a>", "<p>nothing</p>"};
        String[] links = {"/a.m4a", "/d.mp3", "/live.m3u8", null};
        for (int i = 0; i < pages.length; i++) {
            route("/page" + i, 200, pages[i]);
            String[] link = {"unset"};
            WebScraper.scrapeDirectLink(SERVER.url("/page" + i).toString(), url -> link[0] = url);
            idleUntil(() -> !"unset".equals(link[0]));
            assertEquals(links[i] == null ? null : SERVER.url(links[i]).toString(), link[0]);
        }

        // Here the lead-in sentence and the script's contents are dropped from the post body.
        route("/lyrics", 200, "<div class='post-content'>Listen below. Lyrics: la la<script>x()</script></div>");
        String[] lyrics = {"unset"};
        WebScraper.scrapeLyrics(SERVER.url("/lyrics").toString(), text -> lyrics[0] = text);
        idleUntil(() -> !"unset".equals(lyrics[0]));
        assertEquals("Lyrics: la la", lyrics[0]);
        // A page with no route still calls back, with null.
        WebScraper.scrapeLyrics(SERVER.url("/missing").toString(), text -> lyrics[0] = text);
        idleUntil(() -> lyrics[0] == null);
        assertNull(lyrics[0]);
    }
}
