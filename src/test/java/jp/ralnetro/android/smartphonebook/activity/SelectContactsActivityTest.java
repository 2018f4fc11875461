/*
 * Exercises SelectContactsActivity in the function types chosen by EXTRA_KEY_FUNC_TYPE: 1 deletes,
 * 2 stars, 3 sends one vCard file and 4 joins, and each test checks the outcome through the
 * contacts provider. Every test starts from the three contacts that setUp inserts into
 * ContactsProviderStub. checkTwo opens the screen, waits for all three rows, clicks the first two
 * and presses done, and checkTwoAndConfirm also accepts the confirmation dialog and waits for the
 * screen to finish.
 */
package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.ArrayList;

import app.data.ContactsManager;
import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.activity.parts.SelectContactsList;
import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class SelectContactsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContactsManager.initialize(app);
        // Each name gets its own batch, so back reference 0 always points to that batch's raw
        // contact.
        for (String name : new String[]{"Aoki", "Baba", "Chiba"}) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue("account_name", "user@example.com").withValue("account_type", "com.google").build());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0)
                    .withValue("mimetype", "vnd.android.cursor.item/name").withValue("data1", name).build());
            app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the bulk screen, checks the first two contacts and presses the action button. */
    private SelectContactsActivity checkTwo(int funcType) throws Exception {
        SelectContactsActivity activity = Robolectric.buildActivity(SelectContactsActivity.class,
                new Intent(app, SelectContactsActivity.class).putExtra("EXTRA_KEY_FUNC_TYPE", funcType)).setup().get();
        SelectContactsList list = activity.findViewById(R.id.listSelectContacts);
        // Waits up to about 5 s for all three rows, so both clicks below land on loaded rows.
        for (int i = 0; i < 250 && (list.getAdapter() == null || list.getAdapter().getCount() < 3); i++) {
            Thread.sleep(20);
            idle();
        }
        // Clicks positions 0 and 1 with the adapter's views and ids, the same way for every
        // function type.
        for (int position = 0; position < 2; position++) {
            list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        }
        idle();
        activity.findViewById(R.id.buttonDone).performClick();
        idle();
        return activity;
    }

    /** Checks two contacts, confirms, and waits for the screen to close. */
    private void checkTwoAndConfirm(int funcType) throws Exception {
        SelectContactsActivity activity = checkTwo(funcType);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(activity.isFinishing());
    }

    /**
     * A null selection counts every contact.
     */
    private int count(String selection) {
        Cursor cursor = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // Type 1: two checked contacts are deleted, the third stays.
    @Test
    public void twoContactsAreDeleted() throws Exception {
        checkTwoAndConfirm(1);
        // Three contacts less the two checked ones leaves one.
        assertEquals(1, count(null));
    }

    // The button labelled 全選択 ticks every contact, the one labelled 全解除 clears them all.
    @Test
    public void selectButtonsDoWhatTheyAreLabelled() throws Exception {
        SelectContactsActivity activity = Robolectric.buildActivity(SelectContactsActivity.class,
                new Intent(app, SelectContactsActivity.class).putExtra("EXTRA_KEY_FUNC_TYPE", 1)).setup().get();
        SelectContactsList list = (SelectContactsList) ListSettling.settle(activity.getWindow().getDecorView(), R.id.listSelectContacts, 3);
        ListSettling.tapLabel(activity, R.string.lbl_select_all);
        assertFalse(list.hasUncheckedItems());
        ListSettling.tapLabel(activity, R.string.lbl_deselect_all);
        assertFalse(list.hasCheckedItems());
    }

    // Type 2: two checked contacts become favourites.
    @Test
    public void twoContactsAreStarred() throws Exception {
        checkTwoAndConfirm(2);
        // Only the two checked contacts are starred; the third stays unstarred.
        assertEquals(2, count("starred = 1"));
    }

    // Type 3: the two checked contacts are sent as one vCard file through the chooser.
    @Test
    public void twoContactsAreSentAsOneVCard() throws Exception {
        SelectContactsActivity activity = checkTwo(3);
        Intent chooser = null;
        // The assignment inside the condition keeps the last value read, so the loop stops once an
        // activity has been started; no confirmation is accepted for this type.
        for (int i = 0; i < 250 && (chooser = shadowOf(activity).getNextStartedActivity()) == null; i++) {
            Thread.sleep(20);
            idle();
        }
        // The chooser wraps the actual send intent in EXTRA_INTENT, and that intent's EXTRA_STREAM
        // is the file's uri.
        Uri file = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        try (InputStream in = app.getContentResolver().openInputStream(file)) {
            String text = new String(in.readAllBytes(), "Shift_JIS");
            // Split with limit -1 keeps trailing empty pieces, so pieces minus one counts the
            // markers: text with two BEGIN:VCARD splits into three pieces, giving 2.
            assertEquals(2, text.split("BEGIN:VCARD", -1).length - 1);
        }
    }

    // Type 4 (join): the picked contact is joined to the one the screen was opened for.
    @Test
    public void pickedContactIsJoined() throws Exception {
        // Sorting by _id makes the first row the contact with the lowest id, which the screen is
        // opened for.
        Cursor all = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{"_id"}, null, null, "_id");
        all.moveToFirst();
        int first = all.getInt(0);
        all.close();
        SelectContactsActivity activity = Robolectric.buildActivity(SelectContactsActivity.class,
                new Intent(app, SelectContactsActivity.class).putExtra("EXTRA_KEY_FUNC_TYPE", 4)
                        .putExtra("EXTRA_KEY_CONTACT_ID", first)
                        .putExtra("EXTRA_KEY_ACCOUNT_NAME", "user@example.com")
                        .putExtra("EXTRA_KEY_ACCOUNT_TYPE", "com.google")).setup().get();
        ListView list = activity.findViewById(R.id.listContacts);
        for (int i = 0; i < 250 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(20);
            idle();
        }
        // If the list's first row is that same contact, the second row is picked instead, so a
        // contact is never joined to itself.
        int position = list.getAdapter().getItemId(0) == first ? 1 : 0;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Joining two of the three contacts leaves two contacts in the provider.
        assertEquals(2, count(null));
    }
}
