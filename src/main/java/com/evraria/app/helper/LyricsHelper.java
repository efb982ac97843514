/*
 * Turns lyrics text into LyricsLine entries. Timed LRC-style lines get millisecond timestamps and
 * are sorted by time, while plain lines get time -1. getLineIndexForTime then finds the current
 * timed line for a playback position.
 */
package com.evraria.app.helper;

import com.evraria.app.model.LyricsLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LyricsHelper {

    public static List<LyricsLine> parseLyrics(String text) {
        List<LyricsLine> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;

        // Match [mm:ss.xx] or [m:ss.xx]
        Pattern pattern = Pattern.compile("\\[(\\d+):(\\d+(?:\\.\\d+)?)\\](.*)");
        
        // Becomes true at the first timed line. Untimed lines after that are dropped, but untimed
        // lines read earlier keep time -1 and sort ahead of all timed lines.
        boolean isSynced = false;
        String[] rawLines = text.split("\\r?\\n");

        for (String line : rawLines) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                isSynced = true;
                try {
                    long minutes = Long.parseLong(matcher.group(1));
                    double seconds = Double.parseDouble(matcher.group(2));
                    // "[01:23.45]" gives (1*60 + 23.45) * 1000 = 83450 ms. Only the first tag on a
                    // line is read, and anything after it, including further tags, becomes the
                    // text.
                    long timeMs = (long) ((minutes * 60 + seconds) * 1000);
                    String lyricText = matcher.group(3).trim();
                    if (!lyricText.isEmpty()) {
                        lines.add(new LyricsLine(timeMs, lyricText));
                    }
                } catch (NumberFormatException ignored) {}
            } else if (!line.trim().isEmpty() && !line.startsWith("[") && !isSynced) {
                // Plain text lyrics
                lines.add(new LyricsLine(-1L, line.trim()));
            }
        }

        if (isSynced) {
            Collections.sort(lines, (l1, l2) -> Long.compare(l1.getTime(), l2.getTime()));
        }

        return lines;
    }

    public static int getLineIndexForTime(List<LyricsLine> lines, long currentTimeMs) {
        // Returns -1 when the list is empty or its last entry is untimed, which after sorting
        // means no line carries a time.
        if (lines == null || lines.isEmpty() || lines.get(lines.size() - 1).getTime() == -1) return -1;

        for (int i = 0; i < lines.size(); i++) {
            if (i + 1 < lines.size()) {
                // Line i is current from its own time up to the next line's time. With times 0,
                // 5000 and 9000, position 6200 gives 1, and any position from 9000 on gives the
                // last index.
                if (currentTimeMs >= lines.get(i).getTime() && currentTimeMs < lines.get(i + 1).getTime()) {
                    return i;
                }
            } else {
                if (currentTimeMs >= lines.get(i).getTime()) {
                    return i;
                }
            }
        }
        return -1;
    }
}
