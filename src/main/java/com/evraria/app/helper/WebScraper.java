/*
 * Fetches web pages with Jsoup, each call on its own new thread, and hands results back through
 * listeners on the main thread. scrapeSongs turns a listing page into Song objects whose download
 * URL is each post's link. scrapeLyrics and scrapeDirectLink take such a page URL and pull out
 * lyrics text or an audio link. Those two never report errors: a failed fetch or no match reaches
 * the listener as null. A null listener simply drops the result.
 */
package com.evraria.app.helper;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evraria.app.model.Song;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * WebScraper — scrapes song lists, lyrics and direct download links from
 * a supplied page URL.
 */
public class WebScraper {

    private static final String TAG = "WebScraper";
    /**
     * Every listener call is posted through this main-looper handler, so callbacks may touch views
     * directly.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // ── Listeners ─────────────────────────────────────────────────────────────

    public interface ScrapeListener {
        void onScrapeCompleted(List<Song> songs);
        void onScrapeFailed(String error);
    }

    public interface ScrapeLyricsListener {
        void onLyricsFound(String lyrics);   // null = not found
    }

    public interface ScrapeLinkListener {
        void onLinkFound(String url);        // null = not found
    }

    // ── Scrape song list ──────────────────────────────────────────────────────

    /**
     * Scrapes all song posts from a listing page.
     *
     * Selectors tried:
     *   • article, .post, .entry, .music-post  – individual post card
     *   • h1/h2/h3 and title classes           – post title + permalink
     *   • img[src]                             – cover image
     *   • a[href$=.mp3]                        – direct stream link
     */
    public static void scrapeSongs(String url, ScrapeListener listener) {
        if (url == null || url.isEmpty()) {
            // Even this early failure is posted rather than called inline, so the listener runs
            // only after scrapeSongs has returned.
            MAIN.post(() -> { if (listener != null) listener.onScrapeFailed("No URL provided"); });
            return;
        }

        new Thread(() -> {
            try {
                // Timeouts, HTTP error statuses and malformed URLs all throw, and they are
                // reported through onScrapeFailed.
                Document doc = Jsoup.connect(url)
                        .userAgent("Mozilla/5.0 (Android; Mobile) AppleWebKit/537.36")
                        .timeout(15000)
                        .get();

                List<Song> songs = new ArrayList<>();

                // Try several common post containers
                Elements posts = doc.select("article, .post, .entry, .music-post");
                // The fallback selectors are used only when no primary container matched, so the
                // two sets are never mixed.
                if (posts.isEmpty()) {
                    // Fallback: generic item containers
                    posts = doc.select(".td-module-thumb, .item, .song-item");
                }

                for (Element post : posts) {
                    Song song = new Song();

                    // ── Title + URL ──────────────────────────────────────────
                    Element titleEl = post.selectFirst("h1, h2, h3, .entry-title, .post-title, .td-module-title");
                    if (titleEl != null) {
                        String rawTitle = titleEl.text().trim();
                        parseTitleAndArtist(rawTitle, song);

                        Element link = titleEl.is("a") ? titleEl : titleEl.selectFirst("a[href]");
                        if (link != null) {
                            song.setDownloadUrl(link.absUrl("href"));
                            // The id is the link's String hash, so the same link gives the same id
                            // on every scrape. FavoritesManager and PlaylistHelper rely on that id
                            // to match songs.
                            song.setId(song.getDownloadUrl().hashCode());
                        }
                    }

                    // Posts with no title element, or with an empty title, are skipped before any
                    // further work.
                    if (song.getTitle() == null || song.getTitle().isEmpty()) continue;

                    // ── Artist fallback ──────────────────────────────────────
                    if (song.getArtist() == null || "Mitch Music".equals(song.getArtist())) {
                        Element authorEl = post.selectFirst(".artist, .subtitle, .td-post-author-name, em");
                        if (authorEl != null) song.setArtist(authorEl.text().trim());
                    }

                    // ── Cover image ──────────────────────────────────────────
                    Element img = post.selectFirst("img[src]");
                    if (img != null) {
                        // Lazy-loaded images keep their real address in data-src, so that is
                        // preferred. absUrl returns an empty string when the attribute is absent,
                        // which triggers the src fallback.
                        String src = img.absUrl("data-src");
                        if (src.isEmpty()) src = img.absUrl("src");
                        song.setCoverUrl(src);
                    }

                    // ── Direct stream link on listing page ───────────────────
                    Element linkEl = post.selectFirst("a[href$=.mp3]");
                    // The href must end exactly in .mp3, so a query string after the extension
                    // prevents a match.
                    if (linkEl != null) song.setStreamUrl(linkEl.absUrl("href"));

                    songs.add(song);
                }

                // The list is posted even when it is empty, so a page with no recognisable posts
                // counts as success.
                MAIN.post(() -> { if (listener != null) listener.onScrapeCompleted(songs); });

            } catch (Exception e) {
                Log.e(TAG, "scrapeSongs failed for " + url, e);
                MAIN.post(() -> { if (listener != null) listener.onScrapeFailed(e.getMessage()); });
            }
        }).start();
    }

    // ── Scrape lyrics ─────────────────────────────────────────────────────────

