/*
 * Runs the secret-mode setting screen. It shows a checkbox whose starting state comes from
 * SettingsStore, a submit button that applies a change, and buttons that open the password
 * register, change and reset screens. onCreate loads the stored state, wires the views, then
 * enables or greys them by whether a password is stored, and onRestart repeats that check. Turning
 * the mode on needs READ_CONTACTS and a confirmation, then stars contacts on a worker thread.
 * Turning it off from a stored on state first asks for the four-digit password, then syncs starred
 * contacts. The click, key and result handlers share the four boolean flags to decide whether to
 * prompt, discard or finish.
 */
package jp.ralnetro.android.smartphonebook.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import base.BaseActivity;
import app.contact.AccountType;
import options.DisplayColor;
import app.data.ContactsManager;
import app.contacts2.ConfirmDialogFragment;
import app.contacts2.PermissionsContract;
import app.contacts2.RequestCodeContract;
import jp.ralnetro.android.smartphonebook.R;
import app.log.LogBuilder;
import app.contacts.PermissionUtils;
import app.settings.SettingsStore;
import tasks.BackgroundTasks;

public class SecretActivity extends BaseActivity implements View.OnClickListener{

    private Button mSubmitBtn;
    private CheckBox mPrivateCheckbox;
    private boolean mIsPrivate;         //チェックボックスのチェック状態
    private boolean mBeforeIsPrivate;   //取得時のチェック状態
    /**
     * True when turning the mode off needs no password prompt. It is set when the screen opens
     * with the mode off, and after a successful password reset.
     */
    private boolean mPasswordRegisted = false;
    /**
     * Set while a dialog from the submit flow is pending, so repeated taps on submit do nothing.
     * Each dialog path that leaves the screen open clears it again.
     */
    private boolean mDialogShown = false;    // 確認ダイアログの連続呼出防止用

    private TextView mChangePwBtn;
    private TextView mResetPwBtn;
    private Context mContext;
    private SettingsStore mSettings;

    /**
     * True when the stored display colour's value equals DisplayColor.NORMAL. Only then does the
     * submit button skin follow the current account type.
     */
    private boolean mNormalMode;
    private DisplayColor mAccountType;

    /**
     * The request code and grant results are copied from the last permission result so the posted
     * runnable can read them when it runs later.
     */
    private int mRequestCode;
    private int[] mGrantResults;

