/*
 * Robolectric tests that drive the library screens through their views and check what each action
 * leaves behind: in the shared music service's player, in stored favorites and playlists, in
 * files, and in toasts and dialogs. Every test builds its activity with Robolectric, taps rows,
 * buttons or dialog options, and then asserts on the player held by svc or on a fresh
 * FavoritesManager or PlaylistHelper reading the same storage. Network answers come from routes
 * set on the test server before the screen that asks for them is built. Two nested classes stand
 * in for the device: a content provider that answers audio queries with two fixed rows, and an
 * Equalizer shadow that can answer band-level reads.
 */
package com.evraria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.audiofx.BassBoost;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.recyclerview.widget.RecyclerView;

import com.evraria.app.adapter.SongAdapter;
import com.evraria.app.helper.FavoritesManager;
import com.evraria.app.helper.PlaylistHelper;
import com.evraria.app.helper.SessionManager;
import com.evraria.app.model.Song;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.Gson;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class LibraryTest extends AppTestBase {

    /**
     * Counts the rows of the list with the given id. A view that is not a RecyclerView throws
     * ClassCastException, and one without an adapter throws NullPointerException, so call it only
     * after the activity is set up.
     */
    private static int rows(Activity a, int listId) {
        return ((RecyclerView) a.findViewById(listId)).getAdapter().getItemCount();
    }

    @Test
    public void favoritesListPlaysQueuesAndRemoves() {
        FavoritesManager favorites = new FavoritesManager(app);
        favorites.toggleFavorite(songObj(1));
        Song downloading = songObj(2);
        // A song flagged as downloading is favorited so the test can check that the stored entry
        // comes back with that flag off.
        downloading.setDownloading(true);
        favorites.toggleFavorite(downloading);
        assertFalse(favorites.getFavorites().get(1).isDownloading());
        FavoritesActivity a = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_favorites);
        assertEquals(2, rows(a, R.id.recycler_favorites));

        // A tap on the second row is expected to start Song 2 in the service.
        clickInRow(list, 1, 0);
        assertEquals("Song 2", svc.getCurrentSong().getTitle());
        clickInRow(list, 0, R.id.btn_more);
        // Option 1 of the row's menu queues the song; the tap above queued both favorites, so the
        // player now holds 2 + 1 = 3 items.
        chooseInDialog(1);
        assertEquals(3, svc.getPlayer().getMediaItemCount());
        // The mini player's title is updated asynchronously, so it is polled rather than read
        // once.
        idleUntil(() -> "Song 2".equals(text(a, R.id.mini_title)));

        // The heart on the row removes that favorite, and the list drops from two rows to one
        // without the screen being reopened.
        clickInRow(list, 0, R.id.btn_favorite);
        assertEquals(1, rows(a, R.id.recycler_favorites));
        clickInRow(list, 0, R.id.btn_more);
        // Option 2 of the menu removes the last favorite, after which the empty-state text must be
        // shown.
        chooseInDialog(2);
        assertTrue(favorites.getFavorites().isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_empty_favorites).getVisibility());
    }

    @Test
    public void playlistsAreCreatedOpenedPlayedEditedAndDeleted() {
        PlaylistActivity a = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        // With no stored playlists the screen starts on its empty text.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_empty_playlists).getVisibility());
        a.findViewById(R.id.fab_add_playlist).performClick();
        // Confirming the name dialog with nothing typed must leave no playlist and show the error
        // toast.
        confirmDialog();
        assertEquals("Name cannot be empty", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.fab_add_playlist).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(" Road ");
        confirmDialog();
        assertEquals(1, rows(a, R.id.recycler_playlists));

        // Songs are added through a separate PlaylistHelper, and the detail screen built below
        // reads them back, so both go through the same stored data.
        PlaylistHelper helper = new PlaylistHelper(app);
        helper.addSongToPlaylist("Road", songObj(1));
        helper.addSongToPlaylist("Road", songObj(2));
        clickInRow(a.findViewById(R.id.recycler_playlists), 0, 0);
        // Robolectric records the started intent instead of opening the screen, so the detail
        // activity is built from that intent by hand.
        Intent open = shadowOf(a).getNextStartedActivity();
        PlaylistDetailActivity detail = Robolectric.buildActivity(PlaylistDetailActivity.class, open).setup().get();
        assertEquals("Road", text(detail, R.id.tv_playlist_title));
        RecyclerView songs = detail.findViewById(R.id.recycler_playlist_songs);
        clickInRow(songs, 1, 0);
        // Tapping the second song plays the playlist from index 1 rather than as a one-item queue.
        assertEquals(1, svc.getPlayer().getCurrentMediaItemIndex());
        clickInRow(songs, 0, R.id.btn_more);
        chooseInDialog(1);
        assertEquals(3, svc.getPlayer().getMediaItemCount());
        clickInRow(songs, 0, R.id.btn_more);
        // Option 0 removes the song from the playlist, both in storage and in the open list.
        chooseInDialog(0);
        assertEquals(1, helper.getPlaylist("Road").size());
        assertEquals(1, rows(detail, R.id.recycler_playlist_songs));

        clickInRow(a.findViewById(R.id.recycler_playlists), 0, R.id.btn_delete_playlist);
        // Deleting asks for confirmation first; once it is given, the list screen shows its empty
        // text again.
        confirmDialog();
        assertTrue(helper.getPlaylistNames().isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_empty_playlists).getVisibility());
    }

    @Test
    public void downloadsListTheMusicFolderPlayAndDelete() throws Exception {
        // The screen lists this folder under the app's external music directory. Only the .mp3
        // file counts, so notes.txt leaves the row count at one.
        File dir = new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "EvraRia");
        dir.mkdirs();
        File mp3 = new File(dir, "Ada Keys - Calm Sea.mp3");
        mp3.createNewFile();
        new File(dir, "notes.txt").createNewFile();
        DownloadsActivity a = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_downloads);
        assertEquals(1, rows(a, R.id.recycler_downloads));

        clickInRow(list, 0, 0);
        // The title is the part of the file name after " - ", without the extension, and playback
        // uses the file's absolute path.
        assertEquals("Calm Sea", svc.getCurrentSong().getTitle());
        assertEquals(mp3.getAbsolutePath(), svc.getCurrentSong().getPlaybackUrl());
        // In this list the download button deletes the file, and with no file left the empty
        // layout appears.
        clickInRow(list, 0, R.id.btn_download);
        assertFalse(mp3.exists());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_empty).getVisibility());
    }

    @Test
    public void profileShowsTheUserAndItsButtonsOpenScreens() throws Exception {
        // With no login session the profile shows its default name and hides the logout button.
        ProfileActivity guest = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("Mitch Music User", text(guest, R.id.tv_profile_name));
        assertEquals(View.GONE, guest.findViewById(R.id.btn_logout).getVisibility());

        // A user with only a username and an email is parsed by Gson and stored as the session; a
        // profile built afterwards shows that username.
        new SessionManager(app).createLoginSession(new Gson().fromJson("{\"username\":\"Ann\",\"email\":\"a@x.io\"}",
                com.evraria.app.model.User.class));
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("Ann", text(a, R.id.tv_profile_name));
        int[] buttons = {R.id.btn_my_downloads, R.id.btn_my_playlists, R.id.btn_local_music, R.id.btn_equalizer};
        Class<?>[] screens = {DownloadsActivity.class, PlaylistActivity.class, LocalMusicActivity.class, EqualizerActivity.class};
        // Each button and the screen it opens sit at the same index. getNextStartedActivity
        // consumes the intent, so each pass reads only the one its own click started.
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        a.findViewById(R.id.btn_sleep_timer).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The latest category sends an intent with ACTION set to REFRESH instead of starting a
        // search.
        a.findViewById(R.id.cat_latest).performClick();
        assertEquals("REFRESH", shadowOf(a).getNextStartedActivity().getStringExtra("ACTION"));

        // a category search reaches the one Home (singleTask brings it back with the intent),
        // which shows what the API finds in place of its own list
        a.findViewById(R.id.cat_gospel).performClick();
        Intent category = shadowOf(a).getNextStartedActivity();
        // Robolectric does not deliver the intent to a running activity, so the test checks the
        // manifest's singleTask mode and then hands the intent to Home itself with newIntent.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                app.getPackageManager().getActivityInfo(category.getComponent(), 0).launchMode);
        routeHome(songs(1, 12));
        route("/api/songs/search", 200, songs(40, 2));
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Home is built with its own 12 songs so that the search results below can be told apart
        // from its list.
        idleUntil(() -> rows(home.get(), R.id.recycler_songs) == 12);
        // Song 40 is favorited before the search so that the result with that id can show its
        // heart.
        new FavoritesManager(app).toggleFavorite(songObj(40));
        // a body without a song list leaves Home's list in place
        route("/api/songs/search", 200, "{}");
        home.newIntent(category);
        // Once the progress bar hides, the empty answer has been handled and the 12 rows remain.
        idleUntil(() -> home.get().findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(12, rows(home.get(), R.id.recycler_songs));
        route("/api/songs/search", 200, songs(40, 2));
        home.newIntent(category);
        // The second search is the second request to the search path, and it replaces the 12 rows
        // with the 2 results.
        idleUntil(() -> requests("/api/songs/search") == 2 && rows(home.get(), R.id.recycler_songs) == 2);
        // The category button's label reaches the API as the q query parameter of the first
        // search.
        assertEquals("Gospel", REQUESTS.stream().filter(r -> r.getPath().contains("search")).findFirst().get()
                .getRequestUrl().queryParameter("q"));
        // a saved result shows its heart
        RecyclerView results = home.get().findViewById(R.id.recycler_songs);
        assertTrue(((SongAdapter) results.getAdapter()).getSongs().get(0).isFavorite());
        // the end of the results loads no page of Home's list
        layoutAt(results, 1);
        assertEquals(View.GONE, home.get().findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void liveButtonPlaysPausesAndRestartsTheStream() {
        // the test server's stream is no audio, so it fails once it is loaded
        route("/live.mp3", 200, "not audio");
        LiveStreamActivity a = Robolectric.buildActivity(LiveStreamActivity.class).setup().get();
        // The first tap puts the live URL in a one-item queue and marks the status as live.
        a.findViewById(R.id.btn_play_live).performClick();
        assertEquals(SERVER.url("/live.mp3").toString(), svc.getCurrentSong().getPlaybackUrl());
        assertEquals(1, svc.getPlayer().getMediaItemCount());
        assertTrue(text(a, R.id.tv_live_status).contains("LIVE"));
        // A second tap while playing only pauses.
        a.findViewById(R.id.btn_play_live).performClick();
        assertFalse(svc.getPlayer().getPlayWhenReady());
        assertTrue(text(a, R.id.tv_live_status).contains("paused"));

        // A third tap resumes, and loading the non-audio body ends in a player error, after which
        // the status reads paused.
        a.findViewById(R.id.btn_play_live).performClick();
        idleUntil(() -> svc.getPlayer().getPlayerError() != null);
        assertTrue(text(a, R.id.tv_live_status).contains("paused"));
        // A tap after the error reloads the stream instead of resuming, so the player is buffering
        // again and the status is live.
        a.findViewById(R.id.btn_play_live).performClick();
        assertEquals(Player.STATE_BUFFERING, svc.getPlayer().getPlaybackState());
        assertTrue(text(a, R.id.tv_live_status).contains("LIVE"));
    }

    /** MediaStore's audio table as the device would answer it. */
    public static class FakeMediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Rows are built against the caller's projection, and selection, arguments and order are
         * ignored. The projection must therefore name four columns in the order of the values (an
         * id, a title, an artist and a duration in milliseconds); any other count makes
         * MatrixCursor.addRow throw.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{11L, "Alpha", "Ann", 61000L});
            c.addRow(new Object[]{12L, "Beta", "Bo", 125000L});
            return c;
        }
        /**
         * Writes and type lookups change nothing and answer null or zero.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void localMusicAsksForPermissionThenListsAndPlaysDeviceSongs() {
        LocalMusicActivity asking = Robolectric.buildActivity(LocalMusicActivity.class).setup().get();
        // Without the grant, opening the screen asks for READ_MEDIA_AUDIO as the first requested
        // permission.
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);

        // Registering under the media authority makes the screen's audio queries reach
        // FakeMediaStore.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        LocalMusicActivity a = Robolectric.buildActivity(LocalMusicActivity.class).setup().get();
        assertEquals(2, rows(a, R.id.recycler_local));
        clickInRow(a.findViewById(R.id.recycler_local), 1, 0);
        assertEquals("Beta", svc.getCurrentSong().getTitle());
        // The playback URI is the external audio content URI with the row's id, 12, appended.
        assertEquals("content://media/external/audio/media/12", svc.getCurrentSong().getPlaybackUrl());
        // 125000 ms is 125 s, which formats as 2 minutes and 05 seconds.
        assertEquals("2:05", svc.getCurrentSong().getFormattedDuration());
    }

    /** The host's Equalizer answers an unset band level with an int, which a short cannot hold. */
    @Implements(Equalizer.class)
    public static class EqualizerWithBandLevels extends ShadowEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // The parameter id is read from a duplicate so that setting native byte order does not
            // change the caller's buffer.
            boolean bandLevel = parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0) == Equalizer.PARAM_BAND_LEVEL;
            // A band-level read gets two zero bytes, the width of a short; every other parameter
            // falls back to ShadowEqualizer.
            return bandLevel ? Optional.of(ByteBuffer.wrap(new byte[2])) : super.getDefaultParameter(parameter);
        }
    }

    @Test
    @Config(shadows = EqualizerWithBandLevels.class)
    public void equalizerDrivesTheEffectsOrClosesWithoutAPlayer() {
        ActivityController<EqualizerActivity> screen = Robolectric.buildActivity(EqualizerActivity.class).setup();
        EqualizerActivity a = screen.get();
        assertFalse(a.isFinishing());
        // The screen is expected to add exactly one view to its ad container.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.ad_container_eq)).getChildCount());
        assertEquals("0Hz", text(a, R.id.tv_band_0));
        // The effects are private fields of the activity, read by reflection to check what the
        // controls did to them.
        Equalizer eq = ReflectionHelpers.getField(a, "equalizer");
        BassBoost bass = ReflectionHelpers.getField(a, "bassBoost");
        ((SwitchMaterial) a.findViewById(R.id.switch_eq)).setChecked(false);
        assertFalse(eq.getEnabled());
        ((SwitchMaterial) a.findViewById(R.id.switch_bass)).setChecked(false);
        assertFalse(bass.getEnabled());
        SeekBar seekBass = a.findViewById(R.id.seek_bass);
        // The bass seek bar's progress is applied as the strength directly, so 800 reads back as
        // 800.
        shadowOf(seekBass).getOnSeekBarChangeListener().onProgressChanged(seekBass, 800, true);
        assertEquals(800, bass.getRoundedStrength());
        // leaving the screen releases the three effects, which then refuse any call
        screen.destroy();
        for (AudioEffect effect : new AudioEffect[] {eq, bass, ReflectionHelpers.getField(a, "virtualizer")}) {
            assertThrows(IllegalStateException.class, effect::getEnabled);
        }

        // With the service stopped there is no player to attach to, so the screen finishes at once
        // and says why.
        stopService();
        EqualizerActivity none = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        assertTrue(none.isFinishing());
        assertEquals("Play a song first to use equalizer", ShadowToast.getTextOfLatestToast());
    }
}
