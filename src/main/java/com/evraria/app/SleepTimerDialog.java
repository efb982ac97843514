/*
 * Offers a sleep timer that pauses the music service's player after a chosen number of minutes.
 * show builds a dialog whose first item cancels the timer and whose other items start a
 * CountDownTimer. The timer and its last reported time are kept in static fields, so isActive and
 * getRemainingTime can report on it from any screen. startTimer cancels any running timer first,
 * so at most one timer runs at a time.
 */
package com.evraria.app;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.evraria.app.service.MusicService;

public class SleepTimerDialog {

    private static CountDownTimer activeTimer;
    private static long remainingMillis = 0;

    public static void show(Context context) {
        // Label i + 1 belongs to minuteOptions[i], with index 0 reserved for the cancel entry.
        int[] minuteOptions = {5, 10, 15, 20, 30, 45, 60, 90};
        String[] labels = new String[minuteOptions.length + 1];
        labels[0] = "Cancel Timer";
        for (int i = 0; i < minuteOptions.length; i++) {
            labels[i + 1] = minuteOptions[i] + " minutes";
        }

        new AlertDialog.Builder(context)
                .setTitle("⏱️ Sleep Timer")
                .setItems(labels, (dialog, which) -> {
                    if (which == 0) {
                        cancelTimer();
                        Toast.makeText(context, "Sleep timer cancelled", Toast.LENGTH_SHORT).show();
                    } else {
                        // which is shifted by one for the cancel row: tapping "15 minutes" gives
                        // which 3, which maps to minuteOptions[2], 15.
                        int minutes = minuteOptions[which - 1];
                        // The timer outlives the screen, so it keeps only the application.
                        startTimer(context.getApplicationContext(), minutes);
                    }
                })
                .show();
    }

    private static void startTimer(Context context, int minutes) {
        cancelTimer();

        // The long literal makes the last multiplication long; 90 minutes gives 5,400,000 ms.
        long totalMillis = minutes * 60 * 1000L;
        Toast.makeText(context, "Music stops in " + minutes + " minutes", Toast.LENGTH_SHORT).show();

        // Ticks every second, recording the time left for getRemainingTime.
        activeTimer = new CountDownTimer(totalMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingMillis = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                // Pause playback on the main thread
                new Handler(Looper.getMainLooper()).post(() -> {
                    MusicService svc = MusicService.getInstance();
                    if (svc != null && svc.getPlayer() != null) {
                        svc.getPlayer().pause();
                    }
                    Toast.makeText(context, "😴 Sleep timer ended — music paused", Toast.LENGTH_LONG).show();
                });
                // Clearing both fields makes isActive report false once the timer has fired.
                remainingMillis = 0;
                activeTimer = null;
            }
        }.start();
    }

    /**
     * Does nothing when no timer is running; otherwise it stops the timer so onFinish never runs,
     * and resets the stored time.
     */
    public static void cancelTimer() {
        if (activeTimer != null) {
            activeTimer.cancel();
            activeTimer = null;
            remainingMillis = 0;
        }
    }

    public static boolean isActive() {
        return activeTimer != null;
    }

    public static String getRemainingTime() {
        // For example, 125,000 ms left gives 2 minutes and 5 seconds, shown as "2:05"; with no
        // timer running it shows "0:00".
        long mins = remainingMillis / 60000;
        long secs = (remainingMillis % 60000) / 1000;
        return String.format("%d:%02d", mins, secs);
    }
}
