/*
 * Drives SearchActivity against the shared local server in two tests. The first checks that typing
 * quickly sends one search, that saved favorites mark matching results, and how empty, failed,
 * list-less and blank queries leave the screen. The second opens trending mode, which loads
 * featured songs, and checks that tapping a row plays the whole list through MusicService with the
 * mini player following.
 */
package com.evraria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.evraria.app.adapter.SongAdapter;
import com.evraria.app.helper.FavoritesManager;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTestBase {

    @Test
    public void typedQueryIsDebouncedAndShowsResultsNoResultsOrFailure() {
        route("/api/songs/search", 200, songs(1, 2));
        // Saved before the screen opens, so result position 1, which is song 2, must come back
        // marked favorite.
        new FavoritesManager(app).toggleFavorite(songObj(2));
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_search_results);
        SearchView sv = a.findViewById(R.id.search_view);
        sv.setQuery("lig", false);
        sv.setQuery("light", false);
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        // Two quick queries give one request, and REQUESTS.get(0) is that request because
        // setUpHost clears REQUESTS before each test.
        assertEquals(1, requests("/api/songs/search"));
        assertEquals("light", REQUESTS.get(0).getRequestUrl().queryParameter("q"));
        assertTrue(((SongAdapter) list.getAdapter()).getSongs().get(1).isFavorite());

        route("/api/songs/search", 200, "{\"songs\":[]}");
        sv.setQuery("zzz", true);
        idleUntil(() -> a.findViewById(R.id.tv_no_results).getVisibility() == View.VISIBLE);
        // The server drops the connection before replying, so the call fails and the screen shows
        // its failure toast.
        ROUTES.put("/api/songs/search", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        sv.setQuery("light", true);
        idleUntil(() -> "Search failed".equals(ShadowToast.getTextOfLatestToast()));
        // a body without a song list leaves the screen as it was
        route("/api/songs/search", 200, "{}");
        sv.setQuery("light", true);
        // The hidden progress bar marks that this request has finished, since the list and texts
        // stay unchanged.
        idleUntil(() -> a.findViewById(R.id.progress_bar).getVisibility() == View.GONE);

        route("/api/songs/search", 200, songs(1, 2));
        sv.setQuery("light", true);
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        // A whitespace-only query empties the list without showing the no-results text.
        sv.setQuery("  ", false);
        idleUntil(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.GONE, a.findViewById(R.id.tv_no_results).getVisibility());
    }

    @Test
    public void trendingModeShowsFeaturedSongsThatPlayWithTheMiniPlayer() {
        route("/api/songs/featured", 200, songs(5, 3));
        Intent intent = new Intent(app, SearchActivity.class).putExtra("MODE", "TRENDING");
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_search_results);
        idleUntil(() -> list.getAdapter().getItemCount() == 3);

        // Featured songs are 5, 6 and 7, so tapping row 2 queues all three and plays index 2, Song
        // 7; the previous button then moves to Song 6.
        clickInRow(list, 2, 0);
        assertEquals(2, svc.getPlayer().getCurrentMediaItemIndex());
        idleUntil(() -> "Song 7".equals(text(a, R.id.mini_title)) && svc.getPlayer().isPlaying());
        a.findViewById(R.id.mini_btn_prev).performClick();
        idleUntil(() -> "Song 6".equals(text(a, R.id.mini_title)));
    }
}
