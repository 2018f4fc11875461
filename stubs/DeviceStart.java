/*
 * The device for the README's start command: Robolectric plays a user's phone and this class does
 * the host's part of a launch, no more. It registers the contacts and call-log stand-ins, adds one
 * device account (type com.google) that syncs contacts, grants the permissions a user would grant,
 * then taps the launcher icon (StartupActivity with the launcher intent) and lets the program go
 * on by itself: each activity the program starts is brought up as the system would. At the end it
 * prints what the screen shows (the activity, a dialog's texts, the texts of the visible views) and
 * writes a PNG of the screen to target/screen.png.
 * Run: mvn -B -q test -Dtest=DeviceStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceStart {

    public static final String[] USER_GRANTS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS};

    /** Readies the device: the host's providers, one syncing account, the user's grants. */
    public static Application prepareDevice(String... grants) {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProviderStub.class, CallLog.AUTHORITY);
        Account account = new Account("user@example.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        shadowOf(app).grantPermissions(grants);
        // A device starts the app's own providers with its process (WorkManager's start among them)
        try {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(
                    app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                app.getContentResolver().acquireContentProviderClient(provider.authority.split(";")[0]).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return app;
    }

    /**
     * Taps the launcher icon and follows the program until it stops starting activities. A screen
     * of the system that asks for a result (the default phone app request) is answered as a user
     * who declines it.
     */
    public static Activity launch(Application app) {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity current = startActivity(launcher);
        for (int quiet = 0; quiet < 4; ) {
            settle();
            ShadowActivity.IntentForResult next = shadowOf(current).getNextStartedActivityForResult();
            if (next == null) {
                quiet++;
            } else if (next.intent.getComponent() != null
                    && next.intent.getComponent().getPackageName().equals(app.getPackageName())) {
                current = startActivity(next.intent);
                quiet = 0;
            } else if (next.requestCode >= 0) {
                shadowOf(current).receiveResult(next.intent, Activity.RESULT_CANCELED, null);
                quiet = 0;
            }
        }
        return current;
    }

    /**
     * Ends the app's process after a test, as a phone starts a new one for the next launch: the
     * WorkManager that the process started goes with it, and so do the file provider's paths,
     * which Robolectric gives each test in another folder.
     */
    public static void endProcess() {
        try {
            for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
                Field field = WorkManagerImpl.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((java.util.Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static Activity startActivity(Intent intent) {
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the program's threads and the main looper run for a while, as time passes on a phone. */
    public static void settle() {
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the screen shows: a dialog on top if there is one, else the activity's views. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("activity: " + activity.getClass().getSimpleName() + "\n");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                    dialog = ((DialogFragment) f).getDialog();
                }
            }
        }
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        } else {
            texts(activity.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream file = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }

    @Test
    public void start() throws Exception {
        Activity screen = launch(prepareDevice(USER_GRANTS));
        System.out.println(describe(screen));
        screenshot(screen, "target/screen.png");
        System.out.println("screen: target/screen.png");
    }
}
