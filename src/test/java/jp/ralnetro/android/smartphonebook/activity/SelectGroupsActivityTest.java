package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.ralnetro.android.smartphonebook.R;

@RunWith(RobolectricTestRunner.class)
public class SelectGroupsActivityTest {

    // Mode 2: the checked group is deleted with its memberships, the other one stays.
    @Test
    public void checkedGroupIsDeleted() throws Exception {
        Application app = DeviceContacts.start();
        DeviceContacts.addGroup("Team");
        DeviceContacts.addGroup("Family");

        Intent intent = new Intent(app, SelectGroupsActivity.class).putExtra("EXTRA_KEY_FUNC_TYPE", 2);
        SelectGroupsActivity activity = Robolectric.buildActivity(SelectGroupsActivity.class, intent).setup().get();
        ListView list = ListSettling.settle(activity.getWindow().getDecorView(), R.id.selectList, 2);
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
        Cursor left = app.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, null, "deleted = 0", null, null);
        assertEquals(1, left.getCount());
        left.close();
    }
}
