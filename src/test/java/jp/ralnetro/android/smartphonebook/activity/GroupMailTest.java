package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import app.data.ContactsManager;
import jp.ralnetro.android.smartphonebook.R;
import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class GroupMailTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private long insert(Uri uri, ContentValues values) {
        return Long.parseLong(app.getContentResolver().insert(uri, values).getLastPathSegment());
    }

    private void addData(long raw, String mimetype, String column, Object value) {
        ContentValues data = new ContentValues();
        data.put("raw_contact_id", raw);
        data.put("mimetype", mimetype);
        if (value instanceof Long) {
            data.put(column, (Long) value);
        } else {
            data.put(column, (String) value);
        }
        insert(ContactsContract.Data.CONTENT_URI, data);
    }

    private void addContact(String name, String mail, Long groupId) {
        ContentValues values = new ContentValues();
        values.put("account_name", "user@example.com");
        values.put("account_type", "com.google");
        long raw = insert(ContactsContract.RawContacts.CONTENT_URI, values);
        addData(raw, "vnd.android.cursor.item/name", "data2", name);
        addData(raw, "vnd.android.cursor.item/email_v2", "data1", mail);
        if (groupId != null) {
            addData(raw, "vnd.android.cursor.item/group_membership", "data1", groupId);
        }
    }

    // Mail to a group: every member starts chosen, and the mail that leaves the app holds each one's address.
    @Test
    public void mailToTheGroupHoldsBothMembersAddresses() throws Exception {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContactsManager.init(app);
        ContentValues group = new ContentValues();
        group.put("title", "Team");
        group.put("account_name", "user@example.com");
        group.put("account_type", "com.google");
        long groupId = insert(ContactsContract.Groups.CONTENT_URI, group);
        addContact("Hanako", "hanako@example.com", groupId);
        addContact("Taro", "taro@example.com", groupId);
        addContact("Jiro", "jiro@example.com", null);

        Intent intent = new Intent(app, SelectContactsActivity.class).putExtra("EXTRA_KEY_FUNC_TYPE", 8)
                .putExtra("EXTRA_KEY_GROUP_ID", (int) groupId).putExtra("EXTRA_KEY_GROUP_NAME", "Team")
                .putExtra("EXTRA_KEY_ACCOUNT_NAME", "user@example.com").putExtra("EXTRA_KEY_ACCOUNT_TYPE", "com.google");
        SelectContactsActivity activity = Robolectric.buildActivity(SelectContactsActivity.class, intent).setup().get();
        ListView list = ListSettling.settle(activity.getWindow().getDecorView(), R.id.listSelectContacts, 2);
        assertEquals(2, list.getChildCount());
        activity.findViewById(R.id.buttonDone).performClick();

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:"));
        assertEquals(new HashSet<>(Arrays.asList("hanako@example.com", "taro@example.com")),
                new HashSet<>(Arrays.asList(mail.getData().getSchemeSpecificPart().split(","))));
    }
}
