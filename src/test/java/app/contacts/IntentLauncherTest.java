/*
 * Checks that IntentLauncher.launchByPrefix starts an ACTION_VIEW intent for text that begins with
 * a scheme the saved UserSession lists as a service, and only once the session is in LOGIN state.
 * The same session object is saved through AccountProvider twice: first without a login state,
 * then after setState(LOGIN). The second round of calls therefore runs against a logged-in
 * session.
 */
package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import app.account.UserSession;
import app.prefs.AccountProvider;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IntentLauncherTest {

    // A number that starts with a service's scheme opens that service's URL while logged in, and nothing otherwise.
    @Test
    public void textStartingWithAServiceSchemeOpensItsUrlOnlyWhileLoggedIn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserSession session = new UserSession();
        Map<String, String> services = new HashMap<>();
        services.put("chat", "chatapp://");
        session.setServices(services);
        AccountProvider.saveSession(activity, session);
        // The session is not in LOGIN state yet, so no activity may start even though the scheme
        // matches.
        IntentLauncher.launchByPrefix(activity, "chatapp://user/42");
        assertNull(shadowOf(activity).getNextStartedActivity());

        session.setState(UserSession.SessionState.LOGIN);
        AccountProvider.saveSession(activity, session);
        // A phone number matches no service scheme and returns false. The matching text returns
        // true and starts a view intent whose data is the whole text.
        assertFalse(IntentLauncher.launchByPrefix(activity, "090-1234-5678"));
        assertTrue(IntentLauncher.launchByPrefix(activity, "chatapp://user/42"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("chatapp://user/42", opened.getDataString());
    }
}
