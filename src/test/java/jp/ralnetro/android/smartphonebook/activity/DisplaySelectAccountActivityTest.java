/*
 * Tests DisplaySelectAccountActivity, which lists two accounts. Unchecking the com.example account
 * and pressing OK must finish the screen with RESULT_OK, leave only the Google account in
 * SettingsStore's accounts, and make BaseActivity.DisplayFilter exclude the other one. The second
 * test reaches the screen from MainActivity's menu and forwards its result to MainActivity by
 * hand, since the shadow only records the start. It then checks that the contact list has dropped
 * the unchecked account's contact.
 */
package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import account.model.StringPair;
import app.contacts2.ActionMenuDialog;
import app.data.ContactsManager;
import app.settings.SettingsStore;
import base.BaseActivity;
import jp.ralnetro.android.smartphonebook.R;
import stubs.ContactsProviderStub;
import stubs.DeviceStart;

@RunWith(RobolectricTestRunner.class)
public class DisplaySelectAccountActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Inserts a raw contact in the caller's account (name first, type second) and gives it a given
     * name through DeviceContacts.addData. Unlike DeviceContacts.addContact, the account is not
     * fixed.
     */
    private void addContact(String name, StringPair account) {
        ContentValues raw = new ContentValues();
        raw.put("account_name", account.getFirst());
        raw.put("account_type", account.getSecond());
        Uri rawUri = app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw);
        DeviceContacts.addData(Long.parseLong(rawUri.getLastPathSegment()), "vnd.android.cursor.item/name", "data2", name);
    }

    /**
     * Builds the screen from intent, takes its list through ListSettling.settle, and requires
     * exactly two rows.
     */
    private static DisplaySelectAccountActivity uncheckOtherAndPressOk(Intent intent) throws Exception {
        DisplaySelectAccountActivity activity = Robolectric.buildActivity(DisplaySelectAccountActivity.class, intent).setup().get();
        ListView list = ListSettling.settle(activity.getWindow().getDecorView(), R.id.list, 2);
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by the account type shown in typeView, so only the com.example row
            // is clicked, unchecking that account.
            if ("com.example".equals(((TextView) row.findViewById(R.id.typeView)).getText().toString())) {
                row.findViewById(R.id.row_layout).performClick();
            }
        }
        // OK is pressed without idling. Callers check finishing and the result code right after.
        activity.findViewById(R.id.okButton).performClick();
        return activity;
    }

    // Unchecking the second account saves only the first, so the contact lists leave the second one out.
    @Test
    public void uncheckedAccountIsLeftOutOfTheLists() throws Exception {
        // The same setup order as DeviceContacts.start, done inline.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContactsManager.initialize(app);
        StringPair google = new StringPair("user@example.com", "com.google");
        StringPair other = new StringPair("other@example.com", "com.example");
        addContact("Hanako", google);
        addContact("Taro", other);
        List<StringPair> deviceAccounts = new ArrayList<>();
        deviceAccounts.add(google);
        deviceAccounts.add(other);
        // The two accounts saved through setHasAccounts match the two rows uncheckOtherAndPressOk
        // requires.
        SettingsStore.create(app).setHasAccounts(deviceAccounts);

        DisplaySelectAccountActivity activity = uncheckOtherAndPressOk(new Intent(app, DisplaySelectAccountActivity.class));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Only the checked account is kept: one pair, of type com.google.
        List<StringPair> shown = SettingsStore.create(app).getAccounts();
        assertEquals(1, shown.size());
        assertEquals("com.google", shown.get(0).getSecond());
        // getExcludedAccounts returns a raw List, so its element is cast to StringPair before its
        // name is read.
        List excluded = BaseActivity.DisplayFilter.current().getExcludedAccounts();
        assertEquals(1, excluded.size());
        assertEquals("other@example.com", ((StringPair) excluded.get(0)).getFirst());
    }

    // The menu's account item opens this screen, and after OK the contact list reloads without the unchecked account.
    @Test
    public void menuAccountItemOpensThisScreenAndTheListReloadsAfterOk() throws Exception {
        DeviceStart.prepareDevice(DeviceStart.USER_GRANTS);
        // Both contacts are added after prepareDevice and before the launch, so MainActivity's
        // first load shows both.
        addContact("Hanako", new StringPair("user@example.com", "com.google"));
        addContact("Taro", new StringPair("other@example.com", "com.example"));
        MainActivity main = (MainActivity) DeviceStart.launch(app);
        // The described screen is also the assertion message, so a failure shows what the list
        // held.
        assertTrue(DeviceStart.describe(main), DeviceStart.describe(main).contains("Taro"));
        main.findViewById(R.id.menu_btn_material).performClick();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.action_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // The account item is found by identity with MenuAction.ACCOUNT, not by a fixed
            // position.
            if (menu.getAdapter().getItem(i) == ActionMenuDialog.MenuAction.ACCOUNT) {
                menu.performItemClick(null, i, i);
            }
        }
        // MainActivity must have started DisplaySelectAccountActivity for a result.
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DisplaySelectAccountActivity.class.getName(), next.intent.getComponent().getClassName());
        DisplaySelectAccountActivity screen = uncheckOtherAndPressOk(next.intent);
        // The screen's result is handed to MainActivity, and DeviceStart.settle runs before the
        // list is described again.
        shadowOf(main).receiveResult(next.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        DeviceStart.settle();
        String shown = DeviceStart.describe(main);
        // Hanako, in the checked Google account, must remain, and Taro, in the unchecked account,
        // must be gone.
        assertTrue(shown, shown.contains("Hanako") && !shown.contains("Taro"));
    }
}
