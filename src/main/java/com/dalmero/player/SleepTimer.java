/*
 * Offers 30, 60 and 90 minute sleep timers in a dialog and, once one is picked, posts the stop
 * runnable to the main looper after that delay. deadline holds the elapsedRealtime at which
 * playback stops, or 0 when no timer is pending. The wrapped stop callback clears it before
 * stopping playback, and cancel removes the pending callback and clears it too.
 */
package com.dalmero.player;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

final class SleepTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stop;
    private long deadline;

    SleepTimer(Runnable stopPlayback) {
        stop = () -> {
            deadline = 0;
            stopPlayback.run();
        };
    }

    void show(MainActivity host) {
        show(host, host.ar);
    }

    void show(Activity activity, boolean ar) {
        // Remaining time is shown in whole minutes, rounded up: 61 s left gives (61000 + 59999) /
        // 60000 = 2. A deadline of 0 or one already passed gives 0, so no suffix is added.
        long remaining = (Math.max(0, deadline - SystemClock.elapsedRealtime()) + 59_999) / 60_000;
        String title = ar ? "مؤقت إيقاف المشاهدة" : "Sleep timer";
        if (remaining > 0) title += ar ? " · باقي " + remaining + " دقيقة" : " · " + remaining + " min left";
        new StudioDialog(activity).setTitle(title)
                .setItems(ar ? new String[]{"30 دقيقة", "60 دقيقة", "90 دقيقة", "إلغاء المؤقت"}
                        : new String[]{"30 minutes", "60 minutes", "90 minutes", "Cancel timer"},
                        (dialog, choice) -> {
                            // Any pending timer is removed first so timers never stack; index 3,
                            // "Cancel timer", ends here with nothing scheduled.
                            cancel();
                            if (choice >= 3) return;
                            // Items 0, 1 and 2 map to 30, 60 and 90 minutes.
                            int minutes = 30 * (choice + 1);
                            long delay = minutes * 60_000L;
                            deadline = SystemClock.elapsedRealtime() + delay;
                            handler.postDelayed(stop, delay);
                            Toast.makeText(activity,
                                    ar ? "المشاهدة هتتوقف بعد " + minutes + " دقيقة"
                                            : "Playback will stop in " + minutes + " minutes",
                                    Toast.LENGTH_SHORT).show();
                        })
                .setNegativeButton(ar ? "إغلاق" : "Close", null).show();
    }

    void cancel() {
        handler.removeCallbacks(stop);
        deadline = 0;
    }
}
