/*
 * Runs MainActivity's history tab and SelectHistoriesActivity against a call log of one incoming,
 * one outgoing and one missed call. phone registers the contacts and call log providers, grants
 * the given permissions and rebuilds the ContactsManager singleton; setUp also makes this package
 * the default dialer. The lists fill asynchronously, so the tests poll with waitUntil, which
 * sleeps and drains the main looper between checks. tapRow and confirm act on list rows and the
 * confirmation dialog. The tests cover the incoming filter and the tap into DialerActivity, the
 * missed-call badge clearing, and deleting two rows chosen from the incoming list.
 */
package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import app.data.ContactsManager;
import jp.ralnetro.android.smartphonebook.R;
import stubs.CallLogProviderStub;
import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {

    private Application app;

    /** The phone's contacts and call log, the user's grants, and a manager on this test's app. */
    public static Application phone(String... grants) {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProviderStub.class, CallLog.AUTHORITY);
        // Only the permissions passed in are granted, so a caller that passes none leaves the app
        // without them.
        shadowOf(app).grantPermissions(grants);
        // The manager is a process-wide singleton: each test's device gets its own.
        ReflectionHelpers.setStaticField(ContactsManager.class, "instance", null);
        ContactsManager.initialize(app);
        return app;
    }

    @Before
    public void setUp() {
        app = phone(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(app.getPackageName());
        addCall("0311112222", CallLog.Calls.INCOMING_TYPE, 1000L);
        addCall("0333334444", CallLog.Calls.OUTGOING_TYPE, 2000L);
        // The dates put the missed call latest; the tests expect it at position 0 of the incoming
        // list.
        addCall("0355556666", CallLog.Calls.MISSED_TYPE, 3000L);
    }

    /**
     * Sets number, type, date and a 65-second duration; nothing else is filled in.
     */
    private void addCall(String number, int type, long date) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, 65);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    /**
     * Polls up to 250 times, 20 ms apart (about 5 seconds), idling the main looper each round so
     * posted work runs. On timeout it returns quietly and leaves the failure to the caller's next
     * assertion.
     */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int listed(ListView list) {
        // Gives -1 while no adapter is set, so a wait for a given count cannot pass on a list that
        // has not been bound yet.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    // The history tab lists all three calls, the incoming tab the two received ones, and a tap
    // opens the dialer with the tapped number.
    @Test
    public void historyTabFiltersIncomingAndTapOpensDialer() throws Exception {
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("EXTRA_KEY_START_TYPE", "EXTRA_VALUE_START_TYPE_HISTORY");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        // The tab first asks to be the default phone app; the system's answer brings the list.
        Intent roleRequest = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, roleRequest.getAction());
        assertEquals(RoleManager.ROLE_DIALER, roleRequest.getStringExtra(Intent.EXTRA_ROLE_NAME));
        shadowOf(main).receiveResult(roleRequest, Activity.RESULT_OK, null);
        // The list view may not exist until the tab is shown, so the check tests for null before
        // counting.
        waitUntil(() -> main.findViewById(R.id.histories_list) != null
                && listed(main.findViewById(R.id.histories_list)) == 3);
        ListView list = main.findViewById(R.id.histories_list);
        assertEquals(3, listed(list));

        // The incoming filter is expected to show two rows: the incoming call and the missed call.
        main.findViewById(R.id.history_in_coming_btn).performClick();
        waitUntil(() -> listed(main.findViewById(R.id.histories_list)) == 2);
        list = main.findViewById(R.id.histories_list);
        assertEquals(2, listed(list));

        // Position 0 is the missed call, so the dialer must receive 0355556666 as PHONE_NUMBER.
        shadowOf(list).performItemClick(0);
        Intent dialer = shadowOf(main).getNextStartedActivity();
        assertEquals(DialerActivity.class.getName(), dialer.getComponent().getClassName());
        assertEquals("0355556666", dialer.getStringExtra("PHONE_NUMBER"));
        // Running the activity through to destroy ends it within this test.
        controller.pause().stop().destroy();
    }

    // The missed call badges the history tab; once the history has been seen, the badge is gone
    // when the user comes back.
    @Test
    public void missedCallBadgeGoesOnceHistoryIsSeen() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        MainActivity main = controller.get();
        TabLayout tabs = main.findViewById(R.id.tabs_material);
        // At start, with a missed call in the log, at least one tab must carry a badge.
        assertTrue(badged(tabs));

        // Selecting tab 2 brings the same default-dialer request as the first test, and answering
        // RESULT_OK lets the history list load.
        tabs.getTabAt(2).select();
        Intent roleRequest = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(roleRequest, Activity.RESULT_OK, null);
        waitUntil(() -> main.findViewById(R.id.histories_list) != null
                && listed(main.findViewById(R.id.histories_list)) == 3);
        tabs.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        // After the history has been shown and tab 0 selected again, a pause and resume must leave
        // no badge on any tab.
        controller.pause().resume();
        assertFalse(badged(tabs));
        controller.pause().stop().destroy();
    }

    /**
     * True when any tab has a badge object at all, whatever that badge shows.
     */
    private static boolean badged(TabLayout tabs) {
        boolean badged = false;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            badged |= tabs.getTabAt(i).getBadge() != null;
        }
        return badged;
    }

    // Delete from the incoming list: the two chosen rows go, the outgoing call stays.
    @Test
    public void twoChosenIncomingCallsAreDeleted() throws Exception {
        Intent intent = new Intent(app, SelectHistoriesActivity.class).putExtra("EXTRA_KEY_FUNC_TYPE", 2);
        ActivityController<SelectHistoriesActivity> controller =
                Robolectric.buildActivity(SelectHistoriesActivity.class, intent).setup();
        SelectHistoriesActivity screen = controller.get();
        ListView list = screen.findViewById(R.id.select_histories_list);
        waitUntil(() -> listed(list) == 2);
        assertEquals(2, listed(list));

        // Both chosen rows must enable the delete button. Its click shows the confirmation dialog
        // once the looper is idled, and confirm presses that dialog's positive button.
        tapRow(list, 0);
        tapRow(list, 1);
        assertTrue(screen.findViewById(R.id.button_delete).isEnabled());
        screen.findViewById(R.id.button_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirm(screen);

        // Confirming the delete must finish the screen.
        assertTrue(screen.isFinishing());
        // The finished screen goes, with its loader, as the system ends it.
        controller.pause().stop().destroy();
        // Only the outgoing call may remain in the call log.
        try (Cursor left = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, left.getCount());
            left.moveToFirst();
            assertEquals(CallLog.Calls.OUTGOING_TYPE, left.getInt(left.getColumnIndexOrThrow(CallLog.Calls.TYPE)));
        }
    }

    /** Taps a row as the list shows it: the adapter's bound view for that position. */
    private static void tapRow(ListView list, int position) {
        // Passing the adapter's own view and item id makes the click reach the item listener with
        // the same position and id a real tap would give.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
    }

    /**
     * Presses the positive button of the first DialogFragment among the activity's fragments, then
     * drains the main looper so the work it posts runs. Fails the test when no DialogFragment is
     * shown. The cast expects the dialog to be an AppCompat AlertDialog.
     */
    static void confirm(FragmentActivity activity) {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                ((androidx.appcompat.app.AlertDialog) ((DialogFragment) f).getDialog())
                        .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no dialog shown");
    }
}
