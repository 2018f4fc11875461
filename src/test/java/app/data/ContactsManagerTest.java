/*
 * Drives ContactsManager over a device prepared by DeviceStart with the user's grants. The first
 * test saves a contact through EditActivity, filled from a ContactResult passed as QR_CONTACT and
 * with a group picked in its dialog. It then loads the contact's data rows with loadContactData
 * and searches a flattened text of them. The second inserts two calls, reads the incoming one
 * through loadCallLogs with IN_COMING, deletes it by id, and checks that the outgoing call is
 * left.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.content.CursorLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

import account.AccountType;
import app.contact.ContactResult;
import app.contacts2.ContactFieldsDialog;
import app.query.CallTypeFilter;
import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.activity.EditActivity;
import stubs.DeviceStart;

/** ContactsManager as the program calls it, over the device's contacts and call log. */
@RunWith(RobolectricTestRunner.class)
public class ContactsManagerTest {

    /**
     * Flattens each row into one line: the mimetype, then data1 to data9, each after a '|', so a
     * null column prints as "null". The cursor is read to its end and closed here, so callers must
     * not use it afterwards.
     */
    private static String rows(Cursor c) {
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            out.append(c.getString(c.getColumnIndexOrThrow("mimetype")));
            for (int i = 1; i <= 9; i++) {
                out.append('|').append(c.getString(c.getColumnIndexOrThrow("data" + i)));
            }
            out.append('\n');
        }
        c.close();
        return out.toString();
    }

    // A device contact saved from EditActivity (filled as from a read QR code, a group picked) reads back whole.
    @Test
    public void savedContactReadsBackWhole() throws Exception {
        Application app = DeviceStart.prepareDevice(DeviceStart.USER_GRANTS);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The group is created through applyBatch and its id is taken from the first result's URI.
        // The membership fragment checked at the end must contain this id.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Groups.CONTENT_URI).withValue("title", "Friends")
                .withValue("account_name", "user@example.com").withValue("account_type", "com.google").build());
        long groupId = Long.parseLong(app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri.getLastPathSegment());
        ContactResult read = new ContactResult();
        read.setLastName("Yamada");
        read.setFirstName("Taro");
        read.addPhone("0901234567");
        read.addPhone("0312345678");
        read.addEmail("taro@example.com");
        read.addEmail("yamada@example.jp");
        // The expected address fragment later requires the street text, the region and the
        // postcode as the last three columns of that row, data7 to data9.
        read.setAddress("", "1000001", "東京都", "千代田区千代田1-1", "");
        // The birthday is given as yyyyMMdd, and the saved event row is expected to read
        // 1980-01-02 followed by 3 in the next column.
        read.setBirthday("19800102");
        EditActivity edit = Robolectric.buildActivity(EditActivity.class,
                new Intent(app, EditActivity.class).putExtra("DB_TYPE", AccountType.Device.getValue())
                        .putExtra("QR_CONTACT", read)).setup().get();
        DeviceStart.settle();
        // Adds a group field to the form; its open button then shows the group list dialog.
        edit.onFieldSelected(ContactFieldsDialog.FieldType.Group, null);
        edit.findViewById(R.id.open_button).performClick();
        AlertDialog groups = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = groups.getListView();
        // Clicking the adapter's own view at position 0 picks the first group, and the positive
        // button confirms it. Idling the main looper lets the choice reach the form before save is
        // pressed.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        groups.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.button_save).performClick();
        // Saving completes asynchronously, so settle runs up to 50 times until the result code
        // becomes RESULT_OK. If it never does, the loop still ends and the contact-count assertion
        // fails.
        for (int i = 0; i < 50 && shadowOf(edit).getResultCode() != Activity.RESULT_OK; i++) {
            DeviceStart.settle();
        }

        Cursor contacts = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        assertEquals(1, contacts.getCount());
        contacts.moveToFirst();
        int contactId = contacts.getInt(contacts.getColumnIndexOrThrow("_id"));
        contacts.close();
        // loadContactData returns a loader; casting it to CursorLoader and calling
        // loadInBackground gets the cursor on this thread.
        String data = rows(((CursorLoader) ContactsManager.getInstance().loadContactData(contactId)).loadInBackground());
        // Each fragment is matched as a substring, so column order within a row matters but row
        // order does not. The name fragment leaves out the mimetype, and the address fragment is
        // anchored to the end of its line.
        for (String expected : new String[]{"|Taro|Yamada|", "phone_v2|0901234567|", "phone_v2|0312345678|",
                "email_v2|taro@example.com|", "email_v2|yamada@example.jp|", "|千代田区千代田1-1|東京都|1000001\n",
                "contact_event|1980-01-02|3|", "group_membership|" + groupId + "|"}) {
            assertTrue(expected + " in\n" + data, data.contains(expected));
        }
    }

    // The history tab's incoming filter reads an incoming call; deleting it leaves the other call.
    @Test
    public void callLogEntryReadAndDeleted() {
        Application app = DeviceStart.prepareDevice(DeviceStart.USER_GRANTS);
        ContentValues in = new ContentValues();
        in.put("number", "0901234567");
        in.put("type", CallLog.Calls.INCOMING_TYPE);
        // Both calls get date 1000, because the same values object is reused and only number and
        // type are replaced for the second insert.
        in.put("date", 1000L);
        Uri incoming = app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, in);
        in.put("number", "0312345678");
        in.put("type", CallLog.Calls.OUTGOING_TYPE);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, in);

        Cursor read = ((CursorLoader) ContactsManager.getInstance().loadCallLogs(CallTypeFilter.IN_COMING)).loadInBackground();
        assertEquals(1, read.getCount());
        read.moveToFirst();
        assertEquals("0901234567", read.getString(read.getColumnIndexOrThrow("number")));
        int id = read.getInt(read.getColumnIndexOrThrow("_id"));
        read.close();
        // The id read through the filtered loader must be the incoming insert's row id, because
        // that id is deleted next.
        assertEquals(Long.parseLong(incoming.getLastPathSegment()), id);

        // deleteContactsById is given the call log row id, after which getCallLogCursor should
        // hold only the outgoing call.
        ContactsManager.getInstance().deleteContactsById(new ArrayList<>(Collections.singletonList(id)));
        Cursor left = ContactsManager.getInstance().getCallLogCursor();
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals("0312345678", left.getString(left.getColumnIndexOrThrow("number")));
        left.close();
    }
}
