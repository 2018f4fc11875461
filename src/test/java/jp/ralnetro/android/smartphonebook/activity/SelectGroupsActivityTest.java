package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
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

import app.data.ContactsManager;
import jp.ralnetro.android.smartphonebook.R;
import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class SelectGroupsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void addGroup(String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("account_name", "user@example.com");
        values.put("account_type", "com.google");
        app.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, values);
    }

    private int groupsLeft() {
        Cursor cursor = app.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, null, "deleted = 0", null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // Mode 2: the checked group is deleted with its memberships, the other one stays.
    @Test
    public void checkedGroupIsDeleted() throws Exception {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContactsManager.initialize(app);
        addGroup("Team");
        addGroup("Family");

        Intent intent = new Intent(app, SelectGroupsActivity.class).putExtra("EXTRA_KEY_FUNC_TYPE", 2);
        SelectGroupsActivity activity = Robolectric.buildActivity(SelectGroupsActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.selectList);
        for (int i = 0; i < 250 && list.getChildCount() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            list.layout(0, 0, 480, 800);
        }
        assertEquals(2, list.getCount());
        assertFalse(activity.findViewById(R.id.buttonConfirm).isEnabled());

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertTrue(activity.findViewById(R.id.buttonConfirm).isEnabled());
        activity.findViewById(R.id.buttonConfirm).performClick();
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, groupsLeft());
    }
}
