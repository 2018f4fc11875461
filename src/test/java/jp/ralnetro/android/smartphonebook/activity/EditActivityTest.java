package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.data.ContactsManager;
import jp.ralnetro.android.smartphonebook.R;
import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
        ContactsManager.init(app);
    }

    // Saving a new contact with nothing entered shows the "nothing entered" notice instead of saving.
    @Test
    public void emptyNewContactIsNotSaved() throws Exception {
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent(app, EditActivity.class)).setup().get();
        edit.findViewById(R.id.button_save).performClick();
        Dialog shown = null;
        for (int i = 0; i < 250 && shown == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            shown = ShadowDialog.getLatestDialog();
        }

        TextView message = shown.findViewById(android.R.id.message);
        assertEquals(app.getString(2131755370), message.getText().toString());
        assertTrue(!edit.isFinishing());
    }
}
