/*
 * Starts RegisterAddressCooperationActivity with an insert-or-edit contact intent carrying a
 * hyphenated phone number, as another app would. The screen must start nothing while SettingsStore
 * still has the first-run flag set; once the flag is cleared, it must open EditActivity with the
 * digits only and finish itself.
 */
package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class RegisterAddressCooperationActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a new activity on each call, so the second call sees the settings changed in between.
     */
    private RegisterAddressCooperationActivity open() {
        Intent insert = new Intent(Intent.ACTION_INSERT_OR_EDIT)
                .setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE)
                .putExtra(ContactsContract.Intents.Insert.PHONE, "090-1234-5678");
        return Robolectric.buildActivity(RegisterAddressCooperationActivity.class, insert).setup().get();
    }

    // Before the first run is over the number is refused; after it, it opens a new contact without hyphens.
    @Test
    public void numberFromAnotherAppOpensANewContact() {
        // While the first-run flag is still set, the screen starts no activity at all.
        assertNull(shadowOf(open()).getNextStartedActivity());

        SettingsStore.create(app).setFirstRun(false);
        RegisterAddressCooperationActivity activity = open();

        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        // Worked: 090-1234-5678 from the intent arrives as 09012345678 in the PHONE_NUMBER extra.
        assertEquals("09012345678", edit.getStringExtra("PHONE_NUMBER"));
        assertTrue(activity.isFinishing());
    }
}
