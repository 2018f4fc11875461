package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** A raw contact written in one batch, read back through Data and Contacts as the app reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactsProviderStubTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void batchInsertIsReadBackThroughDataAndContacts() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue("account_name", "user@example.com").withValue("account_type", "com.google").build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/name")
                .withValue("data3", "山田").withValue("data2", "太郎").withValue("data9", "やまだ").withValue("data7", "たろう").build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/phone_v2").withValue("data1", "090-1234-5678").withValue("data2", 2).build());
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);

        Cursor data = resolver.query(ContactsContract.Data.CONTENT_URI, null,
                "mimetype = 'vnd.android.cursor.item/phone_v2' AND account_type = 'com.google'", null, "sort_key ASC");
        assertTrue(data.moveToFirst());
        assertEquals("090-1234-5678", data.getString(data.getColumnIndexOrThrow("data1")));
        assertEquals("山田 太郎", data.getString(data.getColumnIndexOrThrow("display_name")));
        long contactId = data.getLong(data.getColumnIndexOrThrow("contact_id"));
        data.close();

        Cursor contacts = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, "_id = " + contactId, null, null);
        assertTrue(contacts.moveToFirst());
        assertEquals("山田 太郎", contacts.getString(contacts.getColumnIndexOrThrow("display_name")));
        assertEquals("やまだ たろう", contacts.getString(contacts.getColumnIndexOrThrow("sort_key")));
        assertEquals(1, contacts.getInt(contacts.getColumnIndexOrThrow("has_phone_number")));
        contacts.close();

        // Deleted by the app, the raw contact stays as a dirty, deleted row and leaves Contacts.
        resolver.delete(ContactsContract.RawContacts.CONTENT_URI, "contact_id = " + contactId, null);
        Cursor raw = resolver.query(ContactsContract.RawContacts.CONTENT_URI, null, "deleted = 1 AND dirty = 1", null, null);
        assertEquals(1, raw.getCount());
        raw.close();
        Cursor gone = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        assertEquals(0, gone.getCount());
        gone.close();
    }
}
