/*
 * Forwards to SelectDataActivity with function type 1 and relays its result code and data back to
 * this activity's caller. Under one fixed client package name it forwards only when
 * ContactsManager reports a LOGIN session state; under other package names it forwards once
 * SettingsStore says first run is over. When the condition fails, a dialog is shown whose OK and
 * cancel both just finish the activity.
 */
package jp.ralnetro.android.smartphonebook.activity;

import base.BaseActivity;
import app.data.ContactsManager;
import app.account.UserSession;
import app.settings.SettingsStore;
import app.contacts2.ConfirmDialogFragment;
import app.contacts2.RequestCodeContract;

import android.content.Intent;
import android.os.Bundle;

public class PhoneSelectCooperationActivity extends BaseActivity {
    /**
     * Both buttons finish, so whichever one the user taps ends the flow without a result being
     * set.
     */
    private void showFinishDialog() {
        ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();

        confirmDialog.setOkOnlyArgsWithCancel(
            getString(2131755622),
            getString(2131755392),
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
            }
        );
        confirmDialog.show(getSupportFragmentManager(), "");
    }

    @Override
    protected void handleActivityResult(RequestCodeContract.Result result) {
        // Whatever SelectDataActivity returns, including a cancel, is passed on unchanged and this
        // screen closes.
        setResult(result.getResultCode(), result.getData());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved state means the activity was recreated after the child had already been
        // launched, so launching again would start a second SelectDataActivity.
        if (savedInstanceState != null) {
            // 再生成時は何もしない
            return;
        }

        if (getPackageName().equals("jp.example.android.smartphonebook.client")) {
            if (ContactsManager.getInstance().getLoginStatus().
                equals(UserSession.SessionState.LOGIN)) {
                Intent intent = new Intent(this, SelectDataActivity.class);
                // Function type 1 is the only difference from the mail variant, which passes 0;
                // request code 0 is the same in both.
                intent.putExtra("EXTRA_KEY_FUNC_TYPE", 1);
                intent.putExtra("EXTRA_KEY_REQUEST_CODE", 0);
                resultLauncher.launch(intent);
            } else {
                // 未ログインの場合
                showFinishDialog();
            }
        } else {
            if (SettingsStore.create(this).isFirstRun()) {
                showFinishDialog();
            } else {
                Intent intent = new Intent(this, SelectDataActivity.class);
                intent.putExtra("EXTRA_KEY_FUNC_TYPE", 1);
                intent.putExtra("EXTRA_KEY_REQUEST_CODE", 0);
                resultLauncher.launch(intent);
            }
        }
    }
}
