package com.evraria.app.helper;

import android.content.Context;
import android.content.Intent;

import com.evraria.app.model.Song;

/**
 * Opens the system share sheet for a song.
 */
public class ShareHelper {

    /**
     * The text names the song and its artist and ends with the song's page, or its stream when it
     * has no page.
     */
    public static void shareSong(Context context, Song song) {
        String link = song.getDownloadUrl() != null ? song.getDownloadUrl() : song.getStreamUrl();
        String text = "🎵 Listening to \"" + song.getTitle() + "\" by " + song.getArtist()
                + " on EvraRia" + (link != null ? "\n" + link : "");
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, song.getTitle());
        send.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(send, "Share song via"));
    }
}
