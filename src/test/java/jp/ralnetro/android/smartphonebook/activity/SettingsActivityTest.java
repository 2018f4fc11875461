/*
 * Checks that choices made on SettingsActivity's sub-pages reach SettingsStore and SPBApplication
 * once the color_success row is tapped. choose plays the start-for-result round trip by hand,
 * because Robolectric records started activities without running them.
 */
package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.settings.SettingsStore;
import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.common.SPBApplication;
import options.DisplayColor;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Opens the page that the settings row starts, taps one of its rows and hands its result back. */
    private static void choose(SettingsActivity settings, int rowId, Class<? extends Activity> page, int choiceId) {
        settings.findViewById(rowId).performClick();
        // The recorded intent is built into a real activity, so the page receives the same extras
        // the settings screen sent.
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(page.getName(), started.intent.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(page, started.intent).setup().get();
        opened.findViewById(choiceId).performClick();
        // Tapping a choice must finish the page. Its result code and data are then fed back
        // through receiveResult, the way the system would deliver them.
        assertTrue(opened.isFinishing());
        shadowOf(settings).receiveResult(started.intent, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        // Idling runs the work posted by the result handling before the next row is tapped.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Business colours and the three-line contact rows are chosen on their pages, saved, and read back by the lists.
    @Test
    public void chosenColourAndContactLinesAreSavedForTheLists() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup().get();
        choose(settings, R.id.color, SettingsColorActivity.class, R.id.bw_layout);
        choose(settings, R.id.contactDisplay, SettingsContactDisplayActivity.class, R.id.line2_layout);
        // The values are only checked after this tap, so they show what saving stores, not just
        // what was picked.
        settings.findViewById(R.id.color_success).performClick();

        assertEquals(DisplayColor.BUSINESS, SettingsStore.create(RuntimeEnvironment.getApplication()).getDisplayColor());
        assertEquals(DisplayColor.BUSINESS, SPBApplication.getInstance().getColorTheme());
        assertTrue(SPBApplication.getInstance().isNotLine2());
    }

    // Photos turned off and saved are left out of the lists at once.
    @Test
    public void photosTurnedOffAreHiddenInTheLists() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup().get();
        // After one tap on the display row and a save, isContactFlag is expected to read false.
        settings.findViewById(R.id.display).performClick();
        settings.findViewById(R.id.color_success).performClick();
        assertFalse(SPBApplication.getInstance().isContactFlag());
    }
}
