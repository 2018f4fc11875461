/*
 * Checks the picker screens that other apps start for a result: each caller screen opens
 * SelectDataActivity for a result, the test drives that picker until a row is tapped, hands its
 * result back to the caller, and checks what the caller returns. pickFirstRow carries this shared
 * path. The two tests differ in how they fill the contacts beforehand, with direct batch inserts
 * into ContactsProviderStub or through DeviceContacts, and in how they check the returned data
 * uri.
 */
package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.data.ContactsManager;
import app.settings.SettingsStore;
import jp.ralnetro.android.smartphonebook.R;
import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class PhoneSelectCooperationActivityTest {

    /**
     * The Robolectric application of the running test, taken when the test instance is built.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Another app starts the given screen, and the first row of the SelectDataActivity it opens is
     * picked, from the favourites when asked, out of the given number of rows.
     */
    private static Activity pickFirstRow(Class<? extends Activity> screen, boolean favorites, int rows) throws Exception {
        Activity caller = Robolectric.buildActivity(screen).setup().get();
        // The caller must start an activity for result while it is being set up; if it does not,
        // this returns null and the next line throws.
        Intent pick = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(SelectDataActivity.class.getName(), pick.getComponent().getClassName());

        // The picker is built with the caller's own intent, so it receives exactly the extras the
        // caller sent.
        SelectDataActivity select = Robolectric.buildActivity(SelectDataActivity.class, pick).setup().get();
        ListView list = select.findViewById(R.id.view_list);
        // Rows load asynchronously, so this waits up to 250 rounds of 20 ms sleep plus a
        // main-looper idle, about 5 s, for an adapter with at least one row.
        for (int i = 0; i < 250 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Tapping the index bar's child tagged FAVORITE narrows the list, so the row count checked
        // next is taken after that filter.
        if (favorites) {
            select.findViewById(R.id.view_indexbar).findViewWithTag("FAVORITE").performClick();
        }
        assertEquals(rows, list.getAdapter().getCount());
        // The click passes the adapter's own view and item id for position 0, as a real tap on the
        // first row would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        assertTrue(select.isFinishing());
        // Robolectric does not carry results between activities on its own: receiveResult gives
        // the caller the picker's result code and intent, matched by the same pick intent, and the
        // idle runs whatever the caller does in response.
        shadowOf(caller).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return caller;
    }

    // Another app asks for a number among the favourites: the picked phone row of the one starred
    // contact comes back to it as the result's data uri.
    @Test
    public void pickedNumberComesBackInTheResult() throws Exception {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContactsManager.initialize(app);
        SettingsStore.create(app).setFirstRun(false);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue("account_name", "user@example.com").withValue("account_type", "com.google").withValue("starred", 1).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/name").withValue("data1", "Yamada Taro").build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/phone_v2").withValue("data1", "0901234567")
                .withValue("data2", 2).build());
        ContentProviderResult[] results = app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        // results[2] is the phone row insert, so its id is what the caller must hand back.
        long phoneId = ContentUris.parseId(results[2].uri);
        // A second contact with a phone but without the star, which the favourites filter must
        // drop so that exactly one row remains.
        DeviceContacts.addData(DeviceContacts.addContact("Aoki", null, null), "vnd.android.cursor.item/phone_v2", "data1", "0312345678");

        Activity caller = pickFirstRow(PhoneSelectCooperationActivity.class, true, 1);
        assertTrue(caller.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(caller).getResultCode());
        // Only the last path segment is compared, so the uri's form may vary as long as it ends in
        // the phone row's id.
        assertEquals(String.valueOf(phoneId), shadowOf(caller).getResultIntent().getData().getLastPathSegment());
    }

    // Another app asks for an e-mail address (MailSelectCooperationActivity): the picked mail row
    // of a device contact that also has a phone comes back to it as the result's data uri.
    @Test
    public void pickedMailComesBackInTheResult() throws Exception {
        DeviceContacts.start();
        SettingsStore.create(app).setFirstRun(false);
        long raw = DeviceContacts.addContact("Taro", "taro@example.com", null);
        DeviceContacts.addData(raw, "vnd.android.cursor.item/phone_v2", "data1", "0901234567");

        Activity caller = pickFirstRow(MailSelectCooperationActivity.class, false, 1);

        assertTrue(caller.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(caller).getResultCode());
        // The returned id is looked up in the Data table; its data1 must be the mail address and
        // not the phone number stored on the same contact.
        Cursor mail = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"data1"},
                "_id = " + shadowOf(caller).getResultIntent().getData().getLastPathSegment(), null, null);
        assertTrue(mail.moveToFirst());
        assertEquals("taro@example.com", mail.getString(0));
        mail.close();
    }
}
