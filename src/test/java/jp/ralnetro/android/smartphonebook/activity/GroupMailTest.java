package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import jp.ralnetro.android.smartphonebook.R;

@RunWith(RobolectricTestRunner.class)
public class GroupMailTest {

    // Mail to a group: every member starts chosen, and the mail that leaves the app holds each one's address.
    @Test
    public void mailToTheGroupHoldsBothMembersAddresses() throws Exception {
        Application app = DeviceContacts.start();
        long groupId = DeviceContacts.addGroup("Team");
        DeviceContacts.addContact("Hanako", "hanako@example.com", groupId);
        DeviceContacts.addContact("Taro", "taro@example.com", groupId);
        DeviceContacts.addContact("Jiro", "jiro@example.com", null);

        Intent intent = new Intent(app, SelectContactsActivity.class).putExtra("EXTRA_KEY_FUNC_TYPE", 8)
                .putExtra("EXTRA_KEY_GROUP_ID", (int) groupId).putExtra("EXTRA_KEY_GROUP_NAME", "Team")
                .putExtra("EXTRA_KEY_ACCOUNT_NAME", DeviceContacts.ACCOUNT_NAME)
                .putExtra("EXTRA_KEY_ACCOUNT_TYPE", DeviceContacts.ACCOUNT_TYPE);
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
