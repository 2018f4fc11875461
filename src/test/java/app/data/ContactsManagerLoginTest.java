package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import auth.AccountHelper;
import stubs.ContactsProviderStub;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.account.ResultCode;
import app.account.UserSession;
import app.prefs.AccountProvider;
import app.server.CarrierType;
import jp.ralnetro.android.smartphonebook.common.SPBApplication;
import stubs.AddressBookServer;

/** Sign-in to the web address book through ContactsManager, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class ContactsManagerLoginTest {
    private AddressBookServer server;

    @Before
    public void startServer() throws Exception {
        Path data = Files.createTempFile("address-book", ".json");
        Files.copy(Path.of("stubs/address-book.json"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        server = new AddressBookServer(18080, data);
        server.start();
        // A device has an ANDROID_ID, which the app sends as the login's uuid
        Settings.Secure.putString(SPBApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** A change made in the server's data reaches the device by the next sync. */
    @Test
    public void aChangeOnTheServerReachesTheDevice() throws Exception {
        signInAndSync();
        Map<String, Object> contact = (Map<String, Object>) ((List<Object>) server.getData().get("contacts")).get(1);
        contact.put("name_last", "Sato");
        contact.put("time", "2030-01-01 00:00:00");
        sync(false);
        assertTrue(names().toString(), names().contains("Hanako Sato") && !names().contains("Hanako Suzuki"));
    }

    /** A full sync deletes the app's groups that the server no longer holds, and comes to its end. */
    @Test
    public void aFullSyncDropsGroupsTheServerNoLongerHolds() {
        signInAndSync();
        ((List<Object>) server.getData().get("groups")).remove(1);
        ContactsManager cm = ContactsManager.getInstance();
        Object sync = cm.syncIfNeeded(true);
        int percent = 0;
        for (int calls = 0; calls < 20 && percent < 100 && percent >= 0; calls++) {
            percent = cm.syncExecute2(sync);
        }
        assertEquals(100, percent);
        List<String> titles = new ArrayList<>();
        try (Cursor c = SPBApplication.getInstance().getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[] {"title"},
                "deleted = 0 AND account_type = ?", new String[] {AccountHelper.ACCOUNT_TYPE}, null)) {
            while (c.moveToNext()) {
                titles.add(c.getString(0));
            }
        }
        assertEquals(List.of("Sales"), titles);
    }

    /** Before an edit is saved the server is asked: a contact changed there since the device's copy is a conflict. */
    @Test
    public void aConflictIsAnsweredByTheServer() {
        signInAndSync();
        int contactId;
        try (Cursor c = SPBApplication.getInstance().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] {"contact_id"}, "data1 = ?", new String[] {"Hanako Suzuki"}, null)) {
            c.moveToFirst();
            contactId = c.getInt(0);
        }
        assertFalse(ContactsManager.getInstance().hasServerConflict(contactId));
        Map<String, Object> contact = (Map<String, Object>) ((List<Object>) server.getData().get("contacts")).get(1);
        contact.put("time", "2030-01-01 00:00:00");
        assertTrue(ContactsManager.getInstance().hasServerConflict(contactId));
    }

    /** Error 104 (the account is gone on the server) logs the device out and removes the server's contacts. */
    @Test
    public void error104LogsOutAndRemovesTheServersContacts() {
        signInAndSync();
        ((Map<String, Object>) server.getData().get("account")).put("disabled", Boolean.TRUE);
        assertEquals(null, ContactsManager.getInstance().downloadProfile());
        assertEquals(UserSession.SessionState.LOGOUT, AccountProvider.getSession(SPBApplication.getInstance()).getState());
        assertTrue(names().toString(), names().isEmpty());
    }

    private void signInAndSync() {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        // A group the device once had, so that the groups' row ids differ from the server's ids
        Uri groups = ContactsContract.Groups.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        ContentValues group = new ContentValues();
        group.put("title", "Old");
        SPBApplication.getInstance().getContentResolver().delete(SPBApplication.getInstance().getContentResolver().insert(groups, group), null, null);
        assertEquals(ResultCode.SUCCESS, ContactsManager.getInstance().loginWithSession("user@example.com", "password", CarrierType.NEOS));
        AccountHelper.addAccount(SPBApplication.getInstance(), "password", null);
        sync(true);
    }

    private static void sync(boolean full) {
        ContactsManager cm = ContactsManager.getInstance();
        Object sync = cm.syncIfNeeded(full);
        for (int percent = 0; sync != null && percent < 100 && percent >= 0; ) {
            percent = cm.syncExecute2(sync);
        }
    }

    /** The structured names of the app's account in the device's contacts. */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        try (Cursor c = SPBApplication.getInstance().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {"data1"},
                "mimetype = ? AND account_type = ?", new String[] {"vnd.android.cursor.item/name", AccountHelper.ACCOUNT_TYPE}, null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }
}
