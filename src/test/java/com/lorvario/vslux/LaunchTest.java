/*
 * Checks that the package's launch intent points at MyActivity and that starting the activity from
 * that intent leaves the action bar showing with the msg1 hint. The tests then fire the
 * text-to-speech init callback by hand through the shadow: SUCCESS must lead to the msg3 hint and
 * ERROR to msg4.
 */
package com.lorvario.vslux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app the way a launcher does. The README's start command runs this class. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartsMyActivityAndTheEngineReadiesTheHint() {
        MyActivity activity = launch();
        assertTrue(activity.getActionBar().isShowing());
        assertEquals(activity.getString(R.string.msg1), activity.hintTV.getText().toString());

        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The msg3 hint is polled for rather than asserted at once, so it can arrive through a
        // later main-looper post; waitFor idles the looper between checks.
        Runs.waitFor(() -> activity.getString(R.string.msg3).equals(activity.hintTV.getText().toString()));
    }

    @Test
    public void engineErrorShowsTheFailureHint() {
        MyActivity activity = launch();
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals(activity.getString(R.string.msg4), activity.hintTV.getText().toString());
    }

    static MyActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // The intent is resolved from the package manager instead of naming MyActivity, so a wrong
        // launcher entry in the manifest fails the assertion below.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MyActivity.class.getName(), intent.getComponent().getClassName());
        try {
            // A component name that is not a loadable class becomes an AssertionError rather than
            // a checked exception.
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() drives the activity through create, start and resume; the cast holds because
            // the class name was asserted above.
            return (MyActivity) Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
