/*
 * Runs the three password screens in order against one SettingsStore, each step relying on what
 * the step before stored. Registration saves the password "1234" together with a question and an
 * answer, and its save button is enabled only once all three fields are filled. The change screen
 * replaces the password only when the old one matches. The reset screen shows the stored question
 * and clears both the password and the question once the answer matches exactly.
 */
package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.settings.SettingsStore;
import jp.ralnetro.android.smartphonebook.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecretPasswordTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setText notifies the field's TextWatchers just as typing does, so input-driven state such as
     * the save button's follows these calls.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    // Register (4 digits, question, answer), change only with the old password, reset through the answer.
    @Test
    public void registeredPasswordIsChangedWithTheOldOneAndResetThroughTheAnswer() {
        SettingsStore settings = SettingsStore.create(app);

        SecretPasswordRegistActivity regist = Robolectric.buildActivity(SecretPasswordRegistActivity.class).setup().get();
        Button save = regist.findViewById(R.id.savebtn);
        type(regist, R.id.pwedit, "1234");
        type(regist, R.id.secretQuestionEdit, "pet");
        // With the answer still empty, save stays disabled; filling the answer is what enables it.
        assertFalse(save.isEnabled());
        type(regist, R.id.secretAnswerEdit, "tama");
        assertTrue(save.isEnabled());
        save.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(regist).getResultCode());
        assertEquals("1234", settings.getSecretPassword());
        assertEquals("pet", settings.getSecretQuestion());

        SecretPasswordChangeActivity change = Robolectric.buildActivity(SecretPasswordChangeActivity.class).setup().get();
        type(change, R.id.oldpwedit, "9999");
        type(change, R.id.newpwedit, "5678");
        change.findViewById(R.id.savebtn).performClick();
        // A wrong old password leaves the screen open and the stored password unchanged.
        assertFalse(change.isFinishing());
        assertEquals("1234", settings.getSecretPassword());
        type(change, R.id.oldpwedit, "1234");
        type(change, R.id.newpwedit, "5678");
        change.findViewById(R.id.savebtn).performClick();
        assertTrue(change.isFinishing());
        assertEquals("5678", settings.getSecretPassword());

        // READ_CONTACTS is granted before the reset screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        SecretPasswordResetActivity reset = Robolectric.buildActivity(SecretPasswordResetActivity.class).setup().get();
        assertEquals("pet", ((TextView) reset.findViewById(R.id.text_hint)).getText().toString());
        // The answer with a capital first letter is refused, so the comparison is case-sensitive.
        type(reset, R.id.et_input_secret_answer, "Tama");
        reset.findViewById(R.id.bt_confirm).performClick();
        assertFalse(reset.isFinishing());
        assertEquals("5678", settings.getSecretPassword());
        type(reset, R.id.et_input_secret_answer, "tama");
        reset.findViewById(R.id.bt_confirm).performClick();
        assertTrue(reset.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
        // A successful reset leaves both the stored password and the question empty, and the
        // screen ends with RESULT_OK.
        assertEquals("", settings.getSecretPassword());
        assertEquals("", settings.getSecretQuestion());
    }
}
