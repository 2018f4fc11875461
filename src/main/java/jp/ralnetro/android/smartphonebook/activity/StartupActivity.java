/*
 * Runs the app's startup sequence and ends by opening MainActivity. onCreate registers the
 * notification channel, then either asks once to become the default dialer or requests contacts
 * access. Once READ_CONTACTS is held, continueStartup detects an app update, saves or syncs the
 * syncable accounts, and may stop at a dialog that leads to LoginActivity. A worker thread then
 * sets up the session, waits out the splash time, reconciles the stored account with
 * AccountManager, and opens MainActivity or routes through secure-mode login. Screen results
 * re-enter through handleActivityResult, and permission results through handlePermissionResult.
 */
package jp.ralnetro.android.smartphonebook.activity;

import app.account.UserSession;

import app.contacts.PermissionUtils;

import app.contacts2.ConfirmDialogFragment;
import app.contacts2.PermissionsContract;
import app.contacts2.RequestCodeContract;

import app.data.ContactsManager;

import app.log.LogBuilder;
import app.log.StringUtils;

import app.query.AccountFilter;

import app.settings.SettingsStore;

import account.model.StringPair;

import auth.AccountHelper;

import auth.AccountCallback;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.ralnetro.android.smartphonebook.alert.AlertWorker;

import base.BaseActivity;

public class StartupActivity extends BaseActivity {

    public StartupActivity() {

    }

    /**
     * Copies of the latest permission result, stored by handlePermissionResult for the Runnable it
     * posts.
     */
    private int[] grantResults;
    private int requestCode;

    /**
     * スプラッシュ画面表示最小時間（ミリ秒）.
     */
    private final long splashDelayMs = 2000;

    /**
     * スプラッシュ画面付加時間（ミリ秒）.
     */
    private final long minDelayMs = 500;

    /**
     * Set by dispatchKeyEvent when back or home is released. The startup worker thread checks it
     * after the splash wait and finishes instead of going on.
     */
    private boolean finishRequested = false;
    /**
     * The launching intent's action, saved in onCreate. "ACTION_HISTORY_START" changes the start
     * type passed to MainActivity and skips the progress layout in continueStartup.
     */
    private String action = null;

    private void launchMainActivity() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward and removes any screens above it. The
        // finish call afterwards takes this activity off the back stack.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        //履歴からスタートなら開始元を設定する
        if ("ACTION_HISTORY_START".equals(action)) {
            mainIntent.putExtra("EXTRA_KEY_START_TYPE", "EXTRA_VALUE_START_TYPE_HISTORY");
        } else {
            mainIntent.putExtra("EXTRA_KEY_START_TYPE", "EXTRA_VALUE_START_TYPE_NORMAL");
        }

        startActivity(mainIntent);

        //アラート処理の開始を依頼する
        AlertWorker.scheduleAlertAtStart(getApplicationContext());

