package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.ralnetro.android.smartphonebook.R;

@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest {

    // Editing a device group's members: the two contacts ticked become its members, the third does not.
    @Test
    public void tickedContactsJoinTheGroup() throws Exception {
        Application app = DeviceContacts.start();
        long groupId = DeviceContacts.addGroup("Team");
        DeviceContacts.addContact("Hanako", null, null);
        DeviceContacts.addContact("Taro", null, null);
        DeviceContacts.addContact("Jiro", null, null);

        Intent intent = new Intent(app, SelectContactsActivity.class).putExtra("EXTRA_KEY_FUNC_TYPE", 0)
                .putExtra("EXTRA_KEY_GROUP_ID", (int) groupId).putExtra("EXTRA_KEY_GROUP_NAME", "Team")
                .putExtra("EXTRA_KEY_ACCOUNT_NAME", DeviceContacts.ACCOUNT_NAME)
                .putExtra("EXTRA_KEY_ACCOUNT_TYPE", DeviceContacts.ACCOUNT_TYPE);
        SelectContactsActivity activity = Robolectric.buildActivity(SelectContactsActivity.class, intent).setup().get();
        ListView list = ListSettling.settle(activity.getWindow().getDecorView(), R.id.listSelectContacts, 3);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (!"Jiro".equals(((TextView) row.findViewById(R.id.list_contact_select_name)).getText().toString())) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
            }
        }
        activity.findViewById(R.id.buttonDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());

        Cursor members = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                "mimetype = 'vnd.android.cursor.item/group_membership' AND data1 = " + groupId, null, null);
        assertEquals(2, members.getCount());
        members.close();
    }
}
