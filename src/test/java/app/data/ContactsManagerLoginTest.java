package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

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
public class ContactsManagerLoginTest {
    private AddressBookServer server;

    @Before
    public void startServer() throws Exception {
        Path data = Files.createTempFile("address-book", ".json");
        Files.copy(Path.of("stubs/address-book.json"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        server = new AddressBookServer(18080, data);
        server.start();
        // The manager is a process-wide singleton: each test's application gets its own
        java.lang.reflect.Field instance = ContactsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ContactsManager.initialize(SPBApplication.getInstance());
        // A device has an ANDROID_ID, which the app sends as the login's uuid
        Settings.Secure.putString(SPBApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneSignsIn() {
        ContactsManager cm = ContactsManager.getInstance();
        assertEquals(ResultCode.ERROR_CODE_100, cm.loginWithSession("user@example.com", "wrong", CarrierType.NEOS));
        assertEquals(UserSession.SessionState.NONE, AccountProvider.getSession(SPBApplication.getInstance()).getState());

        assertEquals(ResultCode.SUCCESS, cm.loginWithSession("user@example.com", "password", CarrierType.NEOS));
        UserSession session = AccountProvider.getSession(SPBApplication.getInstance());
        assertEquals(UserSession.SessionState.LOGIN, session.getState());
        assertEquals("user@example.com", session.getId());
    }

    /** After sign-in the sync brings the server's contacts into the device's contacts under the app's account. */
    @Test
    public void syncBringsTheServersContacts() {
        Context app = SPBApplication.getInstance();
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        ContactsManager cm = ContactsManager.getInstance();
        assertEquals(ResultCode.SUCCESS, cm.loginWithSession("user@example.com", "password", CarrierType.NEOS));
        AccountHelper.addAccount(app, "password", null);

        Object sync = cm.syncIfNeeded(true);
        for (int percent = 0; percent < 100 && percent >= 0; ) {
            percent = cm.syncExecute2(sync);
        }
        List<String> names = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {"data1"},
                "mimetype = ? AND account_type = ?", new String[] {"vnd.android.cursor.item/name", AccountHelper.ACCOUNT_TYPE}, null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        assertTrue(names.toString(), names.toString().contains("Yamada") && names.toString().contains("Suzuki"));
    }
}
