/*
 * Drives MyActivity's stopwatch through real runs: a tap or startStopMe starts a tick loop that
 * updates the digits and speaks counts, and the tests read the digits and the shadow engine's
 * spoken list. Preferences written before launch (everysec, back, delay, stop, fullscreen,
 * sayminutes) shape a run, and checkPrefs reloads them mid-test. Each test's run is ended in
 * @After through Runs.end, and every wait goes through Runs.waitFor, which idles the main looper
 * while it polls.
 */
package com.lorvario.vslux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;
import java.util.Locale;

/** A run of the stopwatch: each tick really takes a second, so the runs are kept to a few ticks. */
@RunWith(RobolectricTestRunner.class)
public class RunTest {
    /**
     * Kept so rotate() can pause, save, stop and destroy this controller, then replace it with one
     * built from the saved state.
     */
    private ActivityController<MyActivity> controller;
    private MyActivity activity;

    private void launch() {
        controller = Robolectric.buildActivity(MyActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void endRun() {
        // activity is still null if a test fails before launching; Runs.end skips null.
        Runs.end(activity);
    }

    private String digits() {
        return activity.digits.getText().toString();
    }

    private List<String> spoken() {
        return shadowOf(activity.tts).getSpokenTextList();
    }

    private void showDigits(String shown) {
        Runs.waitFor(() -> digits().equals(shown));
    }

    /** Runs from the given count until the digits show the given text, then stops the run. */
    private void runFromUntil(long from, String shown) {
        // Setting curtime before startStopMe seeds the count the run starts from.
        activity.curtime = from;
        activity.startStopMe();
        showDigits(shown);
        activity.startStopMe();
        // Waiting for the run to end keeps its ticks from overlapping the next run started on the
        // same activity.
        Runs.waitForEnd(activity);
    }

    @Test
    public void tapStartsCountingAndSpeakingAndASecondTapStops() {
        launch();
        activity.digits.performClick();
        assertTrue(activity.wl.isHeld());
        showDigits("00:00");
        showDigits("00:01");
        activity.digits.performClick();
        Runs.waitForEnd(activity);
        assertFalse(activity.started);
        assertTrue(activity.getActionBar().isShowing());
        // Only the first two utterances are compared, since more counts may be spoken before the
        // run ends.
        assertEquals(List.of("0", "1"), spoken().subList(0, 2));
    }

    @Test
    public void digitsTakeHoursOrPlainSecondsByTheRules() {
        launch();
        // 3725 s is 1 h, 2 min and 5 s, and it shows as 1:02:05, with no leading zero on the hour.
        runFromUntil(3725, "1:02:05");
        Runs.prefs().edit().putBoolean("onlyseconds", true).commit();
        activity.checkPrefs();
        // With onlyseconds set, 65 shows as plain seconds instead of 01:05.
        runFromUntil(65, "65");
    }

    @Test
    public void everySliderSpeaksOnlyAtItsStep() {
        Runs.prefs().edit().putInt("everysec", 1).commit();
        launch();
        // With everysec 1 and a start at 4, the counts pass 4, 5 and 6, but only 5 is spoken, so
        // counts off the step stay silent.
        runFromUntil(4, "00:06");
        assertEquals(List.of("5"), spoken());
    }

    @Test
    public void sayMinutesSpeaksBareHoursMinutesAndSeconds() {
        Runs.prefs().edit().putBoolean("sayminutes", true).commit();
        launch();
        activity.sayIt(3725);
        // 3725 is spoken as bare hour, minute and second numbers; 65 drops the hour and 5 drops
        // the minute too.
        assertEquals("1 2 5", shadowOf(activity.tts).getLastSpokenText());
        activity.sayIt(65);
        assertEquals("1 5", shadowOf(activity.tts).getLastSpokenText());
        activity.sayIt(5);
        assertEquals("5", shadowOf(activity.tts).getLastSpokenText());
    }

    @Test
    public void everySixthUtteranceFlushesTheQueue() {
        launch();
        for (int i = 1; i <= 5; i++) {
            activity.sayIt(i);
            assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(activity.tts).getQueueMode());
        }
        activity.sayIt(6);
        // The first five calls queue and the sixth flushes; the seventh queues again.
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(activity.tts).getQueueMode());
        activity.sayIt(7);
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(activity.tts).getQueueMode());
    }

    @Test
    public void missingVoiceDataIsHintedOnlyWhenTheLanguageIsUnavailable() {
        launch();
        activity.sayIt(1);
        // Until a language is added, the shadow engine treats the default locale as unavailable,
        // so sayIt writes the hint built from msg6, the display language and msg7.
        assertTrue(activity.hintTV.getText().toString().startsWith(activity.getString(R.string.msg6)
                + Locale.getDefault().getDisplayLanguage() + activity.getString(R.string.msg7)));

        // Clearing the hint first lets the empty check prove that sayIt wrote nothing once the
        // language is available.
        activity.hintIt("");
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        activity.sayIt(2);
        assertEquals("", activity.hintTV.getText().toString());
    }

    @Test
    public void delayLeadsInWithUnspokenNegativeSeconds() {
        Runs.prefs().edit().putInt("delay", 1).commit();
        launch();
        activity.digits.performClick();
        // A delay of 1 leads in from -2, and negative counts show without a colon.
        showDigits("-2");
        showDigits("-1");
        showDigits("00:00");
        Runs.waitFor(() -> !spoken().isEmpty());
        // The first spoken text is 0, so the lead-in seconds are shown but never spoken.
        assertEquals("0", spoken().get(0));
    }

    @Test
    public void stopSliderEndsACountingUpRun() {
        Runs.prefs().edit().putInt("stop", 1).commit();
        launch();
        // With stop 1 the run ends on its own at 02:00; starting at 119 reaches 120 in one tick.
        activity.curtime = 119;
        activity.startStopMe();
        Runs.waitForEnd(activity);
        assertFalse(activity.started);
        assertEquals("02:00", digits());
    }

    @Test
    public void backMinutesCountDownOnceAndEndAtZero() {
        Runs.prefs().edit().putInt("back", 1).commit();
        launch();
        activity.startStopMe();
        // back 1 starts the count at 60 and counts down.
        showDigits("01:00");
        showDigits("00:59");
        // Jumping to 1 brings the next tick to 0, where the run ends; only 60, 59 and 0 are
        // spoken.
        activity.curtime = 1;
        Runs.waitForEnd(activity);
        assertEquals("00:00", digits());
        assertEquals(List.of("60", "59", "0"), spoken());
    }

    @Test
    public void backDuringARunAsksAndOkEndsTheRun() {
        launch();
        activity.startStopMe();
        // During a run, back asks first with a dialog titled msg9 and does not finish the activity
        // yet.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.msg9), shadowOf(dialog).getTitle().toString());
        assertFalse(activity.isFinishing());
        // The positive button both finishes the activity and ends the run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Runs.waitFor(activity::isFinishing);
        assertFalse(activity.started);
    }

    @Test
    public void backWithNoRunClosesAsUsual() {
        launch();
        activity.onBackPressed();
        assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());
        assertTrue(activity.isFinishing());
    }

    private void rotate() {
        Bundle state = new Bundle();
        // Pausing saves the state, and stopping ends the run, so the wait confirms wl is released
        // before destroy.
        controller.pause().saveInstanceState(state).stop();
        Runs.waitForEnd(activity);
        controller.destroy();

        // The new activity is built from the saved bundle, so it starts with the old run's count
        // and started state.
        controller = Robolectric.buildActivity(MyActivity.class).setup(state);
        activity = controller.get();
    }

    @Test
    public void runGoesOnAfterRotation() {
        launch();
        activity.curtime = 100;
        activity.startStopMe();
        showDigits("01:40");
        rotate();
        assertTrue(activity.started);
        // The count goes on from 01:40 to 01:41, so the restored run neither restarts nor loses a
        // second.
        showDigits("01:41");
    }

    @Test
    public void countDownRotatedNearZeroEndsThereWithoutAnotherJump() {
        Runs.prefs().edit().putInt("back", 1).commit();
        launch();
        activity.startStopMe();
        showDigits("00:59");
        // With 2 left when the state is saved, the restored countdown must still end at 00:00
        // rather than start the 60-second count over.
        activity.curtime = 2;
        rotate();
        Runs.waitForEnd(activity);
        assertEquals("00:00", digits());
    }

    @Test
    public void stopAndStartWithinATickCountOncePerSecondAndKeepFullScreen() {
        Runs.prefs().edit().putBoolean("fullscreen", true).commit();
        launch();
        activity.digits.performClick();
        activity.digits.performClick();
        // The time is taken before the third click, so two ticks after the restart must take at
        // least two real seconds; a stop and start within one tick must not add an extra tick.
        long restart = System.currentTimeMillis();
        activity.digits.performClick();
        Runs.waitFor(() -> spoken().contains("2"));
        assertTrue(System.currentTimeMillis() - restart >= 2000);
        // The action bar stays hidden, so the quick stop did not bring it back while a run goes
        // on.
        assertFalse(activity.getActionBar().isShowing());
    }

    @Test
    public void fullScreenHidesTheActionBarWhileARunGoes() {
        Runs.prefs().edit().putBoolean("fullscreen", true).commit();
        launch();
        activity.startStopMe();
        assertFalse(activity.getActionBar().isShowing());
        activity.startStopMe();
        Runs.waitForEnd(activity);
        assertTrue(activity.getActionBar().isShowing());
    }

    @Test
    public void adIsRequestedOnceAfterTheCountPassesSixty() {
        launch();
        activity.curtime = 60;
        activity.startStopMe();
        showDigits("01:00");
        // The stub AdView logs under the tag Ads on each loadAd, so the log count stands for the
        // number of ad requests: none at 60, then one once the count passes 60.
        assertTrue(ShadowLog.getLogsForTag("Ads").isEmpty());
        showDigits("01:02");
        activity.startStopMe();
        Runs.waitForEnd(activity);
        // The count is still one after the run stops, so the request is made once per run.
        assertEquals(1, ShadowLog.getLogsForTag("Ads").size());
    }

    @Test
    public void leavingEndsTheRunAndClosingShutsTheEngineDown() {
        launch();
        activity.startStopMe();
        // Leaving the activity ends the run and releases wl.
        controller.pause().stop();
        Runs.waitForEnd(activity);
        assertFalse(activity.started);
        controller.destroy();
        // Destroying the activity stops and shuts down the engine.
        assertTrue(shadowOf(activity.tts).isStopped());
        assertTrue(shadowOf(activity.tts).isShutdown());
    }

    @Test
    public void turningTheScreenOffKeepsTheRunGoing() {
        launch();
        activity.startStopMe();
        // With pm reporting the screen as not interactive, pause and stop leave the run going, and
        // the digits still reach 00:02.
        shadowOf(activity.pm).setIsInteractive(false);
        controller.pause().stop();
        showDigits("00:02");
        assertTrue(activity.started);
    }
}
