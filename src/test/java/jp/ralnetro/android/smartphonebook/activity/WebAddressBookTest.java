/*
 * Drives the web address book end to end against AddressBookServer on port 18080, which serves a
 * fresh copy of stubs/address-book.json, on a device prepared by DeviceStart. loginFromFirstLaunch
 * goes through the first-launch dialog and LoginActivity and returns the login result to
 * StartupActivity. It then runs the requested sync through runSync, which binds SmartSyncService
 * the way the sync manager would. Tests check the contacts provider through rows, which is limited
 * to the app's account type, or the server's in-memory data after a further sync.
 */
package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import app.account.ResultCode;
import app.contact.AccountType;
import app.contacts2.ActionMenuDialog;
import app.contacts2.WebBrowserFragment;
import app.data.ContactsManager;
import app.server.CarrierType;
import auth.AccountHelper;
import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.syncAdapter.SmartSyncService;
import stubs.AddressBookServer;
import stubs.DeviceStart;

/** The web address book through the screens, with the server stand-in and the sync adapter's service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebAddressBookTest {
    /**
     * The avatar test replaces this with a restarted server, so stopServer stops whichever one is
     * current.
     */
    private AddressBookServer server;
    private Application app;
    /**
     * Kept so that a test can rewrite the served JSON before restarting the server.
     */
    private Path dataFile;

    @Before
    public void startServer() throws Exception {
        Path data = Files.createTempFile("address-book", ".json");
        // Tests and the server use a temporary copy, so stubs/address-book.json itself stays
        // unchanged and each test starts from the same data.
        Files.copy(Path.of("stubs/address-book.json"), data, StandardCopyOption.REPLACE_EXISTING);
        dataFile = data;
        server = new AddressBookServer(18080, data);
        server.start();
        app = DeviceStart.prepareDevice(DeviceStart.USER_GRANTS);
        // A known ANDROID_ID is set in Settings.Secure before anything launches.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void stopServer() {
        // Runs after failing tests too, so port 18080 is free when the next test starts a server.
        server.stop();
    }

    @Test
    public void loginFromTheFirstLaunchDialogBringsTheServersContactsAndGroups() throws Exception {
        loginFromFirstLaunch();
        // rows filters by the app's account type, so only contacts that came from the sync are
        // counted.
        List<String> names = rows(ContactsContract.Data.CONTENT_URI, "data1", "mimetype = 'vnd.android.cursor.item/name'");
        assertTrue(names.toString(), names.contains("Taro Yamada") && names.contains("Hanako Suzuki"));
        List<String> groups = rows(ContactsContract.Groups.CONTENT_URI, "title", null);
        assertTrue(groups.toString(), groups.contains("Sales") && groups.contains("Friends"));
    }

    @Test
    public void logoutFromTheMenuRemovesTheServersContacts() throws Exception {
        // loginFromFirstLaunch returns StartupActivity, and mainIntent takes the MainActivity
        // intent it started, which the test then builds itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent(loginFromFirstLaunch())).setup().get();
        DeviceStart.settle();
        // Checks that synced rows exist first, so the empty result at the end shows a real
        // removal.
        assertTrue(!rows(ContactsContract.RawContacts.CONTENT_URI, "_id", null).isEmpty());
        main.findViewById(R.id.menu_btn_material).performClick();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.action_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Menu entries are compared by identity with the enum constant; the click passes no
            // view.
            if (menu.getAdapter().getItem(i) == ActionMenuDialog.MenuAction.LOGOUT) {
                menu.performItemClick(null, i, i);
            }
        }
        DeviceStart.settle();
        // The logout asks for confirmation before anything is removed.
        confirm(main);
        // Removal can take several rounds, so the test settles up to five more times while rows
        // remain.
        for (int i = 0; i < 5 && !rows(ContactsContract.RawContacts.CONTENT_URI, "_id", null).isEmpty(); i++) {
            DeviceStart.settle();
        }
        // Comparing with an empty list puts any leftover ids into the failure message.
        assertEquals(new ArrayList<String>(), rows(ContactsContract.RawContacts.CONTENT_URI, "_id", null));
        assertEquals(new ArrayList<String>(), rows(ContactsContract.Groups.CONTENT_URI, "_id", null));
    }

    @Test
    public void theCompanyAddressBookShowsTheServersPage() {
        // The login and account creation happen without the screens, so the launch goes straight
        // to MainActivity.
        assertEquals(ResultCode.SUCCESS, ContactsManager.getInstance().loginWithSession("user@example.com", "password", CarrierType.NEOS));
        AccountHelper.addAccount(app, "password", null);
        MainActivity main = (MainActivity) DeviceStart.launch(app);
        // Picking CLOUD should replace the pager's fragment with WebBrowserFragment.
        main.onItemPicked(AccountType.CLOUD);
        DeviceStart.settle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.id_main_viewpager);
        assertTrue(String.valueOf(shown), shown instanceof WebBrowserFragment);
        // Reads the HTML that was handed to loadDataWithBaseURL on the web view.
        String page = shadowOf((WebView) main.findViewById(R.id.contacts_web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Company address book") && page.contains("Yamada Taro"));
    }

    /** The private contact Hanako, under an address id other than her device ids, gets a phone on the device. */
    @Test
    public void aDeviceEditOfAServerContactIsOnTheServerAfterTheNextSync() throws Exception {
        ((Map<String, Object>) ((List<?>) server.getData().get("contacts")).get(1)).put("address_id", "7");
        // The second server contact gets address_id 7 before login, so its synced raw contact
        // carries sync1 = '7' and is found by it here.
        loginFromFirstLaunch();
        DeviceContacts.addData(Long.parseLong(rows(ContactsContract.RawContacts.CONTENT_URI, "_id", "sync1 = '7'").get(0)),
                "vnd.android.cursor.item/phone_v2", "data1", "0901234567");
        // The second sync must send the phone added on the device up to the server's data.
        runSync(AccountManager.get(app).getAccountsByType(AccountHelper.ACCOUNT_TYPE)[0], new Bundle());
        assertTrue(server.getData().get("contacts").toString(), server.getData().get("contacts").toString().contains("0901234567"));
    }

    /** Friends (server id 2) is deleted on the server; the device had a group once, so Sales has row id 2. */
    @Test
    public void aGroupDeletedOnTheServerGoesFromTheDeviceAndNoOtherDoes() throws Exception {
        // The group is inserted and deleted through the sync-adapter URI before login, so later
        // groups get ids past it.
        Uri groups = ContactsContract.Groups.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        ContentValues group = new ContentValues();
        group.put("title", "Old");
        app.getContentResolver().delete(app.getContentResolver().insert(groups, group), null, null);
        loginFromFirstLaunch();
        Map<String, Object> friends = (Map<String, Object>) ((List<?>) server.getData().get("groups")).get(1);
        // Friends is flagged deleted, with a time value, in the server's in-memory data before the
        // second sync.
        friends.put("deleted", Boolean.TRUE);
        friends.put("time", "2021-01-01 00:00:00");
        runSync(AccountManager.get(app).getAccountsByType(AccountHelper.ACCOUNT_TYPE)[0], new Bundle());
        // Only non-deleted groups are read, and Sales must be the only one left.
        assertEquals(List.of("Sales"), rows(ContactsContract.Groups.CONTENT_URI, "title", "deleted = 0"));
    }

    /** The test's own data gains a customer contact with its photo, card front (photo_m) and back (photo_l). */
    @Test
    public void theAvatarOfACustomerContactShowsItsCardImages() throws Exception {
        // The customer contact and its Clients group are prepended by text replacement at the
        // openings of the two arrays, which relies on the file's exact "\"contacts\": [" spacing.
        // Photo widths are 10, 40 and 30.
        String json = Files.readString(dataFile)
                .replace("\"contacts\": [", "\"contacts\": [{\"address_id\": \"3\", \"time\": \"2020-01-01 00:00:00\", \"created_at\": \"2020-01-01 00:00:00\", "
                        + "\"customer_edit_flg\": \"0\", \"name_last\": \"Sato\", \"name_first\": \"Jiro\", \"photo_s\": \"" + png(10) + "\", "
                        + "\"photo_m\": \"" + png(40) + "\", \"photo_l\": \"" + png(30) + "\", \"group_list\": [{\"group_id\": \"3\", \"group_type\": \"4\"}]},")
                .replace("\"groups\": [", "\"groups\": [{\"group_id\": \"3\", \"group_name\": \"Clients\", \"group_type\": \"4\", \"edit_flg\": \"0\", "
                        + "\"time\": \"2020-01-01 00:00:00\", \"created_at\": \"2020-01-01 00:00:00\"},");
        Files.writeString(dataFile, json);
        // The server is restarted on the edited file so that the new contents are served.
        server.stop();
        server = new AddressBookServer(18080, dataFile);
        server.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent(loginFromFirstLaunch())).setup().get();
        DeviceStart.settle();
        main.onItemPicked(AccountType.CUSTOMER);
        DeviceStart.settle();

        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class)
                .putExtra("CONTACT_ID", Integer.parseInt(rows(ContactsContract.Data.CONTENT_URI, "contact_id", "data1 = 'Jiro Sato'").get(0)))).setup().get();
        DeviceStart.settle();
        detail.findViewById(R.id.imageAvatar).performClick();
        Intent shown = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(DisplayNameCardActivity.class.getName(), shown.getComponent().getClassName());
        // Contacts access is asked for again on the card screen and granted there (0 is granted).
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<DisplayNameCardActivity> controller = Robolectric.buildActivity(DisplayNameCardActivity.class, shown).setup();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        DeviceStart.settle();
        // Index 0 is the front from photo_m, 40 wide, and index 1 the back from photo_l, 30 wide,
        // matching the pager positions.
        int[] widths = {40, 30};
        // The second round follows a rotation, which recreates the screen.
        for (int round = 0; round < 2; round++) {
            if (round == 1) {
                controller.recreate();
                DeviceStart.settle();
                // After recreation, the back image is expected to be cached on disk under
                // name_card.
                assertTrue(new File(app.getCacheDir(), "name_card/back.bmp").exists());
            }
            DisplayNameCardActivity cards = controller.get();
            TabLayout tabs = cards.findViewById(R.id.image_tab_layout);
            assertEquals(app.getString(R.string.surface), tabs.getTabAt(0).getText().toString());
            assertEquals(app.getString(R.string.back), tabs.getTabAt(1).getText().toString());
            for (int page = 0; page < 2; page++) {
                ((ViewPager2) cards.findViewById(R.id.name_card_pager)).setCurrentItem(page, false);
                DeviceStart.settle();
                // FragmentStateAdapter tags each page fragment "f" plus its item id, which by
                // default equals the position.
                ImageView image = cards.getSupportFragmentManager().findFragmentByTag("f" + page).getView().findViewById(R.id.image_namecard);
                assertEquals(widths[page], ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
            }
        }
    }

    private static String png(int width) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 10-pixel-high bitmap whose only varying property is its width. PNG ignores the
        // quality of 0, and NO_WRAP keeps line breaks out of the JSON string.
        Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** The screen StartupActivity goes on to once the login's result is back. */
    private static Intent mainIntent(Activity startup) {
        // StartupActivity may start MainActivity only after queued work runs, so the test settles
        // between up to five checks.
        for (int i = 0; i < 5; i++) {
            Intent next = shadowOf(startup).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                return next;
            }
            DeviceStart.settle();
        }
        throw new AssertionError("MainActivity not started");
    }

    /** First launch without a syncing account, OK on the dialog, login with the stub's account, then the sync the app asks for. */
    private Activity loginFromFirstLaunch() throws Exception {
        // With the device account unsyncable, the start shows the no-account dialog that confirm
        // accepts.
        ContentResolver.setIsSyncable(new Account("user@example.com", "com.google"), ContactsContract.AUTHORITY, 0);
        FragmentActivity startup = (FragmentActivity) DeviceStart.launch(app);
        confirm(startup);
        ShadowActivity.IntentForResult asked = shadowOf(startup).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked.intent).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("user@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("password");
        login.findViewById(R.id.loginButton).performClick();
        // The login can show dialogs on the way, so each of up to ten rounds settles and then
        // confirms any dialog that is open.
        for (int i = 0; i < 10 && !login.isFinishing(); i++) {
            DeviceStart.settle();
            confirm(login);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The result is passed back with null data; only the result code is given to
        // StartupActivity.
        shadowOf(startup).receiveResult(asked.intent, Activity.RESULT_OK, null);
        DeviceStart.settle();

        Account account = AccountManager.get(app).getAccountsByType(AccountHelper.ACCOUNT_TYPE)[0];
        // The app's sync request is recorded for the account under this authority. Its extras are
        // reused so the sync runs as requested.
        ShadowContentResolver.Status requested = ShadowContentResolver.getStatus(account, "smartaddressbook.syncadapter");
        assertTrue(requested != null && requested.syncRequests > 0);
        runSync(account, requested.syncExtras);
        return startup;
    }

    /**
     * Plays the system's sync manager: binds the service the manifest names and starts its adapter,
     * again while the adapter's thread of the last sync has not yet ended (already in progress).
     */
    private void runSync(Account account, Bundle extras) throws Exception {
        // Binding with the SyncAdapter action yields the adapter's binder, which asInterface wraps
        // for direct calls.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(SmartSyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter")));
        SyncResult[] outcome = new SyncResult[1];
        do {
            CountDownLatch finished = new CountDownLatch(1);
            // startSync is called with the system uid as caller; the test's own uid is restored
            // right after, so later binder calls are unaffected.
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            adapter.startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult result) {
                    outcome[0] = result;
                    finished.countDown();
                }
            }, "smartaddressbook.syncadapter", account, extras);
            ShadowBinder.setCallingUid(Process.myUid());
            // onFinished releases the latch; a sync that takes longer than 60 seconds fails the
            // test.
            assertTrue(finished.await(60, TimeUnit.SECONDS));
        } while (outcome[0].syncAlreadyInProgress);
    }

    /** Presses the positive button of the dialog the screen shows. */
    private static void confirm(FragmentActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // Only dialogs backed by an AlertDialog are pressed, so other dialog fragments are
            // skipped rather than cast.
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() instanceof AlertDialog) {
                ((AlertDialog) ((DialogFragment) f).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        DeviceStart.settle();
    }

    /** One column of the app's account's rows in the device's contacts. */
    private List<String> rows(Uri uri, String column, String where) {
        List<String> values = new ArrayList<>();
        // The account-type filter always applies. An extra condition is joined with AND without
        // parentheses, so a caller's OR would change its meaning.
        try (Cursor c = app.getContentResolver().query(uri, new String[] {column},
                "account_type = ?" + (where == null ? "" : " AND " + where), new String[] {AccountHelper.ACCOUNT_TYPE}, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }
}
