package jp.ralnetro.android.smartphonebook.activity.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.ContactsManager;
import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.activity.ListSettling;
import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class GroupsTabTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private long insert(Uri uri, ContentValues values) {
        return Long.parseLong(app.getContentResolver().insert(uri, values).getLastPathSegment());
    }

    private void addContact(String name, Long groupId) {
        ContentValues raw = new ContentValues();
        raw.put("account_name", "user@example.com");
        raw.put("account_type", "com.google");
        long rawId = insert(ContactsContract.RawContacts.CONTENT_URI, raw);
        ContentValues data = new ContentValues();
        data.put("raw_contact_id", rawId);
        data.put("mimetype", "vnd.android.cursor.item/name");
        data.put("data2", name);
        insert(ContactsContract.Data.CONTENT_URI, data);
        if (groupId != null) {
            ContentValues member = new ContentValues();
            member.put("raw_contact_id", rawId);
            member.put("mimetype", "vnd.android.cursor.item/group_membership");
            member.put("data1", groupId);
            insert(ContactsContract.Data.CONTENT_URI, member);
        }
    }

    // The groups tab lists the group with its two members; a tap opens the group's contacts.
    @Test
    public void groupIsListedWithItsMembersAndOpensThem() throws Exception {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContactsManager.init(app);
        ContentValues group = new ContentValues();
        group.put("title", "Team");
        group.put("account_name", "user@example.com");
        group.put("account_type", "com.google");
        long groupId = insert(ContactsContract.Groups.CONTENT_URI, group);
        addContact("Hanako", groupId);
        addContact("Taro", groupId);
        addContact("Jiro", null);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContactsRootFragment root = new ContactsRootFragment();
        Bundle args = new Bundle();
        args.putBoolean(ContactsRootFragment.GroupsSyncKey.IS_SYNCING.name(), false);
        root.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, root).commitNow();
        ListView groups = ListSettling.settle(activity.findViewById(android.R.id.content), R.id.groups_list, 1);
        View teamRow = null;
        for (int i = 0; i < groups.getChildCount(); i++) {
            View row = groups.getChildAt(i);
            if ("Team".equals(((TextView) row.findViewById(R.id.list_group_name)).getText().toString())) {
                teamRow = row;
                groups.performItemClick(row, i, groups.getItemIdAtPosition(i));
                break;
            }
        }
        assertEquals("2", ((TextView) teamRow.findViewById(R.id.list_group_count)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        boolean membersShown = false;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            membersShown |= fragment instanceof ContactsFragment;
        }
        assertTrue(membersShown);
    }
}