    /**
     * Navigate to song page and extract lyrics.
     * Selectors tried:
     *   • .entry-content, .post-content, .music-lyrics, .lyrics-container
     *   • blockquote, .lyrics, .lyric-text inside that body
     *   • Body text from the first "lyrics" mention onward
     */
    public static void scrapeLyrics(String songPageUrl, ScrapeLyricsListener listener) {
        if (songPageUrl == null || songPageUrl.isEmpty()) {
            MAIN.post(() -> { if (listener != null) listener.onLyricsFound(null); });
            return;
        }

        new Thread(() -> {
            String lyrics = null;
            try {
                Document doc = Jsoup.connect(songPageUrl)
                        .userAgent("Mozilla/5.0 (Android; Mobile) AppleWebKit/537.36")
                        .timeout(10000)
                        .get();

                // Only the first matching body is used. If no such element exists, lyrics stay
                // null.
                Element body = doc.selectFirst(".entry-content, .post-content, .music-lyrics, .lyrics-container");
                if (body != null) {
                    // Remove unwanted elements first
                    body.select("script, .adsbygoogle, .sharedaddy").remove();

                    // Prefer dedicated lyrics containers
                    Elements lyricsNodes = body.select("blockquote, .lyrics, .lyric-text");
                    if (!lyricsNodes.isEmpty()) {
                        // Text of all matching nodes is joined with single spaces, so line breaks
                        // inside the lyrics are not kept.
                        lyrics = lyricsNodes.text().trim();
                    } else {
                        // Grab entire body text as fallback
                        lyrics = body.text().trim();
                        // Strip text before the first "lyrics" mention
                        int idx = lyrics.toLowerCase().indexOf("lyrics");
                        // The search ignores case and keeps the word itself, so "Intro Lyrics: la
                        // la" becomes "Lyrics: la la". Without the word, the whole body text is
                        // kept.
                        if (idx != -1) lyrics = lyrics.substring(idx).trim();
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "scrapeLyrics failed for " + songPageUrl, e);
            }

            String result = lyrics;
            // lyrics is reassigned above, so this final copy is what the lambda can capture.
            MAIN.post(() -> { if (listener != null) listener.onLyricsFound(result); });
        }).start();
    }

    // ── Scrape direct download link ───────────────────────────────────────────

    /**
     * Navigate to song page and extract the direct .mp3 (or stream) link.
     * Selectors tried:
     *   • a[href$=.mp3], .m4a, .ogg – direct audio anchor
     *   • audio source[src] – HTML5 audio element
     *   • data-src / data-url ending in .mp3
     *   • .m3u8 anchor or source – HLS stream
     */
    public static void scrapeDirectLink(String songPageUrl, ScrapeLinkListener listener) {
        if (songPageUrl == null || songPageUrl.isEmpty()) {
            MAIN.post(() -> { if (listener != null) listener.onLinkFound(null); });
            return;
        }

        new Thread(() -> {
            String link = null;
            try {
                Document doc = Jsoup.connect(songPageUrl)
                        .userAgent("Mozilla/5.0 (Android; Mobile) AppleWebKit/537.36")
                        .timeout(10000)
                        .get();

                // 1. Direct audio anchor
                Element mp3Anchor = doc.selectFirst("a[href$=.mp3], a[href$=.m4a], a[href$=.ogg]");
                // Each later step runs only while link is still null, so the first match in this
                // order wins.
                if (mp3Anchor != null) link = mp3Anchor.absUrl("href");

                // 2. HTML5 audio src
                if (link == null) {
                    Element audioSrc = doc.selectFirst("audio[src], audio source[src]");
                    if (audioSrc != null) link = audioSrc.absUrl("src");
                }

                // 3. data-* attributes on any element
                if (link == null) {
                    Element dataEl = doc.selectFirst("[data-src$=.mp3], [data-url$=.mp3]");
                    if (dataEl != null) {
                        link = dataEl.absUrl("data-src");
                        // Either attribute may hold the .mp3 address, so data-url is used when
                        // data-src resolves to empty.
                        if (link.isEmpty()) link = dataEl.absUrl("data-url");
                    }
                }

                // 4. HLS playlist link
                if (link == null) {
                    Element hlsEl = doc.selectFirst("a[href$=.m3u8], source[src$=.m3u8]");
                    // Anchors carry the address in href and source elements in src; whichever
                    // resolves to a non-empty value is used.
                    if (hlsEl != null) link = hlsEl.absUrl("href").isEmpty() ? hlsEl.absUrl("src") : hlsEl.absUrl("href");
                }

            } catch (Exception e) {
                Log.e(TAG, "scrapeDirectLink failed for " + songPageUrl, e);
            }

            String result = link;
            // A failed fetch and a page with no audio link both reach the listener as null.
            MAIN.post(() -> { if (listener != null) listener.onLinkFound(result); });
        }).start();
    }

    // ── Helper ────────────────────────────────────────────────────────────────

    private static void parseTitleAndArtist(String raw, Song song) {
        // Separators are checked in priority order, not by position: " By ", " by ", " - ", then
        // the en dash. Each split happens at the first occurrence only. With the "by" forms the
        // title comes first, so "Love Song By Ada" gives title "Love Song" and artist "Ada". With
        // a dash the artist comes first, so "Ada - Love - Remix" gives artist "Ada" and title
        // "Love - Remix". Text with no separator becomes the whole title, paired with the fixed
        // default artist.
        if (raw.contains(" By ")) {
            String[] p = raw.split(" By ", 2);
            song.setTitle(p[0].trim());
            song.setArtist(p[1].trim());
        } else if (raw.contains(" by ")) {
            String[] p = raw.split(" by ", 2);
            song.setTitle(p[0].trim());
            song.setArtist(p[1].trim());
        } else if (raw.contains(" - ")) {
            String[] p = raw.split(" - ", 2);
            song.setArtist(p[0].trim());
            song.setTitle(p[1].trim());
        } else if (raw.contains(" \u2013 ")) {   // en-dash variant
            String[] p = raw.split(" \u2013 ", 2);
            song.setArtist(p[0].trim());
            song.setTitle(p[1].trim());
        } else {
            song.setTitle(raw);
            song.setArtist("Mitch Music");
        }
    }
}
