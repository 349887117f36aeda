/*
 * Helpers shared by the activity tests: a polling wait that drives the main looper, a wait for a
 * run to end, an end to any leftover run, and the default shared preferences that MyActivity
 * reads.
 */
package com.lorvario.vslux;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Drives a run's worker thread, which sleeps a real second a tick and posts to the main looper. */
final class Runs {
    private Runs() {
    }

    static void waitFor(BooleanSupplier done) {
        // It polls for up to ten seconds, idling the main looper on each pass so that posted
        // updates run before the check, and sleeps 20 ms between passes; past the deadline it
        // fails with "timed out".
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the run's thread has ended and released the wake lock. */
    static void waitForEnd(MyActivity activity) {
        waitFor(() -> !activity.wl.isHeld());
    }

    /** Ends any run of a test's activity, so that no tick of it reaches the next test. */
    static void end(MyActivity activity) {
        if (activity != null) {
            // Clearing started is how a run is ended here; the wait then lasts until wl is
            // released, which also holds at once when no run went on.
            activity.started = false;
            waitForEnd(activity);
        }
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
