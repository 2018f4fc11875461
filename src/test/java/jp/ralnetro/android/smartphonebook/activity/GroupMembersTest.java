/*
 * Robolectric tests of SelectContactsActivity opened as the group screens open it. They seed
 * device contacts with a group, and open sets the function type, the group's id and name, and the
 * test account. They then tap rows and Done and wait for the result: membership rows written for
 * mode 0, or a mailto intent started for mode 8.
 */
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

import java.util.Arrays;
import java.util.HashSet;

import jp.ralnetro.android.smartphonebook.R;

/** SelectContactsActivity as the group screens open it: mode 0 edits the members, mode 8 mails them. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest {

    /**
     * The group id travels as an int extra, so the long id is narrowed here.
     */
    private static SelectContactsActivity open(Application app, int funcType, long groupId) {
        Intent intent = new Intent(app, SelectContactsActivity.class).putExtra("EXTRA_KEY_FUNC_TYPE", funcType)
                .putExtra("EXTRA_KEY_GROUP_ID", (int) groupId).putExtra("EXTRA_KEY_GROUP_NAME", "Team")
                .putExtra("EXTRA_KEY_ACCOUNT_NAME", DeviceContacts.ACCOUNT_NAME)
                .putExtra("EXTRA_KEY_ACCOUNT_TYPE", DeviceContacts.ACCOUNT_TYPE);
        return Robolectric.buildActivity(SelectContactsActivity.class, intent).setup().get();
    }

    // Editing a device group's members: the two contacts ticked become its members, the member unticked leaves.
    @Test
    public void tickedContactsJoinTheGroupAndTheUntickedLeaves() throws Exception {
        Application app = DeviceContacts.start();
        long groupId = DeviceContacts.addGroup("Team");
        DeviceContacts.addContact("Hanako", null, null);
        DeviceContacts.addContact("Taro", null, null);
        // Only Jiro starts as a member, so Jiro's row starts ticked.
        DeviceContacts.addContact("Jiro", null, groupId);

        SelectContactsActivity activity = open(app, 0, groupId);
        // All three contacts are listed, whether or not they are members.
        ListView list = ListSettling.settle(activity.getWindow().getDecorView(), R.id.listSelectContacts, 3);
        int jiro = -1;
        // One tap per row ticks Hanako and Taro and unticks Jiro; Jiro's position is recorded so
        // he can be tapped again after the warning.
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            list.performItemClick(row, i, list.getItemIdAtPosition(i));
            if ("Jiro".equals(((TextView) row.findViewById(R.id.list_contact_select_name)).getText().toString())) {
                jiro = i;
            }
        }
        // The first untick of a member is warned about and undone; the second one holds.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the warning is confirmed, this second untick of Jiro stays.
        list.performItemClick(list.getChildAt(jiro), jiro, list.getItemIdAtPosition(jiro));
        // Done asks for confirmation, and its positive button starts the save that ends in
        // finish().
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
        // Two membership rows remain for the group: Hanako and Taro.
        assertEquals(2, members.getCount());
        members.close();
    }

    // Mail to a group: every member starts chosen, and the mail that leaves the app holds each one's address.
    @Test
    public void mailToTheGroupHoldsBothMembersAddresses() throws Exception {
        Application app = DeviceContacts.start();
        long groupId = DeviceContacts.addGroup("Team");
        DeviceContacts.addContact("Hanako", "hanako@example.com", groupId);
        DeviceContacts.addContact("Taro", "taro@example.com", groupId);
        DeviceContacts.addContact("Jiro", "jiro@example.com", null);

        // Mode 8 lists only the group's members, so Jiro does not appear.
        SelectContactsActivity activity = open(app, 8, groupId);
        ListView list = ListSettling.settle(activity.getWindow().getDecorView(), R.id.listSelectContacts, 2);
        assertEquals(2, list.getChildCount());
        // Done starts the mail intent at once, with no dialog.
        activity.findViewById(R.id.buttonDone).performClick();

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:"));
        // The addresses are compared as a set after splitting on commas, so their order in the
        // mailto URI does not matter.
        assertEquals(new HashSet<>(Arrays.asList("hanako@example.com", "taro@example.com")),
                new HashSet<>(Arrays.asList(mail.getData().getSchemeSpecificPart().split(","))));
    }
}
