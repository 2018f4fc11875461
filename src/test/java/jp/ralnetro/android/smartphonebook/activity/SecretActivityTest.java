/*
 * Walks the secret-contact switch on SecretActivity from start to finish: contacts carrying the
 * app's own data row leave the provider when it is turned on, and come back only after the right
 * password when it is turned off. The helpers drive the dialogs the screen shows: press idles,
 * taps a button on the latest AlertDialog and idles again, submitPassword opens the password
 * prompt and fills its first EditText, and awaitFinish polls until the screen closes. @Config runs
 * the screens under a plain Application, and the test sets up the provider, permissions,
 * ContactsManager and the stored password, question and answer itself.
 */
package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.data.ContactsManager;
import app.settings.SettingsStore;
import jp.ralnetro.android.smartphonebook.R;
import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecretActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The name goes into data2, the given name column; a secret contact also gets a row of the
     * app's own MIME type with data1 set to 1.
     */
    private void addContact(String name, boolean secret) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue("account_name", "user@example.com").withValue("account_type", "com.google").build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/name").withValue("data2", name).build());
        if (secret) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0)
                    .withValue("mimetype", "vnd.android.cursor.item/vnd.smartphonebook.org").withValue("data1", 1).build());
        }
        app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /**
     * Counts aggregate contacts whose display_name equals the name exactly, bound as a selection
     * argument; 0 means the contact is not in the provider.
     */
    private int contactsNamed(String name) {
        Cursor cursor = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                "display_name = ?", new String[]{name}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first idle lets the dialog posted by the last click appear; the second runs what the
     * button triggers.
     */
    private static void press(int which) {
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null if there is none,
     * since the prompt's field is not looked up by id.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void awaitFinish(Activity activity) throws InterruptedException {
        // Waits up to 250 rounds of 20 ms plus a main-looper idle, about 5 s, then asserts the
        // screen did finish.
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(activity.isFinishing());
    }

    private static void submitPassword(SecretActivity activity, String password) {
        activity.findViewById(R.id.submitbtn).performClick();
        idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        // If the prompt held no EditText, findEditText returns null and this call throws.
        findEditText(prompt.getWindow().getDecorView()).setText(password);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Each call builds a fresh screen: ticking privatecheck and pressing submit brings up a dialog
     * that is accepted, and no password is entered on the way on.
     */
    private static void switchOn() throws InterruptedException {
        SecretActivity on = Robolectric.buildActivity(SecretActivity.class).setup().get();
        on.findViewById(R.id.privatecheck).performClick();
        on.findViewById(R.id.submitbtn).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        awaitFinish(on);
    }

    // On: the flagged contact leaves the device's contacts. Off: a wrong password is refused, the right one brings it back.
    // On again: the restored contact keeps its flag and is hidden again.
    @Test
    public void flaggedContactIsHiddenRestoredBehindThePasswordAndHiddenAgain() throws Exception {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContactsManager.initialize(app);
        SettingsStore settings = SettingsStore.create(app);
        settings.setSecretPassword("1234");
        settings.setSecretQuestion("pet");
        settings.setSecretAnswer("tama");
        addContact("Hidden", true);
        addContact("Plain", false);

        switchOn();
        // After switching on, the flag is set and only the flagged contact has left the provider.
        assertTrue(settings.isSecretInfo());
        assertEquals(0, contactsNamed("Hidden"));
        assertEquals(1, contactsNamed("Plain"));

        SecretActivity off = Robolectric.buildActivity(SecretActivity.class).setup().get();
        off.findViewById(R.id.privatecheck).performClick();
        submitPassword(off, "9999");
        // A wrong password keeps the screen open and the flag set; the press below dismisses the
        // dialog shown after the refusal.
        assertFalse(off.isFinishing());
        assertTrue(settings.isSecretInfo());
        press(DialogInterface.BUTTON_POSITIVE);

        submitPassword(off, "1234");
        // The right password leads to one more dialog, which is accepted before the screen
        // finishes with RESULT_OK and the contact returns.
        press(DialogInterface.BUTTON_POSITIVE);
        awaitFinish(off);
        assertFalse(settings.isSecretInfo());
        assertEquals(Activity.RESULT_OK, shadowOf(off).getResultCode());
        assertEquals(1, contactsNamed("Hidden"));

        switchOn();
        assertEquals(0, contactsNamed("Hidden"));
    }
}
