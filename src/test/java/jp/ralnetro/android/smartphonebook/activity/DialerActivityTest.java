/*
 * Checks the call intents DialerActivity starts: from digits typed on its keypad, from a prefix
 * chosen in SettingsStore, from a prefix imported at application start from older preferences, and
 * under the office-line rule for a logged-in KDDI session. Each call path presses btn_call, idles
 * the main looper, and then reads the next started activity from that activity's shadow, expecting
 * ACTION_CALL with a tel: uri.
 */
package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.account.UserSession;
import app.prefs.AccountProvider;
import app.server.CarrierType;
import app.settings.SettingsStore;
import jp.ralnetro.android.smartphonebook.R;
import options.AddOnOption;

@RunWith(RobolectricTestRunner.class)
public class DialerActivityTest {

    private Application app;

    @Before
    public void setUp() {
        // Every test starts from the application CallHistoryTest.phone returns, with contact-read
        // and call permissions granted.
        app = CallHistoryTest.phone(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
    }

    /**
     * Opens the dialer with the number preset through PHONE_NUMBER and presses call. The idle lets
     * the click's work run before the caller looks for a started activity.
     */
    private DialerActivity dial(String number) {
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class,
                new Intent(app, DialerActivity.class).putExtra("PHONE_NUMBER", number)).setup().get();
        dialer.findViewById(R.id.btn_call).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialer;
    }

    /**
     * Both the action and the whole uri string are compared, so a missing or extra prefix fails.
     */
    private static void assertCall(Intent call, String tel) {
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(tel, call.getData().toString());
    }

    // Each key types its own character: 0312345678 shows as typed and the call carries it.
    @Test
    public void typedDigitsShowAndGoToTheCall() {
        int[] keys = {R.id.btn_num0, R.id.btn_num1, R.id.btn_num2, R.id.btn_num3, R.id.btn_num4,
                R.id.btn_num5, R.id.btn_num6, R.id.btn_num7, R.id.btn_num8, R.id.btn_num9};
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class).setup().get();
        for (char digit : "0312345678".toCharArray()) {
            // digit - '0' turns each character into its key index. For example, '3' - '0' = 3
            // picks btn_num3.
            dialer.findViewById(keys[digit - '0']).performClick();
        }
        // The display must hold the ten digits exactly as typed, with no separators.
        assertEquals("0312345678", ((TextView) dialer.findViewById(R.id.tv_number_button)).getText().toString());
        dialer.findViewById(R.id.btn_call).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertCall(shadowOf(dialer).getNextStartedActivity(), "tel:0312345678");
    }

    // The prefix chosen in the settings goes in front of the dialled number.
    @Test
    public void callCarriesThePrefixFromTheSettings() {
        // ADD_184 is stored before the dialer is built, so the call becomes tel: + 184 +
        // 0312345678.
        SettingsStore.create(app).setAddPrefix(AddOnOption.ADD_184);
        DialerActivity dialer = dial("0312345678");
        assertCall(shadowOf(dialer).getNextStartedActivity(), "tel:1840312345678");
    }

    // An older version's "addresspreference" with ADD = "186" is imported at the app's start.
    @Test
    public void legacyPrefix186IsImportedAtTheStart() {
        // commit writes synchronously, so version 90 and ADD "186" are already stored when
        // app.onCreate runs the import again.
        app.getSharedPreferences("addresspreference", 0).edit().putInt("KEY_APP_VERSION", 90).putString("ADD", "186").commit();
        app.onCreate();
        DialerActivity dialer = dial("0312345678");
        assertCall(shadowOf(dialer).getNextStartedActivity(), "tel:1860312345678");
    }

    // On the au office line a number gets the office prefix, but a number on the restriction list
    // is dialled as it is, after the confirmation the settings ask for.
    @Test
    public void officeLineSkipsTheOfficePrefixForARestrictedNumber() {
        UserSession session = new UserSession();
        session.setState(UserSession.SessionState.LOGIN);
        session.setServer(CarrierType.KDDI);
        AccountProvider.saveSession(app, session);
        // A logged-in session on CarrierType.KDDI together with the au office number setting turns
        // the office prefix on.
        SettingsStore.create(app).setAuOfficeNumber(true);

        DialerActivity office = dial("0312345678");
        // The expected uri is the six digits 007726 followed by 0312345678.
        assertCall(shadowOf(office).getNextStartedActivity(), "tel:0077260312345678");

        // Each dial builds its own activity, so the two shadows' started-activity lists do not
        // mix.
        DialerActivity restricted = dial("171");
        // For 171, no call starts at first. A confirm dialog is shown instead.
        assertNull(shadowOf(restricted).getNextStartedActivity());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After OK, the call goes out with the number alone and no office prefix.
        assertCall(shadowOf(restricted).getNextStartedActivity(), "tel:171");
    }
}
