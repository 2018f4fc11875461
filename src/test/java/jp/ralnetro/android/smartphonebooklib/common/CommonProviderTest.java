package jp.ralnetro.android.smartphonebooklib.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonProviderTest {

    // SettingsStore and ContactsManager keep their login and sync values here in-process.
    @Test
    public void valuesWrittenAreReadBackAndAWriteReplacesTheKeysValue() {
        CommonProvider provider = new CommonProvider(RuntimeEnvironment.getApplication());
        assertNull(provider.getString("LOGIN_ID", null));
        assertTrue(provider.getBoolean("SYNC_MSG_DISP", true));

        provider.putString("LOGIN_ID", "user1");
        provider.putString("LOGIN_ID", "user2");
        provider.putInt("SYNC_PERIODIC", 2);
        provider.putBoolean("SYNC_MSG_DISP", false);

        CommonProvider reopened = new CommonProvider(RuntimeEnvironment.getApplication());
        assertEquals("user2", reopened.getString("LOGIN_ID", null));
        assertEquals(Integer.valueOf(2), reopened.getInt("SYNC_PERIODIC", 0));
        assertFalse(reopened.getBoolean("SYNC_MSG_DISP", true));
        assertEquals(Integer.valueOf(7), reopened.getInt("UNSET", 7));
    }
}
