package com.evraria.app.model;

/**
 * One lyrics line. The time is in milliseconds from the start of the song, or -1 when the lyrics
 * are not timed.
 */
public class LyricsLine {
    private final long timeMs;
    private final String text;

    public LyricsLine(long timeMs, String text) {
        this.timeMs = timeMs;
        this.text = text;
    }

    public long getTime() { return timeMs; }

    public String getText() { return text; }
}
