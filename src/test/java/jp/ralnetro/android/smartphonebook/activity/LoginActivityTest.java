/*
 * Drives the two login screens under Robolectric against a local AddressBookServer, which is
 * started before each test on a temporary copy of the JSON data and stopped after it. Setup also
 * writes a fixed ANDROID_ID into the secure settings and clears ContactsManager's static instance
 * by reflection before initializing it again, and teardown clears it once more. The tests act on
 * the screen, then poll by sleeping on the test thread and, where needed, advancing the main
 * looper until the asynchronous outcome appears. They finish by checking the shown message or the
 * session that AccountProvider holds.
 */
package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.account.UserSession;
import app.contacts2.ConfirmDialogFragment;
import app.data.ContactsManager;
import app.prefs.AccountProvider;
import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.common.SPBApplication;
import stubs.AddressBookServer;

/** The login screen against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private AddressBookServer server;

    @Before
    public void startServer() throws Exception {
        // The server gets a fresh per-test file instead of stubs/address-book.json itself;
        // REPLACE_EXISTING is required because createTempFile has already created the target, and
        // Files.copy would otherwise throw FileAlreadyExistsException.
        Path data = Files.createTempFile("address-book", ".json");
        Files.copy(Path.of("stubs/address-book.json"), data, StandardCopyOption.REPLACE_EXISTING);
        server = new AddressBookServer(18080, data);
        server.start();
        // The ANDROID_ID is set before any screen is built, so whatever reads it during login sees
        // this value.
        Settings.Secure.putString(SPBApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // The manager is a process-wide singleton: each test's application gets its own
        java.lang.reflect.Field instance = ContactsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Passing null as the target works because the field is static; initialize below then
        // builds the manager on this test's application.
        instance.set(null, null);
        ContactsManager.initialize(SPBApplication.getInstance());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // Later tests start their own manager on their own application
        java.lang.reflect.Field instance = ContactsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void aWrongPasswordShowsItsMessage() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist and the
        // button can be clicked at once.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity screen = controller.get();
        ((EditText) screen.findViewById(R.id.username)).setText("user@example.com");
        ((EditText) screen.findViewById(R.id.password)).setText("wrong");
        screen.findViewById(R.id.loginButton).performClick();
        Dialog shown = null;
        // Polls up to 50 rounds: each sleeps 100 ms of real time so the request can be answered,
        // then runs main-looper tasks due within 300 ms of shadow time, and stops once a
        // ConfirmDialogFragment has a dialog; if none appears, shown stays null and the assertion
        // throws.
        for (int i = 0; i < 50 && shown == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // Round 30 comes after about 3 s of sleeping, so the screen is paused and resumed only
            // when no dialog has been found by then.
            if (i == 30) {
                // A message that came while the screen was in the background is shown on return
                controller.pause().resume();
            }
            // Every fragment is scanned each round; if several ConfirmDialogFragments exist, the
            // last one listed supplies the dialog.
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f instanceof ConfirmDialogFragment) {
                    shown = ((ConfirmDialogFragment) f).getDialog();
                }
            }
        }
        // The text is read from the dialog's standard android.R.id.message view and compared with
        // the string resource fetched from the screen by that numeric id.
        assertEquals(screen.getString(2131755285), ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        // A refused login must leave the session in NONE, not a partial state.
        assertEquals(UserSession.SessionState.NONE, AccountProvider.getSession(screen).getState());
    }

    @Test
    public void kbiHomePageCookiesSignIn() throws Exception {
        // Only the web client callbacks are driven by hand; no page is loaded in the WebView.
        KbiLoginActivity screen = Robolectric.buildActivity(KbiLoginActivity.class).setup().get();
        android.webkit.WebView web = screen.findViewById(R.id.simpleWebView);
        // A window that the page's script opens, with no link tapped, opens nothing.
        assertFalse(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, false, null));
        // The cookies are set on the server's /home URL, the same URL that onPageFinished reports
        // below.
        String home = screen.getString(R.string.address_book_server_url) + "/home";
        // The login id cookie value is URL-encoded, with the at sign written as %40.
        android.webkit.CookieManager.getInstance().setCookie(home, "user_login_id=user%40example.com");
        android.webkit.CookieManager.getInstance().setCookie(home, "api_token=token-1");
        shadowOf(web).getWebViewClient().onPageFinished(web, home);
        // This loop only sleeps and never idles the main looper, so it ends early only if the
        // session reaches LOGIN without any main-looper task being run; it gives up after about 5
        // s.
        for (int i = 0; i < 50 && AccountProvider.getSession(screen).getState() != UserSession.SessionState.LOGIN; i++) {
            Thread.sleep(100);
        }
        assertEquals(UserSession.SessionState.LOGIN, AccountProvider.getSession(screen).getState());
        assertEquals(UserSession.AccountType.KBI, AccountProvider.getSession(screen).getAccountType());
        // The stored token equals the api_token cookie value, and the account type is KBI.
        assertEquals("token-1", AccountProvider.getSession(screen).getToken());
    }
}
