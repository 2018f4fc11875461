package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import account.model.StringPair;
import app.data.ContactsManager;
import app.settings.SettingsStore;
import base.BaseActivity;
import jp.ralnetro.android.smartphonebook.R;
import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class DisplaySelectAccountActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void addContact(String name, StringPair account) {
        ContentValues raw = new ContentValues();
        raw.put("account_name", account.getFirst());
        raw.put("account_type", account.getSecond());
        Uri rawUri = app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw);
        ContentValues data = new ContentValues();
        data.put("raw_contact_id", Long.parseLong(rawUri.getLastPathSegment()));
        data.put("mimetype", "vnd.android.cursor.item/name");
        data.put("data2", name);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, data);
    }

    // Unchecking the second account saves only the first, so the contact lists leave the second one out.
    @Test
    public void uncheckedAccountIsLeftOutOfTheLists() throws Exception {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContactsManager.initialize(app);
        StringPair google = new StringPair("user@example.com", "com.google");
        StringPair other = new StringPair("other@example.com", "com.example");
        addContact("Hanako", google);
        addContact("Taro", other);
        List<StringPair> deviceAccounts = new ArrayList<>();
        deviceAccounts.add(google);
        deviceAccounts.add(other);
        SettingsStore.create(app).setHasAccounts(deviceAccounts);

        DisplaySelectAccountActivity activity = Robolectric.buildActivity(DisplaySelectAccountActivity.class).setup().get();
        ListView list = ListSettling.settle(activity.getWindow().getDecorView(), R.id.list, 2);
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("com.example".equals(((TextView) row.findViewById(R.id.typeView)).getText().toString())) {
                row.findViewById(R.id.row_layout).performClick();
            }
        }
        activity.findViewById(R.id.okButton).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<StringPair> shown = SettingsStore.create(app).getAccounts();
        assertEquals(1, shown.size());
        assertEquals("com.google", shown.get(0).getSecond());
        List excluded = BaseActivity.DisplayFilter.current().getExcludedAccounts();
        assertEquals(1, excluded.size());
        assertEquals("other@example.com", ((StringPair) excluded.get(0)).getFirst());
    }
}
