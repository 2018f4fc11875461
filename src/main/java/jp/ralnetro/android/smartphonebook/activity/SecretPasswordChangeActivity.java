/*
 * Replaces the stored four-digit secret password after the user enters the current one. Each of
 * the two fields calls updateSaveButtonState on every edit, which enables save only when both hold
 * exactly four characters. Save then compares the old entry with SettingsStore before writing the
 * new one. Back and the cancel button always ask before discarding, whatever has been typed.
 */
package jp.ralnetro.android.smartphonebook.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import base.BaseActivity;
import app.contact.AccountType;
import options.DisplayColor;
import app.contacts2.ConfirmDialogFragment;
import jp.ralnetro.android.smartphonebook.R;
import app.settings.SettingsStore;
import tasks.BackgroundTasks;

public class SecretPasswordChangeActivity extends BaseActivity {

    private EditText mOldPwField;
    private EditText mNewPwField;
    private Button mSaveBtn;

    private SettingsStore mSettings;

    /**
     * True when the display colour's value equals NORMAL. It only selects how the save button is
     * skinned.
     */
    private boolean mNormalMode;
    private DisplayColor mAccountType;

    private void loadSecretState() {
        mSettings = SettingsStore.create(this);
        mAccountType = mSettings.getDisplayColor();
        if (mAccountType.getValue().equals(DisplayColor.NORMAL.getValue())) {
            mNormalMode = true;
        } else {
            mNormalMode = false;
        }
        setupViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_spchange);

        // Loads settings and wires the views, so it must follow setContentView.
        loadSecretState();
    }

    /**
     * OK closes the screen with no result set. Cancel keeps the typed input.
     */
    private void showDiscardDialog(){
        String title = getResources().getString(R.string.runrun);
        String contents = getResources().getString(R.string.nigemono);
        ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
        confirmDialog.setOkCancelArgs(title, contents, new ConfirmDialogFragment.OkCancelListener() {
            @Override
            public void onPositiveClick() {
                finish();
            }
            @Override
            public void onNegativeClick() {
            }
        });
        confirmDialog.show(getSupportFragmentManager(), "");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed on key-up and always routed to the discard dialog. Key-down
                // goes to the default dispatch.
                if (action == KeyEvent.ACTION_UP) {
                    showDiscardDialog();
                    return true;
                }
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    private void setupViews(){
        mOldPwField = (EditText)findViewById(R.id.oldpwedit);
        mOldPwField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSaveButtonState();
            }
        });

        // パスワードフィールド
        mNewPwField = (EditText)findViewById(R.id.newpwedit);
        mNewPwField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSaveButtonState();
            }
        });

        //保存ボタン
        mSaveBtn = findViewById(R.id.savebtn);
        // Save starts disabled because both fields begin empty. The watchers enable it once both
        // reach four characters.
        mSaveBtn.setEnabled(false);
        if (mNormalMode) {
            AccountType bookType = BackgroundTasks.getInstance().getAccountType();
            switch (bookType) {
                case PRIVATE:
                    mSaveBtn.setBackgroundResource(R.drawable.btn_private);
                    break;
                case SHARE:
                    mSaveBtn.setBackgroundResource(R.drawable.btn_share);
                    break;
                default:
                    break;
            }
        } else {
            mSaveBtn.setBackgroundResource(R.drawable.btn_share);
        }
        // 保存ボタン押下処理
        mSaveBtn.setOnClickListener(new 	View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldText = mOldPwField.getText().toString();
                String newText = mNewPwField.getText().toString();

                // The new password is saved only when the old entry matches the stored one exactly
                // and the new one is four characters. The length check repeats the rule that
                // enables the button.
                if (oldText.equals(mSettings.getSecretPassword())
                        && newText.length() == 4) {
                    mSettings.setSecretPassword(newText);
                    SecretPasswordChangeActivity.this.finish();

                } else {
                    String title = getResources().getString(R.string.worning);
                    String contents = getResources().getString(R.string.passwordError);
                    ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                    confirmDialog.setOkOnlyArgs(title, contents, new ConfirmDialogFragment.OkOnlyListener() {
                        @Override
                        public void onOk() {
                            // Acknowledging the warning sets RESULT_OK and empties both fields.
                            // Emptying them fires the watchers, which disable save again.
                            SecretPasswordChangeActivity.this.setResult(Activity.RESULT_OK);

                            //暗証番号をクリアする
                            mOldPwField.setText("");
                            mNewPwField.setText("");
                        }
                    });
                    confirmDialog.show(getSupportFragmentManager(), "");
                }
            }
        });

        // 戻るボタン
        Button backBtn = (Button)findViewById(R.id.cancelbtn);
        backBtn.setOnClickListener(new 	View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDiscardDialog();
            }
        });
    }

    /**
     * Length is counted in chars. Example: old "1234" and new "567" keeps save disabled, and a
     * fourth character in the new field enables it.
     */
    private void updateSaveButtonState() {
        int oldPasswordLength = mOldPwField.getText().toString().length();
        if (oldPasswordLength != 4) {
            mSaveBtn.setEnabled(false);
            return;
        }
        int newPasswordLength = mNewPwField.getText().toString().length();
        if (newPasswordLength != 4) {
            mSaveBtn.setEnabled(false);
            return;
        }
        mSaveBtn.setEnabled(true);
    }
}
