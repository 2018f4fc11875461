/*
 * Shows a login screen where the user picks one of two carriers with checkboxes, types an ID and
 * password, and logs in on a background thread through ContactsManager. On success it stores the
 * login ID, adds a device account and sets up periodic or manual sync for that account, then
 * confirms and finishes with RESULT_OK; on failure it maps the ResultCode to an error dialog. The
 * worker thread may finish while the screen is not in front, so dialogs and sync setup are parked
 * in fields and replayed by onResume. onCreate reads the intent extras before initViews, and
 * requests contacts read permission when it is missing.
 */
package jp.ralnetro.android.smartphonebook.activity;

import auth.AccountHelper;
import auth.AccountCallback;
import base.BaseActivity;
import app.server.CarrierType;
import app.data.ContactsManager;
import config.AppFlavor;
import app.log.LogBuilder;
import app.account.ResultCode;
import app.settings.SettingsStore;
import app.contacts2.ConfirmDialogFragment;
import app.contacts2.PermissionsContract;
import app.contacts2.RequestCodeContract;
import app.contacts.ButtonLabels;
import app.contacts.PermissionUtils;
import app.contacts.SyncUtil;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.common.SPBApplication;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private String username;
    /**
     * Preset from the "service" extra (NONE when absent) to choose the initial checkbox state,
     * then overwritten by login() from the checkboxes before the worker thread reads it.
     */
    private CarrierType service;
    /**
     * From the "cancel_hide" extra; when true the cancel button is made invisible instead of being
     * given a click listener.
     */
    private boolean cancelButtonHidden;

    private CheckBox kddiCheckBox;
    private CheckBox neosCheckBox;

    private EditText usernameField;
    private EditText passwordField;

    /**
     * These three layouts are assigned only in the flavor branch of initViews, the same branch
     * that installs the checkbox listeners that toggle them.
     */
    private LinearLayout serviceLayout;
    private LinearLayout kbiLoginLayout;
    private LinearLayout aadLoginLayout;

    /**
     * Copied here so the runnable posted by handlePermissionsResult can read the results after
     * that method returns.
     */
    private int[] permissionGrantResults;
    private int permissionRequestCode;
    /**
     * Main-looper handler that the login worker thread uses to run dialog and progress work on the
     * UI thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    // onResumeでダイアログ表示する用
    private String pendingTitle = "";
    /**
     * An empty string means nothing is pending; the worker thread fills both when the app is not
     * in front, and onResume shows them once.
     */
    private String pendingMessage = "";
    /**
     * Set by the worker thread when a successful login finishes in the background, so onResume
     * runs registerSyncAdapter later.
     */
    private boolean syncPending = false;

    /**
     * Waits 700 ms, then scans running processes and returns true only if one with foreground
     * importance lists this package. It is called from the login worker thread, so the pause holds
     * up that thread and not the UI thread.
     */
    private boolean isAppInForeground() {
        try {
            Thread.sleep(700);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ActivityManager am =
                (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo proc : am
                .getRunningAppProcesses()) {
            if (proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProc : proc.pkgList) {
                    if (activeProc.equals(getPackageName())) {
                        return true;
                    }
                }

            }
        }
        return false;
    }


    private void login() {
	    showProgress();

        // Strips ASCII spaces and ideographic spaces anywhere in the ID, so "ab c" becomes "abc";
        // the password is used exactly as typed.
        String username = usernameField.getText().toString().replaceAll("[ 　]", "");
        String password = passwordField.getText().toString();
        // The carrier is read from the boxes at tap time: any state where the first box is
        // unchecked, including both unchecked, selects the second CarrierType.
        if (kddiCheckBox.isChecked()) {
            service = CarrierType.KDDI;
        } else {
            service = CarrierType.NEOS;
        }

        // Final copies so the anonymous Runnable can capture them.
        final String loginId = username;
        final String loginPassword = password;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContactsManager cm = ContactsManager.getInstance();
                // Initialises the ContactsManager singleton on first use if nothing has created it
                // yet.
                if (cm == null) {
                    ContactsManager.initialize(LoginActivity.this);
                    cm = ContactsManager.getInstance();
                }

                String alertTitle = null;
                String alertMessage;

                // Runs on this worker thread, so the UI thread is free while the login request is
                // made.
                ResultCode rc = cm.loginWithSession(loginId, loginPassword, service);
                if (rc.equals(ResultCode.SUCCESS)) {
                    // Order matters: the ID is saved and the account added before sync setup,
                    // because registerSyncAdapter looks up accounts of a fixed type and uses the
                    // first one.
                    SettingsStore.create(LoginActivity.this).changeLoginId(LoginActivity.this, loginId);

                    AccountCallback callback = new AccountCallback(getApplicationContext());
	            	AccountHelper.addAccount(getApplicationContext(), loginPassword, callback);

                    // registerSyncAdapter shows a dialog through the fragment manager, so it runs
                    // on the UI thread only while the app is in front; otherwise syncPending
                    // defers it to onResume.
                    if (isAppInForeground()) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                registerSyncAdapter();
                            }
                        });
                    } else {
                        syncPending = true;
                    }
                    // A null message means no error dialog; on success the only dialog comes from
                    // registerSyncAdapter.
                    alertMessage = null;
                } else {
                    // One title serves for every failure except code 110, which also replaces the
                    // title; each listed code picks its own message and any other code gets the
                    // default message.
                    alertTitle = getString(2131755601);
                    switch (rc) {
                        case ERROR_CODE_100:
                            alertMessage = getString(2131755285);
                            break;
                        case ERROR_CODE_101:
                            alertMessage = getString(2131755286);
                            break;
                        case ERROR_CODE_102:
                            alertMessage = getString(2131755287);
                            break;
                        case ERROR_CODE_103:
                            alertMessage = getString(2131755288);
                            break;
                        case ERROR_CODE_104:
                            alertMessage = getString(2131755289);
                            break;
                        case ERROR_CODE_105:
                            alertMessage = getString(2131755290);
                            break;
                        case ERROR_CODE_109:
                            alertMessage = getString(2131755291);
                            break;
                        case ERROR_CODE_110:
                            alertTitle = getString(2131755554);
                            alertMessage = getString(2131755292);
                            break;
                        case ERROR_CODE_113:
                            alertMessage = getString(2131755293);
                            break;
                        case ERROR_CODE_200:
                            alertMessage = getString(2131755294);
                            break;
                        case ERROR_CODE_201:
                            alertMessage = getString(2131755295);
                            break;
                        case ERROR_CODE_202:
                            alertMessage = getString(2131755296);
                            break;
                        case ERROR_CODE_203:
                            alertMessage = getString(2131755297);
                            break;
                        case ERROR_CODE_204:
                            alertMessage = getString(2131755298);
                            break;
                        case ERROR_CODE_900:
                            alertMessage = getString(2131755299);
                            break;
                        default:
                            alertMessage = getString(2131755301);
                            break;
                    }
                }

                // Uses the same foreground rule as the success path; in the background the title
                // and message are stored for onResume. On failure both are non-null, so onResume's
                // non-empty check passes.
                if (alertMessage != null) {
                    if (isAppInForeground()) {
                        final String dialogTitle = alertTitle;
                        final String dialogMessage = alertMessage;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                                confirmDialog.setOkOnlyArgs(dialogTitle, dialogMessage, null);
                                confirmDialog.show(getSupportFragmentManager(), "");
                            }
                        });
                    } else {
                        pendingTitle = alertTitle;
                        pendingMessage = alertMessage;
                    }
                }

                // Progress is hidden 200 ms later whatever the outcome; this is posted after any
                // dialog post, so it is queued behind it.
                uiHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                        }
                    },
                    200
                );
            }
        }).start();
    }

    /**
     * Reads the stored sync setting and either stops automatic sync for the account (255, manual)
     * or adds a periodic sync, in seconds, and turns automatic sync on. It then requests a full
     * sync and shows a dialog whose OK sets RESULT_OK and closes the screen.
     */
    private void registerSyncAdapter() {
        int periodically = SettingsStore.create(this).getSyncPeriodic();
        LogBuilder.debug()
        .withPriority(Log.VERBOSE)
        .withTag("SyncAdapter")
        .withMessage("getSyncPeriodic")
        .withValue("value", periodically)
        .log();

        // 1:3時間
        // 2:6時間
        // 255:手動
        // 0:1時間
        final int defaultSyncPeriod = 21600;    // 6時間
        // Empty extras bundle; the same empty bundle identifies the periodic sync both when it is
        // added and when it is removed.
        Bundle bundle = new Bundle();
        if (periodically == 0xff) {
            try {
                Account[] accounts = AccountManager.get(this)
                    .getAccountsByType("SMART\u30a2\u30c9\u30ec\u30b9\u5e33");
                // If no account of this type exists, indexing throws, the catch logs it and the
                // sync settings stay as they were; the method still goes on to the full sync and
                // the dialog.
                Account account = accounts[0];
                /* SyncAdapterを手動に設定 */
                ContentResolver.setSyncAutomatically(account,
                    "smartaddressbook.syncadapter", false);
                ContentResolver.removePeriodicSync(
                    account,
                    "smartaddressbook.syncadapter",
                    bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Stored values map to seconds: 0 gives 60 * 60 = 3600, 1 gives 3 * 60 * 60 = 10800,
            // and anything else, including 2, gives 21600.
            switch (periodically) {
                case 0:
                    periodically = 60 * 60;
                    break;
                case 1:
                    periodically = 3 * 60 * 60;
                    break;
                default:
                    periodically = defaultSyncPeriod;
                    break;
            }
            try {
                Account[] accounts = AccountManager.get(this)
                    .getAccountsByType("SMART\u30a2\u30c9\u30ec\u30b9\u5e33");
                Account account = accounts[0];

                /* SyncAdapterを自動に設定 */
                ContentResolver.addPeriodicSync(
                    account,
                    "smartaddressbook.syncadapter",
                    bundle,
                    periodically);
                ContentResolver.setSyncAutomatically(account,
                    "smartaddressbook.syncadapter", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SyncUtil.requestFullSync(this);

        // Closing this screen with RESULT_OK waits for the user to confirm this dialog.
        ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
        confirmDialog.setOkOnlyArgs(
            getString(2131755601),
            getString(2131755380),
            new ConfirmDialogFragment.OkOnlyListener() {
                @Override
                public void onOk() {
                    setResult(RESULT_OK);
                    finish();
                }
            });
        confirmDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Must run after onCreate has read the extras, because the switch on service below needs that
     * value. In the flavor branch it also finds the alternative login layouts and wires them to
     * onClick.
     */
    private void initViews() {
        ((TextView)findViewById(R.id.toolbarTitle)).setText(2131755601);

        if (cancelButtonHidden) {
            findViewById(R.id.butCancel).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.butCancel).setOnClickListener(this);
        }

        kddiCheckBox = (CheckBox)findViewById(R.id.kddiCheckBox);
        neosCheckBox = (CheckBox)findViewById(R.id.neosCheckBox);

        switch (service) {
            case KDDI:
                kddiCheckBox.setChecked(true);
                neosCheckBox.setChecked(false);
                break;
            case NEOS:
                kddiCheckBox.setChecked(false);
                neosCheckBox.setChecked(true);
                break;
            case NONE:
                kddiCheckBox.setChecked(false);
                neosCheckBox.setChecked(false);
                break;
        }

        if (SPBApplication.getInstance().getAppType().equals(AppFlavor.NEOS)) {
            // Installed after the preset above, so the preset does not fire them while the layouts
            // are still unassigned. Checking this box unchecks the other and shows all three
            // layouts; unchecking it while the other is also unchecked checks it again. When the
            // other box's listener receives false, this box is already checked, so it does not
            // re-check, and exactly one box stays checked.
            kddiCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        neosCheckBox.setChecked(false);
                        serviceLayout.setVisibility(View.VISIBLE);
                        kbiLoginLayout.setVisibility(View.VISIBLE);
                        aadLoginLayout.setVisibility(View.VISIBLE);
                    } else {
                        if (!neosCheckBox.isChecked()) {
                            kddiCheckBox.setChecked(true);
                        }
                    }
                }
            });

            // Mirror of the listener above, except that choosing this box hides the two
            // alternative login layouts.
            neosCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        kddiCheckBox.setChecked(false);
                        serviceLayout.setVisibility(View.VISIBLE);
                        kbiLoginLayout.setVisibility(View.GONE);
                        aadLoginLayout.setVisibility(View.GONE);
                    } else {
                        if (!kddiCheckBox.isChecked()) {
                            neosCheckBox.setChecked(true);
                        }
                    }
                }
            });

			// Each label gets a marker suffix, and the span covers only that suffix: for a
			// 3-character label it runs from index 3 to 5.
			TextView orTextId = findViewById(R.id.orTextId);
            String orText = getText(2131755598).toString();
	        TextAppearanceSpan span = new TextAppearanceSpan(
		        this, 2131821856);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(orText);
	        builder.append("※1");
	        builder.setSpan(span, orText.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        orTextId.setText(builder);

	        TextView orTextCloud = findViewById(R.id.orTextCloud);
            orText = getText(2131755632).toString();
            // The builder is cleared of text and spans and reused, and the same span object is
            // applied again to the second label's suffix.
            builder.clear();
            builder.append(orText);
	        builder.append("※2");
			builder.setSpan(span, orText.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            orTextCloud.setText(builder);

			TextView fixedIdTextView = findViewById(R.id.fixedIdText);
            // The format argument is a URL from CarrierType built with the "/lp/" path.
            fixedIdTextView.setText(getString(2131755399, CarrierType.NEOS.getUrl("/lp/")));

			serviceLayout = findViewById(R.id.serviceLayout);

            kbiLoginLayout = findViewById(R.id.kbiLoginLayout);

            kbiLoginLayout.setOnClickListener(this);

            aadLoginLayout = findViewById(R.id.aadLoginLayout);

            aadLoginLayout.setOnClickListener(this);
        } else {
            // In other flavors the fixed-ID login section and its text are hidden.
            findViewById(R.id.fixed_id_login).setVisibility(View.GONE);
            findViewById(R.id.fixedIdText).setVisibility(View.GONE);
        }

        usernameField = (EditText)findViewById(R.id.username);
        passwordField = (EditText)findViewById(R.id.password);

        Button loginButton = (Button)findViewById(R.id.loginButton);
        loginButton.setBackgroundResource(
            ButtonLabels.ButtonLabel.DB_BUTTON.getResourceId());
        loginButton.setOnClickListener(this);
    }

    /**
     * Request codes 1 and 2 match the values onClick puts in the two sub-login intents. An OK
     * result from either means the login finished there, so this screen also returns RESULT_OK and
     * closes; any other result leaves it open.
     */
    @Override
    protected void handleActivityResult(
        RequestCodeContract.Result result) {
        int resultCode = result.getResultCode();
        Intent intent = result.getData();
        int requestCode = result.getRequestCode();
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1 || requestCode == 2) {
            if (RESULT_OK == resultCode) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * requestPermissionsのcallback
     */
    @Override
    public void handlePermissionsResult(PermissionsContract.PermissionsResult result) {
        int requestCode = result.getRequestCode();
        String[] givenPermissions = result.getPermissions();
        int[] grantResults = result.getGrantResults();
        LogBuilder.debug()
        .withPriority(Log.DEBUG)
        .withTag("UI")
        .withValue("onRequestPermissionsResult() requestCode = ", requestCode)
        .log();

        permissionGrantResults = grantResults;
        permissionRequestCode = requestCode;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (permissionRequestCode != 1) {
                    return;
                }

                // permission許可あり
                if (PermissionUtils.isAllGranted(permissionGrantResults)) {
                    return;
                }

                if (PermissionUtils.shouldShowRationale(LoginActivity.this, Manifest.permission.READ_CONTACTS)) {
                    finish();
                } else {
                    ConfirmDialogFragment confirm = new ConfirmDialogFragment();
                    confirm.setOkOnlyArgsWithCancel(
                            getString(2131755471),
                            getString(2131755302, "連絡先"),
                            new ConfirmDialogFragment.OkOnlyListener() {
                                @Override
                                public void onOk() {
                                    PermissionUtils.openAppSettings(LoginActivity.this);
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
                    confirm.show(getSupportFragmentManager(), "");
                }
            }
        });

        // super is called after the post, so the posted runnable runs after this method has
        // returned.
        super.onRequestPermissionsResult(requestCode, givenPermissions, grantResults);
    }

    /**
     * Routes clicks by view id: the login button, the two alternative login layouts and the cancel
     * button.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.loginButton: {
                // ログインボタン
                login();
                break;
            }
            case R.id.kbiLoginLayout: {
                // Each alternative login opens only with a network connection; without one a
                // message dialog is shown and nothing is launched.
                if (isNetworkAvailable()) {
                    Intent intent = new Intent(LoginActivity.this, KbiLoginActivity.class);
                    // This request code must stay in step with the 1/2 check in
                    // handleActivityResult.
                    intent.putExtra("EXTRA_KEY_REQUEST_CODE", 1);
                    resultLauncher.launch(intent);
                } else {
                    ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                    confirmDialog.setOkOnlyArgs(
                        getString(2131755601),
                        getString(2131755376),
                        null);
                    confirmDialog.show(getSupportFragmentManager(), "");
                }
                break;
            }
            case R.id.aadLoginLayout: {
                if (isNetworkAvailable()) {
                    Intent intent = new Intent(LoginActivity.this, AadLoginActivity.class);
                    intent.putExtra("EXTRA_KEY_REQUEST_CODE", 2);
                    resultLauncher.launch(intent);
                } else {
                    ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                    confirmDialog.setOkOnlyArgs(
                        getString(2131755601),
                        getString(2131755376),
                        null);
                    confirmDialog.show(getSupportFragmentManager(), "");
                }
                break;
            }
            case R.id.butCancel: {
                finish();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2131427364);

        Intent intent = getIntent();
        // Stored in a field; login() reads the ID from the text field instead.
        username = intent.getStringExtra("username");
        // A missing "service" extra falls back to the ordinal of NONE, which leaves both
        // checkboxes unchecked.
        service =
            CarrierType.fromOrdinal(intent.getIntExtra("service", CarrierType.NONE.ordinal()));
        cancelButtonHidden = intent.getBooleanExtra("cancel_hide", false);

        initViews();

        // When contacts read permission is missing it is requested, and the answer arrives in
        // handlePermissionsResult.
        if (PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
            return;
        }
        LogBuilder.debug()
        .withPriority(Log.VERBOSE)
        .withTag("UI")
        .withMessage("requestContactsPermission()")
        .log();
        requestContactsPermission();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the stored error only when both strings are set, then clears them so it appears
        // once.
        if (!pendingTitle.equals("") && !pendingMessage.equals("")) {
            ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
            confirmDialog.setOkOnlyArgs(pendingTitle, pendingMessage, null);
            confirmDialog.show(getSupportFragmentManager(), "");
            pendingTitle = "";
            pendingMessage = "";
        }
        if (syncPending) {
            // The flag is cleared before the call, so the deferred sync setup runs only once per
            // background success.
            syncPending = false;
            registerSyncAdapter();
        }
    }
}
