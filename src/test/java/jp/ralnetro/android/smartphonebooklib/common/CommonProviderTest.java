package jp.ralnetro.android.smartphonebooklib.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonProviderTest {

    private static final Uri LOGIN_SYNC = Uri.parse("content://jp.ralnetro.android.smartphonebook.provider.common/loginsync");

    // SettingsStore and ContactsManager keep their login and sync values in-process; the provider
    // that the system creates answers for the same store through a ContentResolver.
    @Test
    public void valuesWrittenAreReadBackThroughTheResolverAndAWriteReplacesTheKeysValue() {
        Application app = RuntimeEnvironment.getApplication();
        CommonProvider provider = new CommonProvider(app);
        assertNull(provider.getString("LOGIN_ID", null));
        assertTrue(provider.getBoolean("SYNC_MSG_DISP", true));
        provider.putString("LOGIN_ID", "user1");
        provider.putInt("SYNC_PERIODIC", 2);
        provider.putBoolean("SYNC_MSG_DISP", false);

        ContentResolver resolver = app.getContentResolver();
        ContentValues login = new ContentValues();
        login.put("key", "LOGIN_ID");
        login.put("str", "user2");
        resolver.update(LOGIN_SYNC, login, "key=?", new String[]{"LOGIN_ID"});
        try (Cursor c = resolver.query(LOGIN_SYNC, new String[]{"key", "str", "int"}, "key IN (?, ?)",
                new String[]{"LOGIN_ID", "SYNC_PERIODIC"}, "key")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("user2", c.getString(1));
            c.moveToNext();
            assertEquals(2, c.getInt(2));
        }

        CommonProvider reopened = new CommonProvider(app);
        assertEquals("user2", reopened.getString("LOGIN_ID", null));
        assertFalse(reopened.getBoolean("SYNC_MSG_DISP", true));
        assertEquals(Integer.valueOf(7), reopened.getInt("UNSET", 7));
    }
}
