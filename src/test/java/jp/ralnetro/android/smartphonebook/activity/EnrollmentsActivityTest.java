package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

import java.util.HashMap;
import java.util.Map;

import app.data.ContactsManager;
import jp.ralnetro.android.smartphonebook.R;
import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private long insert(Uri uri, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return Long.parseLong(app.getContentResolver().insert(uri, values).getLastPathSegment());
    }

    // The memberships screen shows each group of the account with the number of its members, then the account's ungrouped row.
    @Test
    public void groupsAreListedWithTheirMemberCounts() throws Exception {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactsManager.init(app);
        long team = insert(ContactsContract.Groups.CONTENT_URI, "title", "Team", "account_name", "user@example.com", "account_type", "com.google");
        insert(ContactsContract.Groups.CONTENT_URI, "title", "Family", "account_name", "user@example.com", "account_type", "com.google");
        for (String name : new String[]{"Hanako", "Taro"}) {
            long raw = insert(ContactsContract.RawContacts.CONTENT_URI, "account_name", "user@example.com", "account_type", "com.google");
            insert(ContactsContract.Data.CONTENT_URI, "raw_contact_id", String.valueOf(raw), "mimetype", "vnd.android.cursor.item/name", "data2", name);
            ContentValues member = new ContentValues();
            member.put("raw_contact_id", raw);
            member.put("mimetype", "vnd.android.cursor.item/group_membership");
            member.put("data1", team);
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, member);
        }

        EnrollmentsActivity activity = Robolectric.buildActivity(EnrollmentsActivity.class).setup().get();
        ListView list = ListSettling.settle(activity.getWindow().getDecorView(), R.id.group_list, 3);
        Map<String, String> counts = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            counts.put(((TextView) row.findViewById(R.id.list_group_name)).getText().toString(),
                    ((TextView) row.findViewById(R.id.list_group_count)).getText().toString());
        }
        assertEquals(3, counts.size());
        assertEquals("2", counts.get("Team"));
        assertEquals("0", counts.get("Family"));
    }
}
