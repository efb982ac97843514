/*
 * Runs the app as a manual check rather than as a test with assertions. It fills in the site and
 * live-stream properties from the API URL, creates MusicService and lets bindService return its
 * binder, then opens Home. It polls for up to 20 seconds until both lists have items or the error
 * layout shows. It then prints the greeting, the song list and each trending title, and finally
 * tries to draw Home into target/home.png.
 */
package com.evraria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evraria.app.adapter.SongAdapter;
import com.evraria.app.model.Song;
import com.evraria.app.service.MusicService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here, against the API that evraria.api.url names:
 * mvn -q test -Dtest=RunApp -Devraria.api.url=http://localhost:8080/api/
 * The site and the live stream default to the same server. Only the host's part is done here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        String api = System.getProperty("evraria.api.url", "http://localhost:8080/api/");
        // The trailing /api or /api/ is cut off to get the server root, and the site and live
        // paths are added to that root.
        String server = api.replaceAll("/api/?$", "");
        // Written back so the default is in place even when no property was given.
        System.setProperty("evraria.api.url", api);
        // Site and live URLs given on the command line are kept; only missing ones get the
        // defaults.
        System.setProperty("evraria.site.url", System.getProperty("evraria.site.url", server + "/site/category/music"));
        System.setProperty("evraria.live.url", System.getProperty("evraria.live.url", server + "/live/stream.mp3"));

        // the host's part: create the service that the screens start and bind
        Application app = RuntimeEnvironment.getApplication();
        // From here on, binding to MusicService's component returns this instance's binder.
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.onBind(null));

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.recycler_songs);
        RecyclerView trending = home.findViewById(R.id.recycler_trending);
        long end = System.currentTimeMillis() + 20000;
        // Stops when both lists have items, when Home shows its error, or after 20 s. Each pass
        // runs due main-looper work and also sleeps in real time so that network threads can
        // answer.
        while (System.currentTimeMillis() < end && (list.getAdapter().getItemCount() == 0
                || trending.getAdapter().getItemCount() == 0)
                && home.findViewById(R.id.layout_error).getVisibility() != View.VISIBLE) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }

        System.out.println(text(home, R.id.tv_greeting) + " " + text(home, R.id.tv_display_name));
        System.out.println(text(home, R.id.tv_song_count));
        for (Song s : ((SongAdapter) list.getAdapter()).getSongs()) {
            System.out.println("  " + s.getTitle() + " — " + s.getArtist());
        }
        System.out.print("Trending:");
        for (int i = 0; i < trending.getAdapter().getItemCount(); i++) {
            // Only cards that are laid out have view holders, so the list is scrolled to each
            // position and laid out 2000 px wide before the card is read.
            trending.scrollToPosition(i);
            trending.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
            trending.layout(0, 0, 2000, trending.getMeasuredHeight());
            View card = trending.findViewHolderForAdapterPosition(i).itemView;
            System.out.print("  " + (i + 1) + ". " + ((TextView) card.findViewById(R.id.tv_trending_title)).getText());
        }
        System.out.println();
        if (home.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE) {
            System.out.println("Home shows its error: the API and the site could not be reached.");
        }

        View root = home.getWindow().getDecorView();
        // The window is measured and laid out at 1080 × 1920 so that there is something to draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        try {
            Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            File png = new File("target/home.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getPath());
        } catch (RuntimeException | LinkageError e) {
            System.out.println("No screenshot: the host cannot draw here (" + e + ")");
        }
    }

    /**
     * Reads the text of a TextView on Home.
     */
    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
