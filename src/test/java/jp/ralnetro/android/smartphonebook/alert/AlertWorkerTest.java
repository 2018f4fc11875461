/*
 * Runs the birthday AlertWorker once against a stub contacts provider that holds three birthdays:
 * two fall today, one with its year and one without, and one falls tomorrow. The test then checks
 * that exactly two notifications are posted, that they name today's two contacts, and that unique
 * work "smartphonebook_alert" holds one entry. Setup happens in a fixed order before the worker is
 * built: the provider stub is registered, WorkManager is initialised with a direct executor,
 * ContactsManager is initialised and the birthday setting is switched on.
 */
package jp.ralnetro.android.smartphonebook.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.provider.ContactsContract;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;

import app.data.ContactsManager;
import app.settings.SettingsStore;
import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlertWorkerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The pattern writes the date as stored: "1990-MM-dd", or "--MM-dd" for a birthday without its year. */
    private void addContactWithBirthday(String name, String pattern, Calendar day) throws Exception {
        // The year is a literal, so only month and day come from the calendar; for the third day
        // of January, "1990-MM-dd" gives "1990-01-03" and "--MM-dd" gives "--01-03". Locale.US
        // keeps the digits ASCII.
        String date = new SimpleDateFormat(pattern, Locale.US).format(day.getTime());
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue("account_name", "user@example.com").withValue("account_type", "com.google").build());
        // The back reference 0 puts the id returned by the first insert, the raw contact, into
        // raw_contact_id; the event row below is linked the same way.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/name").withValue("data1", name).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/contact_event").withValue("data1", date)
                .withValue("data2", ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY).build());
        // The batch goes to whatever provider is registered under ContactsContract.AUTHORITY, so
        // the stub must be set up before this helper is called.
        app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    // The daily run notifies the contacts whose birthday is today, with or without its year, and no
    // one else, then waits for midnight.
    @Test
    public void dailyRunNotifiesOnlyTodaysBirthdays() throws Exception {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        // WorkManager.initialize throws if called a second time in the same process, hence the
        // guard; the Runnable::run executor runs queued work on the calling thread.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(app, new Configuration.Builder().setExecutor(Runnable::run).build());
        }
        ContactsManager.initialize(app);
        SettingsStore.create(app).setBirthdayNotification(true);
        Calendar today = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        // add rolls over month and year ends, so on the last day of a month tomorrow is the first
        // of the next.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        addContactWithBirthday("Hanako", "1990-MM-dd", today);
        addContactWithBirthday("Jiro", "--MM-dd", today);
        addContactWithBirthday("Taro", "1990-MM-dd", tomorrow);

        Executor direct = Runnable::run;
        // The parameters are built by hand so doWork can be called directly with a fresh id, empty
        // input and no tags; the direct executor also backs the task executor, so nothing is
        // deferred to another thread.
        AlertWorker worker = new AlertWorker(app, new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.<String>emptyList(), new WorkerParameters.RuntimeExtras(), 0, 0, direct,
                new WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(), null, null));
        assertEquals(ListenableWorker.Result.success(), worker.doWork());

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Two notifications: Hanako and Jiro match today, while Taro, whose birthday is tomorrow,
        // must not be notified.
        assertEquals(2, shown.size());
        // Both texts are joined so the check holds whichever order the notifications were posted
        // in; the joined string is also the failure message.
        String texts = shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT) + " " + shown.get(1).extras.getCharSequence(Notification.EXTRA_TEXT);
        assertTrue(texts, texts.contains("Hanako") && texts.contains("Jiro"));
        // get() blocks on the future, which is already complete because of the direct executor.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("smartphonebook_alert").get().size());
    }
}
