/*
 * Opens the settings popup through the item1 menu item and checks its twelve rows: labels in
 * order, a check box row that stores its preference and updates the running activity, slider rows
 * whose labels show values derived from the stored steps, and rows that start system speech
 * screens. Rows are built straight from the popup list's adapter. Passing an old row back in as
 * convertView checks that refilling a recycled row writes nothing back to the preferences.
 */
package com.lorvario.vslux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings popup that the action bar's menu item opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPopupTest {
    private MyActivity activity;

    private void openPopup() {
        activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        // The popup is anchored to the item1 view, so it is opened by clicking that item.
        shadowOf(activity).clickMenuItem(R.id.item1);
    }

    @After
    public void endRun() {
        Runs.end(activity);
    }

    /**
     * A null convertView builds a fresh row; a non-null one is refilled, as a list does with a
     * recycled row.
     */
    private View row(int position, View convertView) {
        ListAdapter adapter = activity.popup.getListView().getAdapter();
        return adapter.getView(position, convertView, activity.popup.getListView());
    }

    private static String label(View sliderRow) {
        return ((TextView) sliderRow.findViewById(R.id.textView2)).getText().toString();
    }

    @Test
    public void menuItemOpensTheRowsInOrderAndClosesThemAgain() {
        openPopup();
        assertTrue(activity.popup.isShowing());
        assertNotNull(activity.popup.getAnchorView());
        assertSame(activity.findViewById(R.id.item1), activity.popup.getAnchorView());
        // Label order is row order: 0 is the mute check box, 2 to 5 are sliders, and 9 to 11 are
        // the speech rows.
        int[] labels = {R.string.msg10, R.string.msg11, R.string.msg12, R.string.msg20, R.string.msg21,
                R.string.msg23, R.string.msg13, R.string.msg14, R.string.msg22, R.string.msg15,
                R.string.msg16, R.string.msg17};
        ListAdapter adapter = activity.popup.getListView().getAdapter();
        assertEquals(labels.length, adapter.getCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(activity.getString(labels[i]), adapter.getItem(i));
        }
        // A second click on the same item closes the popup instead of opening it again.
        shadowOf(activity).clickMenuItem(R.id.item1);
        assertFalse(activity.popup.isShowing());
    }

    @Test
    public void tickingMuteStoresItAndSilencesTheRunningCount() {
        openPopup();
        CheckBox mute = row(0, null).findViewById(R.id.checkBox);
        assertEquals(activity.getString(R.string.msg10), mute.getText().toString());
        assertFalse(mute.isChecked());

        activity.startStopMe();
        // Muting waits for the first spoken count, then the count runs on to 00:02 with nothing
        // more spoken, so the tick reaches activity.mute in a run already going.
        Runs.waitFor(() -> shadowOf(activity.tts).getSpokenTextList().size() == 1);
        mute.performClick();
        assertTrue(Runs.prefs().getBoolean("mute", false));
        assertTrue(activity.mute);
        Runs.waitFor(() -> activity.digits.getText().toString().equals("00:02"));
        assertEquals(1, shadowOf(activity.tts).getSpokenTextList().size());
    }

    @Test
    public void sliderRowsShowDerivedValuesAndStoreAMove() {
        // With stop 3, delay 2 and back 45 stored, rows 3 and 4 show 6 and 4, twice their steps;
        // the back row shows 45 as is, on a bar with a max of 60; everysec is unset and row 2
        // shows 1.
        Runs.prefs().edit().putInt("stop", 3).putInt("delay", 2).putInt("back", 45).commit();
        openPopup();
        View every = row(2, null);
        assertEquals(activity.getString(R.string.msg12) + "1", label(every));
        assertEquals(activity.getString(R.string.msg20) + "6", label(row(3, null)));
        assertEquals(activity.getString(R.string.msg21) + "4", label(row(4, null)));
        View back = row(5, null);
        SeekBar backBar = back.findViewById(R.id.seekBar);
        assertEquals(activity.getString(R.string.msg23) + "45", label(back));
        assertEquals(60, backBar.getMax());
        assertEquals(45, backBar.getProgress());

        ((SeekBar) every.findViewById(R.id.seekBar)).setProgress(3);
        assertEquals(3, Runs.prefs().getInt("everysec", 0));
        assertEquals(activity.getString(R.string.msg12) + "15", label(every));
        assertEquals(3, activity.everysec);
    }

    @Test
    public void fillingARecycledRowWritesNothingBack() {
        Runs.prefs().edit().putBoolean("faster", true).putInt("stop", 4).commit();
        openPopup();
        View checkRow = row(0, null);
        // Refilling the mute row as row 1 checks the box from faster, yet mute is not stored, so
        // setting the box while filling the row does not fire the store.
        row(1, checkRow);
        assertTrue(((CheckBox) checkRow.findViewById(R.id.checkBox)).isChecked());
        assertFalse(Runs.prefs().getBoolean("mute", false));

        View sliderRow = row(2, null);
        // Likewise, the slider refilled as row 3 takes stop's progress 4 without storing everysec,
        // the old row's preference.
        row(3, sliderRow);
        assertEquals(4, ((SeekBar) sliderRow.findViewById(R.id.seekBar)).getProgress());
        assertFalse(Runs.prefs().contains("everysec"));
    }

    @Test
    public void engineRowsOpenSpeechSettingsAndVoiceDataInstall() {
        openPopup();
        // Rows 9 and 11 both open the system speech settings as a new task.
        for (int position : new int[]{9, 11}) {
            row(position, null).findViewById(R.id.textView).performClick();
            Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals("com.android.settings.TTS_SETTINGS", settings.getAction());
            assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }

        View install = row(10, null).findViewById(R.id.textView);
        install.performClick();
        Intent data = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, data.getAction());
        // Row 10 sends the install-voice-data action to that one engine package only.
        assertEquals("com.google.android.tts", data.getPackage());

        // With checkActivities on, an intent that no activity resolves throws
        // ActivityNotFoundException, so the second click takes the activity's failure path and
        // shows msg18.
        shadowOf(activity.getApplication()).checkActivities(true);
        install.performClick();
        assertEquals(activity.getString(R.string.msg18), activity.hintTV.getText().toString());
    }
}
