package com.evraria.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.evraria.app.model.Song;
import com.evraria.app.service.MusicService;
import com.google.gson.Gson;

import java.time.Duration;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared ground of the tests: one local server for the API and the site (the app reads its
 * addresses from system properties), the service created as the host would, and waiting helpers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final MockWebServer SERVER = new MockWebServer();
    /** Path (without query) to response; unknown paths answer 404. */
    static final Map<String, MockResponse> ROUTES = new ConcurrentHashMap<>();
    static final List<RecordedRequest> REQUESTS = new CopyOnWriteArrayList<>();

    static {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.OFF);
        try {
            SERVER.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    REQUESTS.add(request);
                    if (request.getPath().startsWith("/media/")) {
                        // a silent MP3: MPEG-1 Layer III frames of 417 bytes, header then zeros
                        byte[] mp3 = new byte[417 * 400];
                        for (int i = 0; i < mp3.length; i += 417) {
                            mp3[i] = (byte) 0xFF; mp3[i + 1] = (byte) 0xFB; mp3[i + 2] = (byte) 0x90; mp3[i + 3] = 0x64;
                        }
                        // the player asks for a byte range when it seeks
                        String range = request.getHeader("Range");
                        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
                        return new MockResponse().setResponseCode(range == null ? 200 : 206)
                                .setHeader("Content-Range", "bytes " + from + "-" + (mp3.length - 1) + "/" + mp3.length)
                                .setBody(new okio.Buffer().write(mp3, from, mp3.length - from));
                    }
                    MockResponse r = ROUTES.get(request.getPath());
                    if (r == null) r = ROUTES.get(request.getRequestUrl().encodedPath());
                    return r != null ? r : new MockResponse().setResponseCode(404);
                }
            });
            SERVER.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("evraria.api.url", SERVER.url("/api/").toString());
        System.setProperty("evraria.site.url", SERVER.url("/site/music").toString());
        System.setProperty("evraria.live.url", SERVER.url("/live.mp3").toString());
    }

    protected final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MusicService> serviceController;
    /** The running MusicService; the screens bind to it. */
    protected MusicService svc;

    @Before
    public void setUpHost() {
        ROUTES.clear();
        REQUESTS.clear();
        // frames (and so the player's endless cover animation) only run when a test moves the clock
        ShadowChoreographer.setPaused(true);
        startMusicService();
    }

    @After
    public void stopService() {
        if (serviceController != null) serviceController.destroy();
        serviceController = null;
        SleepTimerDialog.cancelTimer();
    }

    static void route(String path, int code, String body) {
        ROUTES.put(path, new MockResponse().setResponseCode(code).setBody(body));
    }

    /** Home's first page holds these songs and its second page is empty, which ends paging. */
    static void routeHome(String songsJson) {
        route("/api/songs?page=1&limit=30", 200, songsJson);
        route("/api/songs?page=2&limit=30", 200, "{\"songs\":[]}");
    }

    /** {"songs":[...]} with songs id..id+count-1 that stream from the server. */
    static String songs(int firstId, int count) {
        StringBuilder sb = new StringBuilder("{\"songs\":[");
        for (int i = firstId; i < firstId + count; i++) {
            if (i > firstId) sb.append(',');
            sb.append(song(i, "Song " + i, "Artist " + i, SERVER.url("/media/" + i + ".mp3").toString()));
        }
        return sb.append("]}").toString();
    }

    static String song(int id, String title, String artist, String streamUrl) {
        return "{\"id\":" + id + ",\"title\":\"" + title + "\",\"artist\":\"" + artist
                + "\",\"duration\":185,\"downloadUrl\":\"" + SERVER.url("/site/song/" + id)
                + "\"" + (streamUrl != null ? ",\"streamUrl\":\"" + streamUrl + "\"" : "") + "}";
    }

    /** Creates MusicService and hands it to bindService, the host's part of starting it. */
    private void startMusicService() {
        serviceController = Robolectric.buildService(MusicService.class).create();
        svc = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), svc.onBind(null));
    }

    static Song songObj(int id) {
        return new Gson().fromJson(song(id, "Song " + id, "Artist " + id, SERVER.url("/media/" + id + ".mp3").toString()), Song.class);
    }

    static long requests(String path) {
        return REQUESTS.stream().filter(r -> r.getPath().equals(path)
                || r.getRequestUrl().encodedPath().equals(path)).count();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs what is due on the main looper, moving the clock a frame so that a traversal lifts the
     * sync barrier a newly shown window puts up (a dialog's button messages wait behind it).
     */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Presses the positive button of the dialog shown last. */
    static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Picks an item of the list dialog shown last. */
    static void chooseInDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        settle();
    }

    /**
     * Runs the main looper, 20 ms of the host's clock a step, until the condition holds, letting
     * other threads (OkHttp, the scraper, the player's loader) finish their work.
     */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Scrolls the list to position and lays it out, which reports the scroll to its listeners. */
    static void layoutAt(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1500);
    }

    /** Lays out the list and clicks the view with the given id in its row at position. */
    static void clickInRow(RecyclerView list, int position, int viewId) {
        layoutAt(list, position);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
        settle();
    }
}
