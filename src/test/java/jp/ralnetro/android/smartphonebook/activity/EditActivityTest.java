package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.data.ContactsManager;
import jp.ralnetro.android.smartphonebook.R;
import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContentValues account = new ContentValues();
        account.put("account_name", "user@example.com");
        account.put("account_type", "com.google");
        // The device's accounts are those its contacts belong to.
        app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, account);
        ContactsManager.initialize(app);
    }

    private int rowsOf(String mimetype, String value) {
        Cursor cursor = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                "mimetype = ? AND data1 = ?", new String[]{mimetype, value}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // A new contact with a family name, a given name and a phone is written to the device's contacts.
    @Test
    public void newContactIsSavedWithItsNameAndPhone() throws Exception {
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent(app, EditActivity.class)).setup().get();
        ((EditText) edit.findViewById(R.id.name_prefix)).setText("Yamada");
        ((EditText) edit.findViewById(R.id.name_middle)).setText("Taro");
        ViewGroup phones = edit.findViewById(R.id.phone_fields);
        ((EditText) phones.findViewById(R.id.templ_label_edit_value)).setText("0901234567");
        edit.findViewById(R.id.button_save).performClick();
        for (int i = 0; i < 250 && rowsOf("vnd.android.cursor.item/phone_v2", "0901234567") == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, rowsOf("vnd.android.cursor.item/phone_v2", "0901234567"));
        Cursor name = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                "mimetype = ?", new String[]{"vnd.android.cursor.item/name"}, null);
        assertTrue(name.moveToFirst());
        assertEquals("Yamada", name.getString(name.getColumnIndex("data3")));
        assertEquals("Taro", name.getString(name.getColumnIndex("data2")));
        name.close();
    }

    // An existing contact's phone is changed on the edit screen and reads back as edited.
    @Test
    public void existingContactIsEdited() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue("account_name", "user@example.com").withValue("account_type", "com.google").build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/name").withValue("data1", "Yamada Taro")
                .withValue("data3", "Yamada").withValue("data2", "Taro").build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/phone_v2").withValue("data1", "0901111111")
                .withValue("data2", 2).build());
        ContentProviderResult[] results = app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        Cursor raw = app.getContentResolver().query(results[0].uri, new String[]{"contact_id"}, null, null, null);
        raw.moveToFirst();
        int contactId = raw.getInt(0);
        raw.close();

        EditActivity edit = Robolectric.buildActivity(EditActivity.class,
                new Intent(app, EditActivity.class).putExtra("CONTACT_ID", contactId)).setup().get();
        ViewGroup phones = edit.findViewById(R.id.phone_fields);
        for (int i = 0; i < 250 && phones.findViewById(R.id.templ_label_edit_value) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        EditText phone = phones.findViewById(R.id.templ_label_edit_value);
        assertEquals("0901111111", phone.getText().toString());
        phone.setText("0902222222");
        edit.findViewById(R.id.button_save).performClick();
        for (int i = 0; i < 250 && rowsOf("vnd.android.cursor.item/phone_v2", "0902222222") == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, rowsOf("vnd.android.cursor.item/phone_v2", "0902222222"));
        assertEquals(0, rowsOf("vnd.android.cursor.item/phone_v2", "0901111111"));
    }

    // Saving a new contact with nothing entered shows the "nothing entered" notice instead of saving.
    @Test
    public void emptyNewContactIsNotSaved() throws Exception {
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent(app, EditActivity.class)).setup().get();
        edit.findViewById(R.id.button_save).performClick();
        Dialog shown = null;
        for (int i = 0; i < 250 && shown == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // this screen's dialog: a late save thread of the previous test may show one of its own
            for (Fragment f : edit.getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                    shown = ((DialogFragment) f).getDialog();
                }
            }
        }

        TextView message = shown.findViewById(android.R.id.message);
        assertEquals(app.getString(2131755370), message.getText().toString());
        assertTrue(!edit.isFinishing());
    }
}
