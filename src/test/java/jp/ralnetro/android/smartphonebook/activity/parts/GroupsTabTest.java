/*
 * Seeds device contacts with one group of two members and one contact in no group, then mounts the
 * contacts root fragment in a bare FragmentActivity and checks both the groups list and the member
 * list that a tap on the group opens. Data goes from DeviceContacts into the fragment's lists, and
 * each list is fetched through ListSettling.settle before its rows are read.
 * DeviceContacts.start() runs before any group or contact is added.
 */
package jp.ralnetro.android.smartphonebook.activity.parts;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.activity.DeviceContacts;
import jp.ralnetro.android.smartphonebook.activity.ListSettling;

@RunWith(RobolectricTestRunner.class)
public class GroupsTabTest {

    // The groups tab lists the group with its two members; a tap lists those two.
    @Test
    public void groupIsListedWithItsMembersAndOpensThem() throws Exception {
        DeviceContacts.start();
        long groupId = DeviceContacts.addGroup("Team");
        DeviceContacts.addContact("Hanako", null, groupId);
        DeviceContacts.addContact("Taro", null, groupId);
        // Jiro has a null group, so he is the contact that the member count and the member list
        // must both leave out.
        DeviceContacts.addContact("Jiro", null, null);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContactsRootFragment root = new ContactsRootFragment();
        Bundle args = new Bundle();
        // The key is the enum constant's name(), so renaming the constant changes the key this
        // test writes.
        args.putBoolean(ContactsRootFragment.GroupsSyncKey.IS_SYNCING.name(), false);
        root.setArguments(args);
        // commitNow attaches the fragment synchronously, so its views exist before the lookup that
        // follows.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, root).commitNow();
        ListView groups = ListSettling.settle(activity.findViewById(android.R.id.content), R.id.groups_list, 1);

        View teamRow = null;
        for (int i = 0; i < groups.getChildCount(); i++) {
            View row = groups.getChildAt(i);
            if ("Team".equals(((TextView) row.findViewById(R.id.list_group_name)).getText().toString())) {
                teamRow = row;
                // The row, its position and its adapter id are passed as a tap would deliver them
                // to the list's item click listener; the loop stops at the first row named "Team".
                groups.performItemClick(row, i, groups.getItemIdAtPosition(i));
                break;
            }
        }
        // If no row showed "Team", teamRow is still null here; "2" counts Hanako and Taro only.
        assertEquals("2", ((TextView) teamRow.findViewById(R.id.list_group_count)).getText().toString());
        ListView members = ListSettling.settle(activity.findViewById(android.R.id.content), R.id.contactslist, 2);
        // A set is compared, so the order of the member rows does not matter; only the children
        // the ListView has laid out are read.
        Set<String> names = new HashSet<>();
        for (int i = 0; i < members.getChildCount(); i++) {
            names.add(((TextView) members.getChildAt(i).findViewById(R.id.list_contact_name)).getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("Hanako", "Taro")), names);
    }
}
