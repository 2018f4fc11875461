/*
 * Checks that SettingsStore values persist across instances made by create, and that
 * isLaunchedBefore and isFirstRun read one flag from opposite sides. It also checks that
 * BackgroundTasks keeps its current type when handed PROFILE, and that AddOnOption prefixes and
 * the export charset follow what the settings store holds.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.contact.AccountType;
import options.AddOnOption;
import options.CharsetType;
import tasks.BackgroundTasks;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsStoreTest {

    /**
     * Every create call uses this same application context, which is how a new instance sees
     * values set through an earlier one.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    // The start screen asks isLaunchedBefore, the rest of the app FIRST_RUN: one flag.
    @Test
    public void launchedBeforeIsTheFirstRunFlagSeenFromTheOtherSide() {
        SettingsStore settings = SettingsStore.create(context);
        assertTrue(settings.isFirstRun());
        assertFalse(settings.isLaunchedBefore());
        // Setting launched-before on one instance makes a fresh instance report that this is not
        // the first run.
        settings.setLaunchedBefore(true);
        assertFalse(SettingsStore.create(context).isFirstRun());
    }

    @Test
    public void defaultTabIsKeptAndProfileNeverBecomesTheCurrentBook() {
        SettingsStore settings = SettingsStore.create(context);
        assertEquals(AccountType.DEVICE, settings.getDefaultDbTab());
        settings.setDefaultDbTab(AccountType.SHARE);
        assertEquals(AccountType.SHARE, SettingsStore.create(context).getDefaultDbTab());

        BackgroundTasks tasks = BackgroundTasks.getInstance();
        tasks.setDbType(AccountType.CUSTOMER);
        // Setting PROFILE after CUSTOMER must leave CUSTOMER as the current type.
        tasks.setDbType(AccountType.PROFILE);
        assertEquals(AccountType.CUSTOMER, tasks.getAccountType());
    }

    @Test
    public void userPrefixOptionDialsTheStoredPrefixAndExportUsesTheChosenCharset() {
        SettingsStore settings = SettingsStore.create(context);
        // Stored prefixes are read by position: ADD_USER_PREFIX2 gets the second entry, and
        // ADD_USER_PREFIX5 gets an empty string because no fifth entry was stored.
        settings.setUserPrefix(new String[] {"0033", "0088"});
        assertEquals("0088", AddOnOption.ADD_USER_PREFIX2.getPrefix(context));
        assertEquals("", AddOnOption.ADD_USER_PREFIX5.getPrefix(context));
        // The option from fromValue(1) is expected to give 184 even though no such prefix was
        // stored.
        assertEquals("184", AddOnOption.fromValue(1).getPrefix(context));

        // Shift_JIS is the export charset before any is chosen; after setContactExport, a new
        // instance reports UTF-8.
        assertEquals("Shift_JIS", settings.getContactExport().getCharsetName());
        settings.setContactExport(CharsetType.UTF_8);
        assertEquals("UTF-8", SettingsStore.create(context).getContactExport().getCharsetName());
    }
}
