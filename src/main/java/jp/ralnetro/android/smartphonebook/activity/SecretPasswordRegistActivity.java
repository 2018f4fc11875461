/*
 * Registers the secret password together with a question and answer, writes all three to
 * SettingsStore, and finishes with RESULT_OK. Each of the three fields calls updateSaveButtonState
 * on every edit. Save is enabled only for a four-character password with a non-empty question and
 * answer. The click handler checks the same rules again before writing. Leaving by back or the
 * cancel button goes through a discard dialog and sets no result.
 */
package jp.ralnetro.android.smartphonebook.activity;

import android.app.Activity;
import android.content.Intent;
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

public class SecretPasswordRegistActivity extends BaseActivity {
    private SettingsStore mSettings;
    private EditText mPwField;
    private EditText mQuestionField;
    private EditText mAnswerField;
    private Button mSaveBtn;

    /**
     * Snapshots of the three fields, taken afresh on each save tap.
     */
    private String mPassword;
    private String mQuestion;
    private String mAnswer;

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
        setContentView(R.layout.fragment_passwordregist);

        loadSecretState();
    }

    /**
     * OK finishes with no result set, which the caller receives as RESULT_CANCELED. Cancel keeps
     * the input.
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
        mPwField = (EditText)findViewById(R.id.pwedit);
        mPwField.addTextChangedListener(new TextWatcher() {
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

        mQuestionField = (EditText)findViewById(R.id.secretQuestionEdit);
        mQuestionField.addTextChangedListener(new TextWatcher() {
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

        mAnswerField = (EditText)findViewById(R.id.secretAnswerEdit);
        mAnswerField.addTextChangedListener(new TextWatcher() {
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
        // Save starts disabled until updateSaveButtonState sees all three fields valid.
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
                mPassword = mPwField.getText().toString();
                mQuestion = mQuestionField.getText().toString();
                mAnswer = mAnswerField.getText().toString();
                Intent intent = getIntent();
                // The flg extra defaults to 0 when the launching intent has none. The zero and
                // non-zero branches run the same checks and writes, so a change to the rules must
                // be made in both.
                int flg = intent.getIntExtra("flg",0);

                if(flg == 0){
                    // Password length is checked first, so a bad password reports passwordError
                    // even when the question or answer is also empty.
                    if(mPassword.length() == 4){
                        if(!(mQuestion.equals("")) && !(mAnswer.equals(""))) {
                            // Password, question and answer are written, then RESULT_OK is set
                            // with an empty intent and the screen finishes.
                            mSettings.setSecretPassword(mPassword);
                            mSettings.setSecretQuestion(mQuestion);
                            mSettings.setSecretAnswer(mAnswer);

                            Intent intent1 = new Intent();
                            SecretPasswordRegistActivity.this.setResult(Activity.RESULT_OK, intent1);

                            SecretPasswordRegistActivity.this.finish();
                        }else{
                            // Empty question or answer shows inputError. Only the password field
                            // is cleared, and its watcher then disables save; the question and
                            // answer text stay as typed.
                            String title = getResources().getString(R.string.worning);
                            String contents = getResources().getString(R.string.inputError);
                            ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                            confirmDialog.setOkOnlyArgs(title, contents, new ConfirmDialogFragment.OkOnlyListener() {
                                @Override
                                public void onOk() {

                                }
                            });
                            confirmDialog.show(getSupportFragmentManager(), "");

                            //入力をクリアする
                            mPwField.setText("");
                        }
                    }else{
                        // A password that is not four characters shows passwordError and clears
                        // the password field, which disables save through its watcher.
                        String title = getResources().getString(R.string.worning);
                        String contents = getResources().getString(R.string.passwordError);
                        ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                        confirmDialog.setOkOnlyArgs(title, contents, new ConfirmDialogFragment.OkOnlyListener() {
                            @Override
                            public void onOk() {

                            }
                        });
                        confirmDialog.show(getSupportFragmentManager(), "");

                        //入力をクリアする
                        mPwField.setText("");
                    }
                }else{
                    // Same rules and writes as the flg 0 branch.
                    if(mPassword.length() == 4){
                        if(!(mQuestion.equals("")) && !(mAnswer.equals(""))) {
                            mSettings.setSecretPassword(mPassword);
                            mSettings.setSecretQuestion(mQuestion);
                            mSettings.setSecretAnswer(mAnswer);

                            Intent intent1 = new Intent();
                            SecretPasswordRegistActivity.this.setResult(Activity.RESULT_OK, intent1);

                            SecretPasswordRegistActivity.this.finish();
                        }
                        else{
                            String title = getResources().getString(R.string.worning);
                            String contents = getResources().getString(R.string.inputError);
                            ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                            confirmDialog.setOkOnlyArgs(title, contents, new ConfirmDialogFragment.OkOnlyListener() {
                                @Override
                                public void onOk() {
                                }
                            });
                            confirmDialog.show(getSupportFragmentManager(), "");

                            //入力をクリアする
                            mPwField.setText("");
                        }
                    }
                    else{
                        String title = getResources().getString(R.string.worning);
                        String contents = getResources().getString(R.string.passwordError);
                        ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                        confirmDialog.setOkOnlyArgs(title, contents, new ConfirmDialogFragment.OkOnlyListener() {
                            @Override
                            public void onOk() {
                            }
                        });
                        confirmDialog.show(getSupportFragmentManager(), "");

                        //入力をクリアする
                        mPwField.setText("");
                    }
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

    private void updateSaveButtonState() {
        // The checks stop at the first failing field. Example: password "1234" with the question
        // filled and the answer empty keeps save disabled, and typing any answer enables it.
        int passwordLength = mPwField.getText().toString().length();
        if (passwordLength != 4) {
            mSaveBtn.setEnabled(false);
            return;
        }
        boolean questionLength = mQuestionField.getText().toString().isEmpty();
        if (questionLength) {
            mSaveBtn.setEnabled(false);
            return;
        }
        boolean answerLength = mAnswerField.getText().toString().isEmpty();
        if (answerLength) {
            mSaveBtn.setEnabled(false);
            return;
        }
        mSaveBtn.setEnabled(true);
    }
}
