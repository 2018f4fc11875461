/*
 * Robolectric test of the group-memberships screen: it seeds device contacts with two groups, two
 * of whose contacts are in one group, then waits until the list shows three rows. It reads each
 * row's name and member count into a map.
 */
package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import jp.ralnetro.android.smartphonebook.R;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentsActivityTest {

    // The memberships screen shows each group of the account with the number of its members, then the account's ungrouped row.
    @Test
    public void groupsAreListedWithTheirMemberCounts() throws Exception {
        DeviceContacts.start();
        long team = DeviceContacts.addGroup("Team");
        DeviceContacts.addGroup("Family");
        // Both contacts join Team and none joins Family, so the expected counts are 2 and 0.
        DeviceContacts.addContact("Hanako", null, team);
        DeviceContacts.addContact("Taro", null, team);

        EnrollmentsActivity activity = Robolectric.buildActivity(EnrollmentsActivity.class).setup().get();
        // Waits for three rows: the two groups plus the account's ungrouped row.
        ListView list = ListSettling.settle(activity.getWindow().getDecorView(), R.id.group_list, 3);
        Map<String, String> counts = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            counts.put(((TextView) row.findViewById(R.id.list_group_name)).getText().toString(),
                    ((TextView) row.findViewById(R.id.list_group_count)).getText().toString());
        }
        // Three distinct names means the ungrouped row's name differs from both group titles; its
        // own count is not checked.
        assertEquals(3, counts.size());
        assertEquals("2", counts.get("Team"));
        assertEquals("0", counts.get("Family"));
    }
}