    /**
     * Must run after setContentView, because setupViews looks up views in the inflated layout. It
     * also fixes mBeforeIsPrivate, the baseline that back and cancel compare the checkbox against.
     */
    private void loadSecretState(){
        mContext = this;
        mSettings = SettingsStore.create(this);
        // シークレット設定情報の読み込み
        mBeforeIsPrivate = mSettings.isSecretInfo();
        mAccountType = mSettings.getDisplayColor();
        if(mAccountType.getValue().equals(DisplayColor.NORMAL.getValue())){
            mNormalMode = true;
        }else{
            mNormalMode = false;
        }
        setupViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_secret);
        // Views are wired before updateViewState, which uses the button and checkbox fields that
        // setupViews assigns.
        loadSecretState();
        updateViewState();
    }

    @Override
    public void onRestart(){
        super.onRestart();
        // Rechecks whether a password is stored, since the change and register screens can alter
        // it while this screen is stopped.
        updateViewState();
    }

    /**
     * シークレット機能設定の画面状態更新 処理
     */
    private void updateViewState() {
        // An empty stored password counts as not registered. In that case the checkbox, submit and
        // reset buttons are disabled, the change button is relabelled as register, and the
        // R.id.out text is drawn grey. Otherwise all are enabled and the text is black.
        boolean isRegisted = true;

        // チェックボックス
        if (mSettings.getSecretPassword().equals("")) {
            isRegisted = false;
        }
        mPrivateCheckbox.setEnabled(isRegisted);
        mSubmitBtn.setEnabled(isRegisted);

        // パスワード変更ボタン
        int text_id = 0;
        if(isRegisted){
            text_id = R.string.str_change_password;
        }else{
            text_id = R.string.str_regist_password;
        }
        mChangePwBtn.setText(text_id);

        // パスワードリセットボタン
        mResetPwBtn.setEnabled(isRegisted);

        // テキストの色
        int color = Color.BLACK;
        if (!isRegisted) {
            color = Color.GRAY;
        }
        TextView tv = (TextView) findViewById(R.id.out);
        tv.setTextColor(color);
    }

    /**
     * Asks before leaving with an unsaved checkbox change. OK finishes without writing the
     * setting, and cancel leaves the screen as it was.
     */
    private void showDiscardDialog(){
        String title = getResources().getString(R.string.msg_discard);
        String contents = getResources().getString(R.string.overwrite_back);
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
    protected void onRequestCodeResult(RequestCodeContract.Result result) {
        final int resultCode = result.getResultCode();
        final Intent data = result.getData();
        final int requestCode = result.getRequestCode();
        // Case 1 matches the value put in EXTRA_KEY_REQUEST_CODE when the reset screen is
        // launched, and case 2 matches the value used for the register screen.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    // After a successful reset, RESULT_OK is passed on to this screen's caller and
                    // the checkbox shows the stored mode again. Setting mBeforeIsPrivate false and
                    // mPasswordRegisted true lets a later unchecked submit close without asking
                    // for the password.
                    mIsPrivate = mSettings.isSecretInfo();
                    mBeforeIsPrivate = false;
                    mPasswordRegisted = true;
                    mPrivateCheckbox.setChecked(mIsPrivate);
                }
                break;
            case 2:
                // The register screen sets no result when left through its discard dialog, which
                // arrives as RESULT_CANCELED, so this screen closes as well.
                if(resultCode == Activity.RESULT_CANCELED){
                    finish();
                }
                break;
            default:
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        // Back is handled on key-up only and is consumed. Key-down falls through to the default
        // dispatch. If the checkbox differs from its state on open, the discard dialog is shown;
        // otherwise the screen just closes.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (action == KeyEvent.ACTION_UP) {
                    if(mBeforeIsPrivate != mIsPrivate){
                        showDiscardDialog();
                    }else{
                        finish();
                    }
                    return true;
                }
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    private void setupViews(){
        mPrivateCheckbox = (CheckBox)findViewById(R.id.privatecheck);
        // The checkbox starts at the stored state, and mIsPrivate stays equal to it until the user
        // taps the box.
        mPrivateCheckbox.setChecked(mBeforeIsPrivate);
        mIsPrivate = mBeforeIsPrivate;
        // Opening with the mode off means unchecking needs no password. Opening with it on leaves
        // mPasswordRegisted false, so turning it off goes through the password prompt in onClick.
        if(mIsPrivate == false){
            mPasswordRegisted = true;
        }

        // mIsPrivate follows each tap, but nothing is written to settings until submit.
        mPrivateCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                mIsPrivate = cb.isChecked();
            }
        });

        //設定ボタン
        mSubmitBtn = findViewById(R.id.submitbtn);
        // In normal display mode the button skin follows the account type from BackgroundTasks,
        // and any other type keeps the layout's background. Other display colours always use the
        // share skin.
        if (mNormalMode) {
            AccountType bookType = BackgroundTasks.getInstance().getAccountType();
            switch (bookType) {
                case PRIVATE:
                    mSubmitBtn.setBackgroundResource(R.drawable.btn_private);
                    break;
                case SHARE:
                    mSubmitBtn.setBackgroundResource(R.drawable.btn_share);
                    break;
                default:
                    break;
            }
        } else {
            mSubmitBtn.setBackgroundResource(R.drawable.btn_share);
        }
        mSubmitBtn.setOnClickListener(this);
        // 戻るボタン
        Button backBtn = (Button)findViewById(R.id.cancelbtn);
        backBtn.setOnClickListener(this);

        // パスワード変更ボタン
        mChangePwBtn = (Button)findViewById(R.id.change_password);
        mChangePwBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored password is read at tap time. With none, the register screen is
                // launched for a result, handled as case 2. Otherwise the change screen is started
                // with no result expected.
                if (mSettings.getSecretPassword().equals("")) {
                    //パスワード登録がされていないなら、登録画面に遷移
                    Intent intent = new Intent(mContext,SecretPasswordRegistActivity.class);
                    intent.putExtra("EXTRA_KEY_REQUEST_CODE", 2);
                    resultLauncher.launch(intent);

                }else {
                    Intent intent = new Intent(mContext, SecretPasswordChangeActivity.class);
                    startActivity(intent);
                }
            }
        });

        // パスワードリセットボタン
        mResetPwBtn = (Button)findViewById(R.id.password_reset);
        mResetPwBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset screen's result comes back as case 1. This button is only tappable
                // while a password is stored, because updateViewState disables it otherwise.
                Intent intent = new Intent(mContext, SecretPasswordResetActivity.class);
                intent.putExtra("EXTRA_KEY_REQUEST_CODE", 1);
                resultLauncher.launch(intent);
            }
        });
    }

    @Override
    public void onPermissionsResult(final PermissionsContract.PermissionsResult result) {
        final int requestCode = result.getRequestCode();
        final String[] permissions = result.getPermissions();
        final int[] grantResults = result.getGrantResults();

        LogBuilder.debug()
                .withPriority(3)
                .withTag("UI")
                .withValue("onRequestPermissionsResult() requestCode = ", requestCode)
                .log();

        // グローバル変数へ
        mGrantResults = grantResults;
        // These fields are read by the posted runnable, not here.
        mRequestCode = requestCode;

        // The handling is posted to the main looper, so the dialog and finish calls run on the UI
        // thread after this callback rather than inside it.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                int permission = mRequestCode;
                switch (permission) {
                    // Only request code 1 is handled. When all results are granted nothing more
                    // happens, and the user must tap submit again.
                    case 1:
                        if (PermissionUtils.isAllGranted(mGrantResults)) {
                            break;
                        } else {
                            // When PermissionUtils.shouldShowRationale is true for READ_CONTACTS,
                            // the screen just closes. Otherwise a dialog offers to open the app
                            // settings, and both its OK and its cancel close this screen.
                            if (PermissionUtils.shouldShowRationale(SecretActivity.this, Manifest.permission.READ_CONTACTS)) {
                                SecretActivity.this.finish();
                                return;
                            }
                            ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                            confirmDialog.setOkOnlyArgsWithCancel(getString(R.string.permission_deny),
                                    getString(R.string.request_permission, "\u9023\u7d61\u5148"),
                                    new ConfirmDialogFragment.OkOnlyListener() {
                                        @Override
                                        public void onOk() {
                                            PermissionUtils.openAppSettings(SecretActivity.this);
                                            SecretActivity.this.finish();
                                        }
                                    },
                                    new ConfirmDialogFragment.CancelListener() {
                                        @Override
                                        public void onCancel() {
                                            SecretActivity.this.finish();
                                        }
                                    });
                            confirmDialog.show(getSupportFragmentManager(), "");
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submitbtn:
                // Submitting needs READ_CONTACTS. Without it, a request is made and this tap ends;
                // the answer arrives in onPermissionsResult.
                if (!PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
                    // If permission has not been granted, request permission.
                    LogBuilder.debug()
                        .withPriority(2)
                        .withTag("UI")
                        .withMessage("requestContactsPermission()")
                        .log();
                    requestContactsPermission();
                    return;
                }
                // 連続して呼ばれないようにフラグ変数を設定し、メッセージ表示後に戻す
                if (!mDialogShown) {
                    mDialogShown = true;
                    if (mIsPrivate == true) {
                        //チェックが入っていて設定が変わった場合は確認後にシークレット機能オン
                        if (mBeforeIsPrivate != mIsPrivate) {
                            String title = getResources().getString(R.string.msg_title_gaming);
                            String contents = getResources().getString(R.string.write_to_the_phone);
                            ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                            confirmDialog.setOkOnlyArgsWithCancel(title, contents, new ConfirmDialogFragment.OkOnlyListener() {
                                @Override
                                public void onOk() {
                                    mSettings.setSecretInfo(true);
                                    showProgress();
                                    Thread th = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ContactsManager.getInstance().starContactsFromPhone();
                                            hideProgress();
                                            SecretActivity.this.finish();
                                        }
                                    });
                                    th.start();
                                }
                            }, new ConfirmDialogFragment.CancelListener() {
                                @Override
                                public void onCancel() {
                                    mDialogShown = false;
                                }
                            });
                            confirmDialog.show(getSupportFragmentManager(), "");
                        } else {
                            // Checked and unchanged, so there is nothing to apply and the screen
                            // closes.
                            mDialogShown = false;
                            SecretActivity.this.finish();
                        }
                    } else {
                        //チェックボックスにチェックが入ってなければシークレット機能オフ
                        if (mPasswordRegisted == false) {
                            //モーダルウィンドウにパスワードを入力させる
                            final EditText edit = new EditText(this);
                            //英数字も入るようにするなら「InputType.TYPE_CLASS_TEXT」
                            edit.setInputType(InputType.TYPE_CLASS_NUMBER);
                            //パスワードを伏せ字にする
                            edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            // 入力可能数を設定
                            int maxLength = 4;
                            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

                            // Tapping outside is disabled after show, so this dialog closes only
                            // through its buttons or back, and each of those clears mDialogShown.
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.str_passwd)
                                    .setView(edit)
                                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            mDialogShown = false;
                                            // The guard is cleared before the comparison. An exact
                                            // match leads to an OK-only confirmation whose OK
                                            // clears the setting, syncs starred contacts on a
                                            // worker thread, sets RESULT_OK and closes the screen.
                                            if (edit.getText().toString().equals(mSettings.getSecretPassword())) {
                                                String title = getResources().getString(R.string.msg_title_gaming);
                                                String contents = getResources().getString(R.string.it_will_be_deleted_from_the_phone);
                                                ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                                                confirmDialog.setOkOnlyArgs(title, contents, new ConfirmDialogFragment.OkOnlyListener() {
                                                    @Override
                                                    public void onOk() {
                                                        mSettings.setSecretInfo(false);
                                                        mPasswordRegisted = true;
                                                        showProgress();
                                                        Thread th = new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ContactsManager.getInstance().syncStarredContacts();
                                                                setResult(Activity.RESULT_OK);
                                                                hideProgress();
                                                                SecretActivity.this.finish();
                                                            }
                                                        });
                                                        th.start();
                                                    }
                                                });
                                                confirmDialog.show(getSupportFragmentManager(), "");
                                            } else {
                                                // パスワードエラー
                                                String title = getResources().getString(R.string.worning);
                                                // A wrong entry only shows a warning. The checkbox
                                                // stays unchecked and nothing is written.
                                                String contents = getResources().getString(R.string.passwordError);
                                                ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                                                confirmDialog.setOkOnlyArgs(title, contents, new ConfirmDialogFragment.OkOnlyListener() {
                                                    @Override
                                                    public void onOk() {
                                                        mDialogShown = false;
                                                    }
                                                });
                                                confirmDialog.show(getSupportFragmentManager(), "");
                                            }
                                        }
                                    })
                                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            mDialogShown = false;
                                        }
                                    })
                                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                        @Override
                                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                            // BackKeyを押された時にもﾀﾞｲｱﾛｸﾞ表示動作変更のための処置
                                            final int action = event.getAction();
                                            // Back on key-down clears the guard just as the cancel
                                            // button does. Returning false lets the dialog still
                                            // handle the key and close itself.
                                            switch (keyCode) {
                                                case  KeyEvent.KEYCODE_BACK:
                                                    // 【取消】で戻る場合と同じにする
                                                    if (KeyEvent.ACTION_DOWN == action) {
                                                        mDialogShown = false;
                                                    }
                                            }
                                            return false;
                                        }
                                    })
                                    .show()
                                    .setCanceledOnTouchOutside(false);
                        } else {
                            // Unchecked with no password needed, because the mode was already off
                            // on open or a reset has happened. The screen closes without writing
                            // settings.
                            mDialogShown = false;
                            SecretActivity.this.finish();
                        }
                    }
                }
                break;
            case R.id.cancelbtn:
                // The cancel button follows the same discard rule as the back key.
                if(mBeforeIsPrivate != mIsPrivate){
                    showDiscardDialog();
                }else{
                    finish();
                }
                break;
        }
    }
}
