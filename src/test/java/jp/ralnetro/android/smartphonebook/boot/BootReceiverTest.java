/*
 * Delivers a boot-completed intent straight to BootReceiver.onReceive, then checks that unique
 * work "smartphonebook_alert" has an ENQUEUED entry and that the settings store's birthday day is
 * today's date as a yyyyMMdd integer. WorkManager is initialised with a direct executor first,
 * because the receiver queues work.
 */
package jp.ralnetro.android.smartphonebook.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.settings.SettingsStore;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BootReceiverTest {

    // After a reboot the birthday alert is queued again and today is recorded as handled.
    @Test
    public void bootQueuesTheBirthdayAlertAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(app, new Configuration.Builder().setExecutor(Runnable::run).build());
        }
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        boolean queued = false;
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork("smartphonebook_alert").get()) {
            // |= makes any one enqueued entry enough; entries in other states never reset the
            // flag.
            queued |= info.getState() == WorkInfo.State.ENQUEUED;
        }
        assertTrue(queued);
        // yyyyMMdd packs a four-digit year followed by a zero-padded two-digit month and day,
        // giving an eight-digit int that is compared with the stored value.
        int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()));
        assertEquals(today, SettingsStore.create(app).getBirthdayProcday());
    }
}
