/*
 * Robolectric tests of the group create-or-rename screen against a stub contacts provider, with
 * the shown accounts stored through SettingsStore. Each test builds the screen from an intent
 * whose EXTRA_KEY_FUNC_TYPE selects the mode: 0 creates a group, and 1 renames the group whose id,
 * name and account the intent carries. submit types a name, presses OK and waits for the screen's
 * check thread to end in finish() or a toast. The groups helper then reads the groups table to see
 * what was written.
 */
package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import account.model.StringPair;
import app.data.ContactsManager;
import app.settings.SettingsStore;
import jp.ralnetro.android.smartphonebook.R;
import stubs.ContactsProviderStub;

/**
 * Uses the plain Application class rather than the application named in the manifest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupCreateOrUpdataActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContactsManager.initialize(app);
        List<StringPair> accounts = new ArrayList<>();
        accounts.add(new StringPair("user@example.com", "com.google"));
        // The saved account list is what the create mode picks its account from; here it holds one
        // Google account.
        SettingsStore.create(app).saveAccounts(accounts);
    }

    private GroupCreateOrUpdataActivity open(Intent intent) {
        return Robolectric.buildActivity(GroupCreateOrUpdataActivity.class, intent).setup().get();
    }

    /** Types the name and presses OK; the check runs on its own thread, which ends in finish() or a toast. */
    private void submit(Activity activity, String name) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.name)).setText(name);
        // Clears any earlier toast so that an old one cannot end the wait below.
        ShadowToast.reset();
        activity.findViewById(R.id.create_ok_button).performClick();
        // Stops as soon as the activity is finishing or a toast has appeared, or after about 5 s.
        for (int i = 0; i < 250 && !activity.isFinishing() && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lists the non-deleted groups of the one account set up above.
     */
    private Cursor groups() {
        return app.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, null,
                "account_name = ? AND deleted = 0", new String[]{"user@example.com"}, null);
    }

    // With only the SMART address book shown there is no account to create the group in: OK does nothing.
    @Test
    public void createWithOnlyTheSmartAccountShownDoesNothing() {
        List<StringPair> accounts = new ArrayList<>();
        accounts.add(new StringPair("user", "SMART\u30a2\u30c9\u30ec\u30b9\u5e33"));
        // Replaces the account list with a single entry whose type is the escaped string on the
        // line above.
        SettingsStore.create(app).saveAccounts(accounts);
        GroupCreateOrUpdataActivity create = open(new Intent(app, GroupCreateOrUpdataActivity.class).putExtra("EXTRA_KEY_FUNC_TYPE", 0));
        ((EditText) create.findViewById(R.id.name)).setText("Team");
        // Asserted right after the click with no waiting, so the activity must not have called
        // finish() by then.
        create.findViewById(R.id.create_ok_button).performClick();
        assertFalse(create.isFinishing());
    }

    // Create in the first account, meet a second create of the same name with the same-name toast, then rename.
    @Test
    public void groupIsCreatedOnceUnderItsNameAndRenamed() throws Exception {
        Intent create = new Intent(app, GroupCreateOrUpdataActivity.class).putExtra("EXTRA_KEY_FUNC_TYPE", 0);
        GroupCreateOrUpdataActivity first = open(create);
        Button ok = first.findViewById(R.id.create_ok_button);
        // OK stays disabled until a name has been typed.
        assertFalse(ok.isEnabled());
        submit(first, "Team");
        assertTrue(first.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());

        // Reopening with the same intent makes a second create of the same name.
        GroupCreateOrUpdataActivity second = open(create);
        submit(second, "Team");
        assertFalse(second.isFinishing());
        assertEquals(app.getString(R.string.same_Name_txt), ShadowToast.getTextOfLatestToast());

        Cursor cursor = groups();
        // The duplicate left only one group row.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        int groupId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        assertEquals("Team", cursor.getString(cursor.getColumnIndexOrThrow("title")));
        assertEquals("com.google", cursor.getString(cursor.getColumnIndexOrThrow("account_type")));
        cursor.close();

        // Mode 1 renames the group; the intent carries the group's id, current name and account.
        Intent rename = new Intent(app, GroupCreateOrUpdataActivity.class).putExtra("EXTRA_KEY_FUNC_TYPE", 1)
                .putExtra("EXTRA_KEY_GROUP_ID", groupId).putExtra("EXTRA_KEY_GROUP_NAME", "Team")
                .putExtra("EXTRA_KEY_GROUP_ACCOUNT_NAME", "user@example.com")
                .putExtra("EXTRA_KEY_GROUP_ACCOUNT_TYPE", "com.google");
        GroupCreateOrUpdataActivity renaming = open(rename);
        // Before any edit the name equals the current one, and OK is disabled.
        assertFalse(renaming.findViewById(R.id.create_ok_button).isEnabled());
        submit(renaming, "Crew");
        assertTrue(renaming.isFinishing());
        cursor = groups();
        // The account's first group now carries the new title.
        assertTrue(cursor.moveToFirst());
        assertEquals("Crew", cursor.getString(cursor.getColumnIndexOrThrow("title")));
        cursor.close();
    }
}
