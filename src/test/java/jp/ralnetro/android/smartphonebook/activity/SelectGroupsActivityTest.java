/*
 * Drives SelectGroupsActivity under Robolectric in three modes, chosen by the EXTRA_KEY_FUNC_TYPE
 * extra, against groups and contacts seeded through DeviceContacts. Each test starts the activity
 * with setup() and waits through ListSettling.settle until the list shows the expected number of
 * rows. It then taps rows, labels and buttons. It checks the outcome in the contacts provider, in
 * SettingsStore or in the next started activity. Mode 2 deletes the checked groups, mode 3 passes
 * a group's members on to SelectContactsActivity, and mode 1 lists groups filtered by the saved
 * account selection.
 */
package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import account.model.StringPair;
import app.settings.SettingsStore;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.activity.parts.SelectGroupsList;

@RunWith(RobolectricTestRunner.class)
public class SelectGroupsActivityTest {

    // Mode 2: 全選択 ticks both groups and 全解除 clears them; the checked group is deleted with its
    // memberships, the other one stays.
    @Test
    public void checkedGroupIsDeleted() throws Exception {
        // The returned Application supplies the content resolver that is queried at the end of the
        // test.
        Application app = DeviceContacts.start();
        DeviceContacts.addGroup("Team");
        DeviceContacts.addGroup("Family");

        Intent intent = new Intent(app, SelectGroupsActivity.class).putExtra("EXTRA_KEY_FUNC_TYPE", 2);
        SelectGroupsActivity activity = Robolectric.buildActivity(SelectGroupsActivity.class, intent).setup().get();
        ListView list = ListSettling.settle(activity.getWindow().getDecorView(), R.id.selectList, 2);
        assertEquals(2, list.getCount());
        // Confirm starts disabled while nothing is checked; the single row tap further down is
        // what enables it.
        assertFalse(activity.findViewById(R.id.buttonConfirm).isEnabled());
        // Select-all and deselect-all are found by their label text. The cast to SelectGroupsList
        // assumes selectList is that view in this mode.
        ListSettling.tapLabel(activity, R.string.lbl_select_all);
        assertFalse(((SelectGroupsList) list).hasUnselectedItems());
        ListSettling.tapLabel(activity, R.string.lbl_deselect_all);
        assertFalse(((SelectGroupsList) list).hasCheckedItems());

        // Only the first of the two rows is ticked, so the count of remaining groups is expected
        // to drop from 2 to 1.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertTrue(activity.findViewById(R.id.buttonConfirm).isEnabled());
        activity.findViewById(R.id.buttonConfirm).performClick();
        // The deletion finishes asynchronously; 250 polls of 20 ms give it about five seconds
        // before the finishing assertion.
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The "deleted = 0" filter skips rows that are only flagged as deleted, so the count
        // covers groups that are still live.
        Cursor left = app.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, null, "deleted = 0", null, null);
        assertEquals(1, left.getCount());
        left.close();
    }

    // Mode 3, mail a group: the one-time notice shows, and the tapped group's members go on to a mail.
    @Test
    public void groupMailShowsTheNoticeAndMailsTheMembers() throws Exception {
        Application app = DeviceContacts.start();
        long groupId = DeviceContacts.addGroup("Team");
        DeviceContacts.addContact("Hanako", "hanako@example.com", groupId);

        Intent intent = new Intent(app, SelectGroupsActivity.class).putExtra("EXTRA_KEY_FUNC_TYPE", 3);
        SelectGroupsActivity activity = Robolectric.buildActivity(SelectGroupsActivity.class, intent).setup().get();
        // The notice is expected to be the latest dialog straight after setup, before any list
        // tap.
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        ((CheckBox) notice.findViewById(R.id.confirmCheckbox)).setChecked(true);
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted click handling, so the settings write has
        // happened before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SettingsStore.create(app).isNotShowFuture());

        ListView list = ListSettling.settle(activity.getWindow().getDecorView(), R.id.groupList, 1);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent members = shadowOf(activity).getNextStartedActivity();
        // Robolectric only records the started intent, so the test builds SelectContactsActivity
        // itself from that intent, which must carry mode 8.
        assertEquals(8, members.getIntExtra("EXTRA_KEY_FUNC_TYPE", -1));
        SelectContactsActivity mailer = Robolectric.buildActivity(SelectContactsActivity.class, members).setup().get();
        ListSettling.settle(mailer.getWindow().getDecorView(), R.id.listSelectContacts, 1);
        mailer.findViewById(R.id.buttonDone).performClick();
        // Hanako is the group's only member, so her address alone forms the mailto data.
        assertEquals("mailto:hanako@example.com", shadowOf(mailer).getNextStartedActivity().getDataString());
    }

    // Mode 1 with a device account hidden in the display settings: the shown account's group is listed.
    @Test
    public void groupsListWithAHiddenAccount() throws Exception {
        Application app = DeviceContacts.start();
        DeviceContacts.addGroup("Team");
        SettingsStore settings = SettingsStore.create(app);
        settings.setAccountSelectFlag();
        settings.setHasAccounts(Arrays.asList(new StringPair(DeviceContacts.ACCOUNT_NAME, DeviceContacts.ACCOUNT_TYPE),
                new StringPair("other@example.com", DeviceContacts.ACCOUNT_TYPE)));
        settings.saveAccounts(Collections.singletonList(new StringPair(DeviceContacts.ACCOUNT_NAME, DeviceContacts.ACCOUNT_TYPE)));

        Intent intent = new Intent(app, SelectGroupsActivity.class).putExtra("EXTRA_KEY_FUNC_TYPE", 1);
        SelectGroupsActivity activity = Robolectric.buildActivity(SelectGroupsActivity.class, intent).setup().get();
        assertEquals(1, ListSettling.settle(activity.getWindow().getDecorView(), R.id.groupList, 1).getCount());
    }
}