        finish();
    }

    /**
     * Empties dir depth first, so a subdirectory's children are removed before the subdirectory.
     * Failures are combined with &=, so one failed delete makes the result false while the rest
     * are still tried. dir itself is kept, and a null listing returns true.
     */
    private boolean deleteContents(File dir) {
        boolean ok = true;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    ok &= deleteContents(child);
                }
                ok &= child.delete();
            }
        }
        return ok;
    }

    /*起動処理の続き*/
    private void continueStartup(final boolean isRestoring) {
        /*アカウントチェック*/
        AccountFilter filter = AccountFilter.create();
        filter.setSyncableOnly(true);
        filter.setIncludeHidden(false);

        // The same list is saved on the first account selection and synced against on later
        // starts.
        ArrayList accountList = (ArrayList) ContactsManager.getInstance().getAccounts(filter);
        PackageInfo packageInfo = null;
        String packageName = getPackageName();
        try {
            // From API 33 the PackageInfoFlags overload replaces the int-flag one; both ask for
            // the same meta data.
            if (Build.VERSION.SDK_INT >= 33) {
                packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA));
            } else {
                packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int cacheVer = 0;
        boolean isCompletedUpdate = false;
        cacheVer = SettingsStore.create(this).getAppVersion();
        List<StringPair> channels = new ArrayList<StringPair>();
        int packageVer = 0;
        // getLongVersionCode is used from API 28, and its value is cast to int to compare with the
        // stored version.
        if (Build.VERSION.SDK_INT >= 28) {
            packageVer = (int) packageInfo.getLongVersionCode();
        } else {
            packageVer = packageInfo.versionCode;
        }
        // An update is detected when the stored version is lower. Example: stored 41 and installed
        // 42 saves 42, so the next start sees 42 < 42 as false and skips this block. Stored
        // accounts are read only here, so channels stays empty on normal starts.
        if (packageInfo != null && cacheVer < packageVer) {

            channels = SettingsStore.create(this).getAccounts();
            SettingsStore.create(this).setAppVersion(packageVer);
            /*アップデート完了フラグをONにする*/
            isCompletedUpdate = true;

            // キャッシュを明示的に削除する。
            File lFIn = getCacheDir();

            if (lFIn.exists()) {

                // Only the contents of the cache dir are removed; a failure is logged and startup
                // carries on.
                if (!deleteContents(lFIn)) {
                    // 削除失敗ログ
                    LogBuilder.debug().withPriority(Log.VERBOSE).withMessage("file.delete() failed:").log();
                }
            }
        }

        /*同期処理*/
        boolean isSyncComplete = false;
        // Until the account-select flag is set, the device accounts are saved once. After that,
        // each start syncs against them.
        if (!SettingsStore.create(this).isAccountSelectFlag()) {

            // The one package name compared here needs no account. Any other package needs at
            // least one syncable account.
            if (packageName.equals("jp.ralnetro.android.smartphonebook.kajima") ||
                    accountList != null && accountList.size() > 0) {

                // アカウント情報を保存する
                SettingsStore.create(this).saveAccounts(accountList);
                SettingsStore.create(this).setAccountSelectFlag();
                SettingsStore.create(this).setHasAccounts(accountList);
            } else {
                // With no usable account, the guide dialog is shown over this layout and startup
                // stops here. It resumes through request code 2 in handleActivityResult.
                setContentView(2131427368);

                ConfirmDialogFragment guideDialog = new ConfirmDialogFragment();
                ConfirmDialogFragment.Button2Listener okAccountCreateListener
                        = new ConfirmDialogFragment.Button2Listener() {
                    @Override
                    public void onButton2Positive() {

                        // アカウントを追加する
                        Intent intent = new Intent(
                                StartupActivity.this,
                                LoginActivity.class);
                        intent.putExtra("cancel_hide", true);
                        // Code 2 sends the login result to the case that resumes continueStartup
                        // on RESULT_OK and finishes otherwise.
                        intent.putExtra("EXTRA_KEY_REQUEST_CODE", 2);
                        resultLauncher.launch(intent);
                    }

                    @Override
                    public void onButton2Negative() {
                        //アカウント作成しない場合
                        Intent intent = new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS);
                        startActivity(intent);
                        finish();
                    }
                };

                // キャンセル時は終了する
                ConfirmDialogFragment.CancelListener cancelListener = new ConfirmDialogFragment.CancelListener() {
                    @Override
                    public void onCancel() {
                        finish();
                    }
                };

                guideDialog.setButton2Args(getString(2131755618)
                        , getString(2131755389)
                        , getString(2131755710)
                        , getString(2131755601)
                        , okAccountCreateListener
                        , cancelListener);

                guideDialog.show(this.getSupportFragmentManager(), "");
                // 処理を中断する
                return ;
            }
        } else {
            // This result is kept only when the sync call below is skipped.
            isSyncComplete = syncIfAccountsChanged(getSyncedAccounts(), accountList);
            StringPair familyName = null;
            try {
                // channels is empty unless an update was just detected, so get(0) throws and
                // familyName stays null.
                familyName = channels.get(0);
            } catch (IndexOutOfBoundsException e) {
            }
            // The sync is skipped only right after an update whose first stored pair has a null or
            // empty second value. A normal start always syncs.
            if (!isCompletedUpdate || familyName != null &&
                    familyName.getSecond() != null && !familyName.getSecond().equals("")) {
                /*同期処理を実行*/
                isSyncComplete = syncAccounts(accountList);
            }
        }

        // Clears the flag so the restore applies to this start only; the local isRestoring still
        // drives the rest.
        if (isRestoring) {
            SettingsStore.create(this).setUpdateAccmgr(false);
        }

        // History starts keep the current screen. Other restore or update starts show the progress
        // layout while the worker thread loads contacts.
        if ((isRestoring || isCompletedUpdate) && !"ACTION_HISTORY_START".equals(action)) {
            // 別スレッドでコンタクトロード実施するため、プログレスバーを表示する。
            setContentView(2131427368);
        }

        // スレッド化したい処理をRunnableインターフェースを実装した無名クラスで記述する

        final boolean finalIsCompletedUpdate = isCompletedUpdate;
        // The anonymous Runnable can only capture effectively final values, and the originals are
        // reassigned above.
        final boolean finalCanStartMain = isSyncComplete;
        final boolean isRestoringFinal = isRestoring;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Session setup runs here, off the UI thread, before any status is read below.
                if (ContactsManager.getInstance().getLoginStatus().equals(UserSession.SessionState.NONE)) {
                    ContactsManager.getInstance().initSession();
                }

                if (isRestoringFinal || finalIsCompletedUpdate || finalCanStartMain) {
                    // アップデート完了、再開時はスプラッシュ画面を2秒間表示する。
                    try {
                        Calendar startTime = Calendar.getInstance();   //処理の開始時刻を取得
                        long start = startTime.getTimeInMillis();   //処理開始時刻をミリ秒で取得
                        Calendar nowTime = Calendar.getInstance();   //現在時刻を取得
                        long now = nowTime.getTimeInMillis();   //現在時刻をミリ秒で取得
                        // Both times are read one after the other, so showDelayMs is about 0 and
                        // the sleep is about 2000 ms. If it were 1700 ms, the sleep would be 300
                        // ms, raised to the 500 ms floor.
                        long showDelayMs = now - start;
                        // 2秒未満の場合、2秒になるまでスリープする
                        if (showDelayMs < splashDelayMs) {
                            long sleepTime = splashDelayMs - showDelayMs;
                            // 最短でも0.5秒スリープする。
                            if (sleepTime < minDelayMs) {
                                sleepTime = minDelayMs;
                            }
                            Thread.sleep(sleepTime);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // A back or home release during the wait ends startup here without opening
                // MainActivity.
                if (finishRequested) {
                    finish();
                    return;
                }

                UserSession.SessionState session = ContactsManager.getInstance().getLoginStatus();
                // Both values are read once; only session is read again, after an account removal
                // below.
                boolean secureOn = ContactsManager.getInstance().isPrivateMode();

                // 初回起動時の処理
                if (!SettingsStore.create(getApplicationContext()).isLaunchedBefore()) {

                    // Marked before the checks, so this branch runs only on the first start that
                    // reaches here, even if the login request below fails.
                    SettingsStore.create(getApplicationContext()).setLaunchedBefore(true);

                    if (session.equals(UserSession.SessionState.LOGIN) || session.equals(UserSession.SessionState.TIMEOUT)) {
                        // アカウント名があり、AccountManagerにアカウントが無い場合はログインを要求する
                        String name = ContactsManager.getInstance().getAccountKey();
                        // A stored name that AccountManager lacks triggers a login request with
                        // the stored login parameters; AccountCallback receives the outcome.
                        if (StringUtils.isNotEmpty(name) && !AccountHelper.hasAccount(new Account(name, "SMARTアドレス帳"), getApplicationContext())) {

                            UserSession userSession = new UserSession();
                            AccountCallback accountCallback = new AccountCallback(getApplicationContext());
                            AccountHelper.requestLogin(getApplicationContext(), userSession.getLoginParams(), accountCallback);
                        }

                    } else {
                        // When not logged in, session setup runs again on its own thread, and this
                        // thread goes on without waiting for it.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ContactsManager.getInstance().initSession();
                            }
                        }).start();
                    }
                } else {
                    // AccountManagerにアカウントが無いのにログイン状態の場合、アカウント情報を削除する
                    String name = ContactsManager.getInstance().getAccountKey();
                    // An empty name, or one AccountManager lacks, while logged in or timed out
                    // drops the stored account. This runs on the startup worker thread, so the
                    // removal and the session reset are done before the state is read again.
                    if (!StringUtils.isNotEmpty(name) || !AccountHelper.hasAccount(new Account(name, "SMARTアドレス帳"), getApplicationContext())) {

                        if (session.equals(UserSession.SessionState.LOGIN) || session.equals(UserSession.SessionState.TIMEOUT)) {
                            ContactsManager.getInstance().removeAccount();

                            // アカウント削除後、セッションを初期化する。
                            ContactsManager.getInstance().initSession();

                            session = ContactsManager.getInstance().getLoginStatus();
                        }

                    }
                }
                // Secure mode picks the route. LOGIN inside the window goes straight to
                // MainActivity. LOGIN past the window, or TIMEOUT, needs the login screen, or a
                // dialog when offline. Any other state opens MainActivity.
                if (session.equals(UserSession.SessionState.LOGIN) && secureOn) {

                    // Compared with SystemClock.elapsedRealtime, so the stored value must be time
                    // since boot. 604800000 ms is 7 × 24 × 60 × 60 × 1000, which is seven days.
                    long lastTime = SettingsStore.create(StartupActivity.this).getLastLoginElapsedTime();
                    // 7日以内はセキュアモードロックを利用しない。
                    if (SystemClock.elapsedRealtime() - lastTime <= 604800000L) {

                        launchMainActivity();
                    } else {
                        // ログアウトを実行
                        ContactsManager.getInstance().logout();

                        // Login needs the network. Offline, a dialog is shown, and both OK and
                        // cancel still open MainActivity.
                        if (isNetworkAvailable()) {
                            Intent intent = new Intent(StartupActivity.this, KbiLoginActivity.class);
                            // Request code 1 makes handleActivityResult open MainActivity whatever
                            // the login result.
                            intent.putExtra("EXTRA_KEY_REQUEST_CODE", 1);
                            resultLauncher.launch(intent);
                        } else {
                            // セキュアモード有効にするための条件を満たしていない。
                            ConfirmDialogFragment guideDpinDialog = new ConfirmDialogFragment();
                            ConfirmDialogFragment.OkOnlyListener okDpinListener = new ConfirmDialogFragment.OkOnlyListener() {

                                @Override
                                public void onOk() {
                                    launchMainActivity();
                                }

                            };

                            // キャンセル時もメイン画面へ遷移する
                            ConfirmDialogFragment.CancelListener cancelListenerDpin
                                    = new ConfirmDialogFragment.CancelListener() {

                                @Override
                                public void onCancel() {
                                    launchMainActivity();
                                }
                            };

                            guideDpinDialog.setOkOnlyArgsWithCancel(getString(2131755601)
                                    , getString(2131755377)
                                    , okDpinListener
                                    , cancelListenerDpin);

                            guideDpinDialog.show(StartupActivity.this.getSupportFragmentManager(), "");
                        }
                    }

                } else if (session.equals(UserSession.SessionState.TIMEOUT) && secureOn) {

                    // Same routing as the expired-login case, but with no logout first, since the
                    // session is already TIMEOUT.
                    if (isNetworkAvailable()) {
                        Intent intent = new Intent(StartupActivity.this, KbiLoginActivity.class);
                        intent.putExtra("EXTRA_KEY_REQUEST_CODE", 1);
                        resultLauncher.launch(intent);
                    } else {
                        // セキュアモード有効にするための条件を満たしていない。
                        ConfirmDialogFragment guideDpinDialog = new ConfirmDialogFragment();
                        ConfirmDialogFragment.OkOnlyListener okDpinListener = new ConfirmDialogFragment.OkOnlyListener() {

                            @Override
                            public void onOk() {
                                launchMainActivity();
                            }

                        };

                        // キャンセル時もメイン画面へ遷移する
                        ConfirmDialogFragment.CancelListener cancelListenerDpin
                                = new ConfirmDialogFragment.CancelListener() {

                            @Override
                            public void onCancel() {
                                launchMainActivity();
                            }
                        };

                        guideDpinDialog.setOkOnlyArgsWithCancel(getString(2131755601)
                                , getString(2131755377)
                                , okDpinListener
                                , cancelListenerDpin);

                        guideDpinDialog.show(StartupActivity.this.getSupportFragmentManager(), "");
                    }

                } else {
                    launchMainActivity();
                }
            }
        }).start();
    }

    @Override
    protected void handleActivityResult(RequestCodeContract.Result result) {
        int resultCode = result.getResultCode();
        result.getData();
        int result_request_code = result.getRequestCode();

        // The codes match those used in this class: 3 from requestDefaultDialer in onCreate, and 1
        // and 2 from the EXTRA_KEY_REQUEST_CODE extras on the login intents. Any other code is
        // ignored.
        switch (result_request_code) {

            case 3:
                // After the default dialer request, startup goes on only if contacts access is
                // already held; otherwise the permission request follows.
                if(PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS)){

                    continueStartup(SettingsStore.create(this).isUpdateAccmgr());
                } else {
                    // 権限のリクエストへ遷移する。
                    requestContactsPermission();
                }
                break;

            case 1:
                launchMainActivity();
                break;
            case 2:
                // A cancelled login from the no-account dialog ends startup.
                if (Activity.RESULT_OK == resultCode) {
                    continueStartup(SettingsStore.create(this).isUpdateAccmgr());
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    public void handlePermissionResult(PermissionsContract.PermissionsResult result) {

        int reqCode = result.getRequestCode();
        String[] permissions = result.getPermissions();
        int[] grantResults = result.getGrantResults();

        LogBuilder.debug()
                .withPriority(Log.DEBUG)
                .withTag("UI")
                .withValue("onRequestPermissionsResult() requestCode = ", reqCode)
                .log();

        // Runnable から参照するためにフィールドへ保持する
        this.grantResults = grantResults;
        this.requestCode = reqCode;

        // UIスレッドで結果処理を行う
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Posting to the main looper keeps continueStartup and the dialog on the UI thread. The
        // super call at the end of this method runs before this Runnable.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                // Only request code 1 is handled here.
                if (requestCode != 1) {
                    // 自分が処理する request code ではない場合は何もしない
                    return;
                }

                // 許可されたかどうかチェック
                if (PermissionUtils.isAllGranted(grantResults)) {
                    // 許可されていたら処理を続ける
                    boolean isRestoring = SettingsStore.create(StartupActivity.this).isUpdateAccmgr();

                    continueStartup(isRestoring);
                } else {
                    // 一度 拒否されたとき
                    if (PermissionUtils.shouldShowRationale(StartupActivity.this, Manifest.permission.READ_CONTACTS)) {
                        StartupActivity.this.finish();
                        return;
                    }
                    ConfirmDialogFragment guideDialog = new ConfirmDialogFragment();
                    ConfirmDialogFragment.OkOnlyListener okDispatchDialerListener
                            = new ConfirmDialogFragment.OkOnlyListener() {

                        @Override
                        public void onOk() {
                            //権限取得の呼び出しへ誘導
                            PermissionUtils.openAppSettings(StartupActivity.this);
                            StartupActivity.this.finish();

                        }

                    }
                            ;

                    // キャンセル時は終了する
                    ConfirmDialogFragment.CancelListener cancelListener = new ConfirmDialogFragment.CancelListener() {

                        @Override
                        public void onCancel() {
                            StartupActivity.this.finish();
                        }
                    };

                    guideDialog.setOkOnlyArgsWithCancel(getString(2131755471)
                            , getString(2131755302, "連絡先")
                            , okDispatchDialerListener
                            , cancelListener);

                    guideDialog.show(StartupActivity.this.getSupportFragmentManager(), "");
                }
            }
        });

        // 親クラスにも結果を渡す
        super.onRequestPermissionsResult(reqCode, permissions, grantResults);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The event is passed on first and its result returned unchanged. Only the release of back
        // or home records the finish request.
        boolean result = super.dispatchKeyEvent(event);
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            if (KeyEvent.ACTION_UP == event.getAction()) {
                finishRequested = true;
            }
        } else if (KeyEvent.KEYCODE_HOME == event.getKeyCode()) {
            if (KeyEvent.ACTION_UP == event.getAction()) {
                finishRequested = true;
            }
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        Intent intent = getIntent();
        this.action = intent.getAction();
        LogBuilder.debug().withPriority(Log.VERBOSE).withTag("UI").withKeyValue("action", action).log();
        // Read before continueStartup clears the flag, so the value passed on belongs to this
        // start.
        boolean isRestoring = SettingsStore.create(this).isUpdateAccmgr();

        // 通知用のチャンネルを登録
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Creation is skipped once a channel with this id exists, so repeated starts keep the
        // user's channel settings.
        if (notificationManager.getNotificationChannel("SmartPhoneBook") == null) {
            NotificationChannel channel = new NotificationChannel(
                    "SmartPhoneBook"
                    , getString(2131755069)
                    , NotificationManager.IMPORTANCE_DEFAULT);

            // ロック画面での表示設定
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }

        // デフォルトの電話アプリを設定するリクエストが必要な場合は表示する
        if (SettingsStore.create(this).isDefaultDialerFirst()) {
            // Cleared before the request, so the dialer prompt is shown only once. Startup resumes
            // through request code 3 in handleActivityResult.
            SettingsStore.create(this).setDefaultDialerFirst(false);
            PermissionUtils.requestDefaultDialer(this, 3);
        } else {

            // Without READ_CONTACTS, startup waits for handlePermissionResult to call
            // continueStartup.
            if(PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS)){
                //権限取得を呼び出さずに、起動処理に移る
                continueStartup(isRestoring);

            } else {

                //ここでアプリの連絡先アクセス許可をとる
                //許可が出たらcontinueStartupを再開させる
                requestContactsPermission();
                return;
            }

        }
    }


}
