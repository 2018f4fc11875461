/*
 * Receives a phone number or email address shared from another app and opens EditActivity
 * prefilled with it, then closes itself. onCreate first checks a gate: login state for one
 * specific package name, or the first-run flag for every other build. If the gate fails, a dialog
 * appears whose buttons only finish the activity, and the incoming data is never read. Otherwise
 * handleIncomingData looks in the intent extras for a phone number first, then an email address.
 */
package jp.ralnetro.android.smartphonebook.activity;

import base.BaseActivity;

import app.data.ContactsManager;

import app.account.UserSession;

import app.settings.SettingsStore;

import app.contacts2.ConfirmDialogFragment;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import jp.ralnetro.android.smartphonebook.R;

public class RegisterAddressCooperationActivity extends BaseActivity {

    /**
     * A phone number takes precedence over an email address. Whichever is found first opens
     * EditActivity, and this activity finishes so it does not stay behind it.
     */
    private void handleIncomingData() {
        String phone = extractString(getIntent().getExtras(), "phone_type", "phone", "data1");
        if (phone != null) {
            // Hyphens are stripped, so 090-1234-5678 becomes 09012345678.
            phone = phone.replaceAll("-", "");

            Intent intent = new Intent(this, EditActivity.class);
            intent.putExtra("PHONE_NUMBER", phone);
            startActivity(intent);
            finish();
            return;
        }

        String mail = extractString(getIntent().getExtras(), "email_type", "email", "data1");
        if (mail != null) {
            Intent intent = new Intent(this, EditActivity.class);
            intent.putExtra("MAIL_ADDRESS", mail);
            startActivity(intent);
            finish();
            return;
        }

        // Neither value was found, so a long toast is shown and the activity closes.
        Toast.makeText(this, "正しく情報を連携できませんでした",
                Toast.LENGTH_LONG).show();
        finish();
    }

    private void showRegistrationDialog() {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setOkOnlyArgsWithCancel(getString(R.string.str_dialog_contacts_register_confirm_title),
                getString(R.string.str_dialog_contacts_register_confirm_msg),
                new ConfirmDialogFragment.OkOnlyListener() {
                    @Override
                    public void onOk() {
                        finish();
                    }
                },
                new ConfirmDialogFragment.CancelListener() {
                    @Override
                    public void onCancel() {
                        finish();
                    }
                });
        fragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Returns the extra stored under dataKey as a string, or null when the intent has no extras or
     * that entry is missing. Reading it as a CharSequence also accepts plain String extras.
     */
    private String extractString(Bundle extras, String mimeKey, String dataKey, String valueKey) {
        if (extras == null) return null;
        CharSequence cs = extras.getCharSequence(dataKey);
        if (cs == null) return null;

        return cs.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For this one package name the gate is the user's login state; every other build uses the
        // first-run flag. When the gate fails, only the registration dialog is shown.
        if (getPackageName().equals("jp.ralnetro.android.smartphonebook.kajima")) {
            if (!ContactsManager.getInstance().getLoginStatus().equals(UserSession.SessionState.LOGIN)) {
                showRegistrationDialog();
                return;
            }
        } else {
            SettingsStore store = SettingsStore.create(this);
            if (store.isFirstRun()) {
                showRegistrationDialog();
                return;
            }
        }
        handleIncomingData();
    }
}
