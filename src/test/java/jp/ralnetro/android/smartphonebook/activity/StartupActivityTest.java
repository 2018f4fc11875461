/*
 * Runs the app's start as a launch through DeviceStart, with a chosen permission set and seeded
 * contacts, and checks which screen ends up in front and what it shows. addPeople writes raw
 * contacts and their names in one batch. confirm presses the positive button of the open dialog
 * fragments and then settles queued work. The tests cover the contact list, the login offer when
 * no account syncs, refused permissions, the groups tab and the favourites filter. Two of the
 * tests also check that exactly one birthday work entry exists.
 */
package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.WorkManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.activity.parts.ContactsRootFragment;

import stubs.DeviceStart;

/** The start as a device runs it: launcher icon, StartupActivity, MainActivity's contact tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupActivityTest {

    /** Puts people in the device's contacts as another app would; the first one is starred. */
    private static void addPeople(Application app, String... names) throws Exception {
        // Each person takes two operations: a raw contact, then its name row.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            // raw is the index the raw contact insert takes in ops, so the name row's
            // back-reference resolves to that raw contact's id when the batch runs; for three
            // names raw is 0, 2 and 4.
            int raw = ops.size();
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue("account_name", "user@example.com").withValue("account_type", "com.google")
                    .withValue("starred", i == 0 ? 1 : 0).build());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference("raw_contact_id", raw)
                    .withValue("mimetype", "vnd.android.cursor.item/name").withValue("data1", names[i]).build());
        }
        // The back-references only resolve because all operations are applied together in this
        // single batch.
        app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /** Each launch schedules the birthday work; two tests check it, so one of them is a second process in the JVM. */
    private static void assertBirthdayWorkScheduled(Application app) throws Exception {
        // get() blocks on the future from the unique-work query; a size of 1 means exactly one
        // entry is registered under that name.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("smartphonebook_alert").get().size());
    }

    @Test
    public void startShowsTheDevicesPeopleByName() throws Exception {
        Application app = DeviceStart.prepareDevice(DeviceStart.USER_GRANTS);
        addPeople(app, "Aoki Ken", "Baba Mai", "Chiba Ryo");
        Activity screen = DeviceStart.launch(app);
        String shown = DeviceStart.describe(screen);
        assertTrue(shown, screen instanceof MainActivity);
        assertTrue(shown, shown.contains("Aoki Ken") && shown.contains("Baba Mai") && shown.contains("Chiba Ryo"));
        assertBirthdayWorkScheduled(app);
    }

    /** Presses the positive button of the dialog the screen shows. */
    private static void confirm(FragmentActivity screen) {
        // Every fragment is checked, so each open dialog fragment gets confirmed; its dialog is
        // assumed to be an AlertDialog.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                ((AlertDialog) ((DialogFragment) f).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        DeviceStart.settle();
    }

    @Test
    public void firstLaunchWithoutSyncingAccountOffersLogin() {
        Application app = DeviceStart.prepareDevice(DeviceStart.USER_GRANTS);
        // Making the account unsyncable for the contacts authority is what leaves the start with
        // no syncing account, so the no-account message is expected.
        ContentResolver.setIsSyncable(new Account("user@example.com", "com.google"), ContactsContract.AUTHORITY, 0);
        Activity screen = DeviceStart.launch(app);
        assertTrue(screen instanceof StartupActivity);
        assertTrue(DeviceStart.describe(screen), DeviceStart.describe(screen).contains(app.getString(R.string.startup_no_account_message)));
        confirm((FragmentActivity) screen);
        // The login is started for a result, so it is read from the for-result queue rather than
        // the plain started-activity queue.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void refusedContactsSendsTheUserToTheAppsSettings() {
        // The first two entries of USER_GRANTS are left out, and READ_CONTACTS is expected among
        // the permissions the start then asks for.
        Application app = DeviceStart.prepareDevice(Arrays.copyOfRange(DeviceStart.USER_GRANTS, 2, DeviceStart.USER_GRANTS.length));
        Activity screen = DeviceStart.launch(app);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(android.Manifest.permission.READ_CONTACTS));
        // A new int array holds only zeros, which means granted, so it is filled with
        // PERMISSION_DENIED to refuse every asked permission.
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // The refusal is delivered straight to the activity, in place of the system's permission
        // dialog.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        DeviceStart.settle();
        assertTrue(DeviceStart.describe(screen), DeviceStart.describe(screen).contains(app.getString(R.string.permission_settings_title)));
        confirm((FragmentActivity) screen);
        // Confirming must open this app's details settings page and also finish the start screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void groupsTabReplacesTheContactList() {
        MainActivity screen = (MainActivity) DeviceStart.launch(DeviceStart.prepareDevice(DeviceStart.USER_GRANTS));
        ((TabLayout) screen.findViewById(R.id.tabs_material)).getTabAt(1).select();
        DeviceStart.settle();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.id_main_viewpager) instanceof ContactsRootFragment);
    }

    @Test
    public void favouritesNarrowTheList() throws Exception {
        Application app = DeviceStart.prepareDevice(DeviceStart.USER_GRANTS);
        addPeople(app, "Aoki Ken", "Baba Mai", "Chiba Ryo");
        Activity screen = DeviceStart.launch(app);
        ListView list = screen.findViewById(R.id.contactList);
        // All three people are listed before the filter, so the later count of 1 comes from the
        // favourites filter alone.
        assertEquals(3, list.getAdapter().getCount());
        // The favourites entry of the index bar is found by its view tag.
        screen.findViewById(R.id.indexBar).findViewWithTag("FAVORITE").performClick();
        DeviceStart.settle();
        String shown = DeviceStart.describe(screen);
        assertEquals(shown, 1, list.getAdapter().getCount());
        assertTrue(shown, shown.contains("Aoki Ken") && !shown.contains("Baba Mai"));
        assertBirthdayWorkScheduled(app);
    }
}
