package jp.ralnetro.android.smartphonebook.activity;

import app.account.DisplayFlags;
import app.account.ResultCode;
import app.account.UserSession;
import auth.AccountHelper;
import base.BaseActivity;
import base.BaseFragment;
import auth.AccountCallback;
import callnotify.MissedCallNotifier;
import app.server.CarrierType;
import app.contacts.ButtonLabels;
import app.contacts.IntentLauncher;
import app.contacts.PermissionUtils;
import app.contacts.SyncUtil;
import account.AccountType;
import app.data.ContactsManager;
import app.log.LogBuilder;
import app.log.StringUtils;
import app.query.CallTypeFilter;
import app.settings.SettingsStore;
import tasks.BackgroundTasks;
import app.contacts2.ActionMenuDialog;
import app.contacts2.ConfirmDialogFragment;
import app.contacts2.ListPickerDialog;
import app.contacts2.PermissionsContract;
import app.contacts2.RequestCodeContract;
import app.contacts2.TabController;
import app.contacts2.WebBrowserFragment;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.activity.parts.ContactListFragment;
import jp.ralnetro.android.smartphonebook.activity.parts.ContactsRootFragment;
import jp.ralnetro.android.smartphonebook.activity.parts.HistoriesFragment;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class MainActivity
        extends BaseActivity implements TabController.TabListener, ListPickerDialog.OnItemPickedListener, View.OnClickListener {

    /**
     * Log tag used by the sync receiver's debug messages; the other log calls pass literal tags.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Created in setupViews and read by most handlers without a null check, so nothing that uses
     * it may run before setupViews.
     */
    private TabController tabController;
    /**
     * Created lazily by refreshDbTypes and then reused; its item list is rebuilt on each refresh,
     * and dispatchKeyEvent and onItemPicked close it through toggle().
     */
    private ListPickerDialog listPicker = null;
    /**
     * Set in onUserLeaveHint when the app is no longer in the foreground. onRestart reads it to
     * decide whether to request a sync, then clears it.
     */
    private boolean userLeftApp = false;

    /**
     * Any of the sync banner views may be null when the layout has no sync_area; every use checks
     * syncLayout first and then uses syncText and syncProgress with it.
     */
    private LinearLayout syncLayout = null;
    private TextView syncText = null;
    private ProgressBar syncProgress = null;
    /**
     * Last percentage from a progress broadcast, or -1 for a download-only phase; null until the
     * first progress broadcast, and SYNCING is only set together with a non-null value.
     */
    private Integer syncPercent = null;

    /**
     * Phase of the background sync as reported by broadcasts. NONE hides the banner, DOWNLOAD
     * shows an indeterminate bar, SYNCING shows a percentage, and COMPLETE shows 100% for three
     * seconds before going back to NONE.
     */
    private enum SyncState {
        NONE,
        DOWNLOAD,
        SYNCING,
        COMPLETE
    }

    /**
     * Read by updateTabVisibility, isSyncing and every fragment built here; any state other than
     * NONE is passed to new fragments as IS_SYNCING=true.
     */
    private SyncState syncState = SyncState.NONE;
    /**
     * Registered at the end of setupViews and unregistered in onDestroy, so it stays live for the
     * activity's whole life.
     */
    private BroadcastReceiver syncReceiver = null;
    /**
     * Main-looper handler used only to post the delayed reset after a completion broadcast.
     */
    private Handler handler = null;
    /**
     * True while a sync started from the SYNC or ALL_SYNC menu entries is running on a worker
     * thread; onRestart skips its automatic sync while it is set.
     */
    private boolean mSyncing = false;

    /**
     * Builds the screen once per onCreate. The order matters: BackgroundTasks must load before
     * saveDbType writes the DB type and before getAccountType is read, and tabController must
     * exist before bindSyncViews reads its current tab.
     */
    private void setupViews() {
        // Loads the shared background state first, because the DB type is both written and read
        // from it in the next steps.
        BackgroundTasks.getInstance().load();

        // Stores the DB type resolved from settings and login state, so the button icon below
        // matches the source that will be shown.
        saveDbType();

        LinearLayout lLayout = (LinearLayout) findViewById(R.id.id_company_name_layout);
        lLayout.setBackgroundResource(ButtonLabels.ButtonLabel.DB_BACKGROUND.getResourceId());

        app.contact.AccountType displayType = BackgroundTasks.getInstance().getAccountType();
        // The DB change button gets an icon chosen for the current account type; onItemPicked
        // updates it the same way after each pick.
        findViewById(R.id.id_db_change_btn).setBackground(ContextCompat.getDrawable(getApplicationContext(), ButtonLabels.ButtonLabel.DB_CHANGE_BTN.forAccountType(displayType)));

        findViewById(R.id.company_name).setOnClickListener(this);
        findViewById(R.id.id_db_change_btn).setOnClickListener(this);
        findViewById(R.id.change_db_btn).setOnClickListener(this);
        findViewById(R.id.menu_btn).setOnClickListener(this);
        findViewById(R.id.menu_btn_material).setOnClickListener(this);
        TabLayout tabsMaterial = findViewById(R.id.tabs_material);
        // The activity is passed as both the context and the TabListener, so tab selections arrive
        // in onTabChanged.
        tabController = new TabController(this, this, tabsMaterial);

        tabController.setMode(2);
        // 連絡帳と履歴に応じてタブを選択
        if (getIntent().hasExtra("EXTRA_KEY_START_TYPE")) {
            if ("EXTRA_VALUE_START_TYPE_NORMAL".equals(getIntent().getStringExtra("EXTRA_KEY_START_TYPE"))) {
                // 通常起動
                tabController.selectTab(TabController.Tab.CONTACTS);
            } else {
                // 履歴起動
                tabController.selectTab(TabController.Tab.HISTORIES);
            }
        } else {
            // デフォルト
            tabController.selectTab(TabController.Tab.CONTACTS);
        }
        tabController.styleDividers();

        // In web-view mode the contacts tab shows a WebBrowserFragment and there is no groups tab;
        // onItemPicked removes or restores that tab later.
        if (isWebViewMode()) {
            tabController.removeGroupsTab();
        }

        // 背面タッチ防止(タッチ全キャッチ)
        findViewById(R.id.id_main_cover).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Fills the source picker for the current login state before the user can open it.
        refreshDbTypes();

        // Must come after tabController is created, because bindSyncViews ends with
        // updateTabVisibility(tabController.getCurrentTab()).
        bindSyncViews();

        // The handler is bound to the main looper, so the three-second reset below runs on the UI
        // thread, where the banner views can be changed.
        handler = new Handler(Looper.getMainLooper());
        // 自動同期
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (intent.getAction().equals("jp.ralnetro.android.smartphonebook/SYNC_COMPLETE")) {
                    // 同期完了(3秒後に非表示)
                    LogBuilder.debug().withPriority(2).withTag(TAG).withMessage("Receive DATA_SYNC_BROADCAST_COMPLETE").log();
                    // COMPLETE shows a full bar and then schedules a reset to NONE after 3000 ms.
                    // The reset is posted only when the sync area exists; without it the state
                    // stays COMPLETE until another broadcast arrives.
                    syncState = SyncState.COMPLETE;
                    if (syncLayout != null) {
                        syncProgress.setIndeterminate(false);
                        syncProgress.setProgress(100);
                        syncText.setText(R.string.tab_sync_complete);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                syncState = SyncState.NONE;
                                updateTabVisibility(tabController.getCurrentTab());
                            }
                        }, 3000);
                    }
                } else if (intent.getAction().equals("jp.ralnetro.android.smartphonebook/SYNC_PROGRESS")) {
                    // 同期進捗 (ダウンロードのみの場合は -1)
                    LogBuilder.debug().withPriority(2).withTag(TAG).withMessage("Receive DATA_SYNC_BROADCAST_PROGRESS").log();
                    // Defaults to -1 and takes the extra only when present. For example,
                    // PROGRESS_PERCENT=45 sets SYNCING with text and bar at 45, while no extra, or
                    // an extra of -1, sets DOWNLOAD with an indeterminate bar.
                    syncPercent = -1;
                    if (intent.hasExtra("jp.ralnetro.android.smartphonebook/PROGRESS_PERCENT")) {
                        syncPercent = intent.getIntExtra("jp.ralnetro.android.smartphonebook/PROGRESS_PERCENT", 0);
                    }
                    if (syncPercent == -1) {
                        syncState = SyncState.DOWNLOAD;
                        if (syncLayout != null) {
                            syncProgress.setIndeterminate(true);
                            syncText.setText(R.string.tab_sync_progress_download);
                        }
                    } else {
                        syncState = SyncState.SYNCING;
                        if (syncLayout != null) {
                            syncProgress.setIndeterminate(false);
                            syncText.setText(getString(R.string.tab_sync_progress, syncPercent));
                            syncProgress.setProgress(syncPercent);
                        }
                    }
                } else if (intent.getAction().equals("jp.ralnetro.android.smartphonebook/SYNC_UPDATE_NONE")) {
                    // 同期更新なし (すぐに非表示)
                    LogBuilder.debug().withPriority(2).withTag(TAG).withMessage("Receive DATA_SYNC_BROADCAST_UPDATE_NONE").log();
                    // A finished sync with no changes hides the banner at once, unlike COMPLETE,
                    // which waits three seconds.
                    syncState = SyncState.NONE;
                    if (syncLayout != null) {
                        syncProgress.setIndeterminate(false);
                    }

                    // If no account key is stored, or the system has no account with that key and
                    // the app's account type, the local account data is cleared on a separate
                    // thread so the receiver does not block.
                    String accKey = ContactsManager.getInstance().getAccountKey();
                    if (!StringUtils.isNotEmpty(accKey) || !AccountHelper.hasAccount(new Account(accKey, "SMART\u30a2\u30c9\u30ec\u30b9\u5e33"), getApplicationContext())) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ContactsManager.getInstance().clearAccountData();
                            }
                        }).start();
                    }
                } else {
                    // 同期エラー (すぐに非表示)
                    LogBuilder.debug().withPriority(2).withTag(TAG).withMessage("Receive DATA_SYNC_BROADCAST_ERROR").log();
                    // Any other action, in practice the error action, is ignored while COMPLETE is
                    // shown, so the three-second completion display is not cut short.
                    if (syncState != SyncState.COMPLETE) {
                        syncState = SyncState.NONE;
                        if (syncLayout != null) {
                            syncProgress.setIndeterminate(false);
                        }
                    }
                }

                // The fragment currently in the main container; the sync flag is pushed only when
                // both it and currentFragment exist and contacts may be read.
                Fragment frgDialer = getSupportFragmentManager().findFragmentById(R.id.id_main_viewpager);

                if (currentFragment != null && frgDialer != null) {
                    if (PermissionUtils.hasPermissions(MainActivity.this, Manifest.permission.READ_CONTACTS)) {
                        currentFragment.setSyncing(isSyncing());
                    }
                }

                // Runs after every broadcast, so the banner appears or disappears for the tab the
                // user is on.
                updateTabVisibility(tabController.getCurrentTab());
            }
        };
        IntentFilter syncIntentFilter = new IntentFilter();
        syncIntentFilter.addAction("jp.ralnetro.android.smartphonebook/SYNC_COMPLETE");
        syncIntentFilter.addAction("jp.ralnetro.android.smartphonebook/SYNC_UPDATE_NONE");
        syncIntentFilter.addAction("jp.ralnetro.android.smartphonebook/SYNC_ERROR");
        syncIntentFilter.addAction("jp.ralnetro.android.smartphonebook/SYNC_PROGRESS");
        // From API 34, receivers registered at runtime for app-defined actions must say whether
        // other apps may send to them; RECEIVER_NOT_EXPORTED limits this one to the app's own
        // broadcasts. Older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= 34) { // Android 14
            registerReceiver(syncReceiver, syncIntentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(syncReceiver, syncIntentFilter);

        }

        // ログイン中であれば同期関連の案内を表示
        checkLoginPrompts();
    }

    /**
     * Sleeps 700 ms, then scans running processes for one with foreground importance whose package
     * list contains this package. An interrupt during the sleep is printed and the scan still
     * runs; if no match is found the result is false.
     */
    private boolean isAppInForeground() {
        try {
            Thread.sleep(700);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : list) {
            // フォアグラウンドのプロセスのみ検出
            if (procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String packName : procInfo.pkgList) {
                    if (packName.equals(getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True only when logged in and either CLOUD is the selected source or the selected server
     * source has its sync flag off. For example, PRIVATE with getSyncPrivate() false gives true.
     * DEVICE or PROFILE hit the default branch, keep the flag true, and give false.
     */
    private boolean isWebViewMode() {
        if (!ContactsManager.getInstance().getLoginStatus().equals(UserSession.SessionState.LOGIN)) {
            return false;
        }

        app.contact.AccountType db = BackgroundTasks.getInstance().getAccountType();

        if (db.equals(app.contact.AccountType.CLOUD)) {
            return true;
        } else {
            boolean isEnableAccount = true;
            DisplayFlags accountInfo = ContactsManager.getInstance().getAccountInfo();
            switch (db) {
                case PRIVATE:
                    isEnableAccount = accountInfo.getSyncPrivate();
                    break;
                case CUSTOMER:
                    isEnableAccount = accountInfo.getSyncCustomer();
                    break;
                case SHARE:
                    isEnableAccount = accountInfo.getSyncShare();
                    break;
                default:
                    break;
            }
            if (!isEnableAccount) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only DOWNLOAD and SYNCING count as a running sync; COMPLETE does not, so the menu's sync
     * entries are allowed during the three-second completion display.
     */
    private boolean isSyncing() {
        return syncState == SyncState.DOWNLOAD || syncState == SyncState.SYNCING;
    }

    /**
     * Logs in automatically using the device's phone number. Progress is shown on the UI thread,
     * the blocking login runs on a worker thread, and the result is handled back on the UI thread.
     * It may be called from any thread because its first step posts to the main looper.
     */
    private void registerAccount() {
        MainActivity activity = this;
        new Handler(Looper.getMainLooper()).post(() -> {
            // UIスレッド
            activity.showProgress();

            new Thread(() -> {
                // The login id is "k", then the phone number, then a suffix from resources. For
                // example "+8111112222" becomes "011112222", giving "k011112222" followed by the
                // suffix; an unknown number gives just "k" plus the suffix.
                String id = "k" + getPhoneNumber2() + getString(R.string.login_id_suffix);
                String password = getString(R.string.login_password);

                CarrierType carrierType = CarrierType.NEOS;
                ContactsManager contactsManager = ContactsManager.getInstance();
                // If the manager has not been created yet, it is initialized with this activity
                // before logging in.
                if (contactsManager == null) {
                    ContactsManager.initialize(activity);
                    contactsManager = ContactsManager.getInstance();
                }

                // Blocking network login; it must stay on this worker thread.
                ResultCode resultCode = contactsManager.loginWithSession(id, password, carrierType);

                new Handler(Looper.getMainLooper()).post(() -> {
                    // UIスレッド
                    activity.hideProgress();
                    // On success the login id is saved, the system account is added with the fixed
                    // password, and applySyncSettings sets up sync and shows the sync dialog. Any
                    // other code shows an OK-only notice instead.
                    if (resultCode.equals(ResultCode.SUCCESS)) {
                        SettingsStore.create(activity).changeLoginId(activity, id);
                        AccountCallback callback = new AccountCallback(activity.getApplicationContext());
                        AccountHelper.addAccount(activity.getApplicationContext(), password, callback);
                        // 共通の同期設定
                        applySyncSettings();
                    } else {
                        // 共通のエラーメッセージ
                        int messageId;
                        // Maps each error code to a message resource. Codes 100 and 101 share the
                        // login-failed text, and any code not listed falls back to err_code_999.
                        switch (resultCode) {
                            case ERROR_CODE_100:
                            case ERROR_CODE_101:
                                messageId = R.string.login_failed;
                                break;
                            case ERROR_CODE_102:
                                messageId = R.string.err_code_002;
                                break;
                            case ERROR_CODE_103:
                                messageId = R.string.err_code_003;
                                break;
                            case ERROR_CODE_104:
                                messageId = R.string.err_code_004;
                                break;
                            case ERROR_CODE_105:
                                messageId = R.string.err_code_005;
                                break;
                            case ERROR_CODE_109:
                                messageId = R.string.err_code_009;
                                break;
                            case ERROR_CODE_110:
                                messageId = R.string.err_code_010;
                                break;
                            case ERROR_CODE_200:
                                messageId = R.string.err_code_020;
                                break;
                            case ERROR_CODE_201:
                                messageId = R.string.err_code_021;
                                break;
                            case ERROR_CODE_202:
                                messageId = R.string.err_code_022;
                                break;
                            case ERROR_CODE_203:
                                messageId = R.string.err_code_023;
                                break;
                            case ERROR_CODE_204:
                                messageId = R.string.err_code_024;
                                break;
                            case ERROR_CODE_900:
                                messageId = R.string.err_code_900;
                                break;
                            default:
                                messageId = R.string.err_code_999;
                                break;
                        }
                        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
                        dialogFragment.setOkOnlyArgs(activity.getString(R.string.dialog_title_notification), activity.getString(messageId), null);
                        dialogFragment.show(activity.getSupportFragmentManager(), "");
                    }
                });
            }).start();
        });
    }

    /**
     * Applies the stored sync interval to the app's system account, then requests an immediate
     * sync if contacts may be read, then shows the auto-sync notice. If no account of that type
     * exists, indexing [0] throws inside the try, the exception is printed, and the sync steps
     * after it are skipped, but the notice still appears.
     */
    private void applySyncSettings() {
        int syncInterval = SettingsStore.create(this).getSyncPeriodic();
        LogBuilder.debug().withPriority(2).withTag("SyncAdapter").withMessage("getSyncPeriodic").withValue("value", syncInterval).log();

        // 255: 自動同期なし
        if (syncInterval == 255) {
            // 255 turns off automatic sync and removes the periodic sync. The empty extras Bundle
            // matches the one used when adding, and that match is what identifies the periodic
            // sync to remove.
            try {
                AccountManager accountManager = AccountManager.get(this);
                Account account = accountManager.getAccountsByType("SMART\u30a2\u30c9\u30ec\u30b9\u5e33")[0];
                Bundle extra = new Bundle();
                ContentResolver.setSyncAutomatically(
                        account,
                        "smartaddressbook.syncadapter",
                        false
                );
                ContentResolver.removePeriodicSync(
                        account,
                        "smartaddressbook.syncadapter",
                        extra
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            long periodicSync;

            // 同期間隔(秒)
            switch (syncInterval) {
                case 0:
                    periodicSync = 3600;
                    break;
                case 1:
                    periodicSync = 10800;
                    break;
                default:
                    periodicSync = 21600;
                    break;
            }

            try {
                AccountManager accountManager = AccountManager.get(this);
                Account account = accountManager.getAccountsByType("SMART\u30a2\u30c9\u30ec\u30b9\u5e33")[0];
                Bundle extra = new Bundle();
                // Adds or updates the periodic sync with the chosen interval, then turns on
                // automatic sync so the system will run it.
                ContentResolver.addPeriodicSync(
                        account,
                        "smartaddressbook.syncadapter",
                        extra,
                        periodicSync
                );

                ContentResolver.setSyncAutomatically(
                        account,
                        "smartaddressbook.syncadapter",
                        true
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 即時同期
        if (PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
            SyncUtil.requestFullSync(this);
        }

        // 同期ダイアログ表示
        ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
        confirmDialogFragment.setOkOnlyArgs(getString(R.string.dialog_title_notification),
                getString(R.string.set_auto_sync),
                new ConfirmDialogFragment.OkOnlyListener() {
                    @Override
                    public void onOk() {
                        if (!SettingsStore.create(MainActivity.this).isSyncMsgDisp()) {
                            SettingsStore.create(MainActivity.this).setSyncMsgDisp(true);

                            // 自動同期の案内
                            showAutoSyncDialog();
                        } else {
                            if (!SettingsStore.create(MainActivity.this).isChangeAppSettingsMsgDisp()) {
                                SettingsStore.create(MainActivity.this).setChangeAppSettingsMsgDisp(true);
                                if (Build.VERSION.SDK_INT >= 30) {
                                    showSettingsPermissionDialog(); // 11以上
                                }
                            }
                        }
                    }
                }
        );
        confirmDialogFragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Reads the line number from SubscriptionManager for the default subscription on API 33 and
     * later, and from TelephonyManager before that. Null becomes an empty string, and a leading
     * +81 becomes 0; the plus is escaped because replaceFirst takes a regex.
     */
    private String getPhoneNumber2() {
        String ret;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13以降
            SubscriptionManager sm = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            ret = sm.getPhoneNumber(SubscriptionManager.getDefaultSubscriptionId());
        } else {
            final TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            ret = tMgr.getLine1Number();
        }
        if (ret == null) {
            ret = "";
        }
        if (ret.startsWith("+81")) {
            ret = ret.replaceFirst("\\+81", "0");
        }
        return ret;
    }

    /**
     * Rebuilds the picker's list. Server sources need three things: their display flag, a LOGIN
     * session, and a system account matching the stored key. They are added in the order CLOUD,
     * CUSTOMER, SHARE, PRIVATE. DEVICE and PROFILE are always appended. For example, logged in
     * with only the company and private flags gives [CLOUD, PRIVATE, DEVICE, PROFILE]; logged out
     * gives [DEVICE, PROFILE].
     */
    private void refreshDbTypes() {
        if (listPicker == null) { // まだリストがなければ生成
            listPicker = new ListPickerDialog(this, this);
        }

        UserSession.SessionState login = ContactsManager.getInstance().getLoginStatus();
        DisplayFlags displayFlag = ContactsManager.getInstance().getAccountInfo();
        String accKey = ContactsManager.getInstance().getAccountKey();
        boolean isLogon = false;
        if (StringUtils.isNotEmpty(accKey) && AccountHelper.hasAccount(new Account(accKey, "SMART\u30a2\u30c9\u30ec\u30b9\u5e33"), getApplicationContext())) {
            isLogon = true;
        }
        List<app.contact.AccountType> items = new ArrayList<>();
        if (displayFlag.getDispCompany() && login.equals(UserSession.SessionState.LOGIN) && isLogon) {
            items.add(app.contact.AccountType.CLOUD);
        }
        if (displayFlag.getDispCustomer() && login.equals(UserSession.SessionState.LOGIN) && isLogon) {
            items.add(app.contact.AccountType.CUSTOMER);
        }
        if (displayFlag.getDispShare() && login.equals(UserSession.SessionState.LOGIN) && isLogon) {
            items.add(app.contact.AccountType.SHARE);
        }
        if (displayFlag.getDispPrivate() && login.equals(UserSession.SessionState.LOGIN) && isLogon) {
            items.add(app.contact.AccountType.PRIVATE);
        }
        items.add(app.contact.AccountType.DEVICE);
        items.add(app.contact.AccountType.PROFILE);

        listPicker.setItems(items);
    }

    /**
     * Only runs when logged in; otherwise the DB type already in BackgroundTasks is left as it is.
     */
    private void saveDbType() {
        UserSession.SessionState login = ContactsManager.getInstance().getLoginStatus();
        if (!login.equals(UserSession.SessionState.LOGIN)) {
            return;
        }

        app.contact.AccountType displayType = resolveDbType();
        BackgroundTasks.getInstance().setDbType(displayType);
    }

    /**
     * Looks up the banner views and restores their content from the current syncState, so an
     * existing sync phase is shown again. NONE has no case and leaves the views untouched;
     * visibility is then set for the current tab.
     */
    private void bindSyncViews() {
        syncLayout = (LinearLayout) findViewById(R.id.sync_area);
        syncText = (TextView) findViewById(R.id.sync_text);
        syncProgress = (ProgressBar) findViewById(R.id.sync_progress);
        if (syncLayout != null) {
            // 自動同期エリアの表示/非表示
            switch (syncState) {
                case DOWNLOAD:
                    syncText.setText(R.string.tab_sync_progress_download);
                    syncProgress.setIndeterminate(true);
                    break;
                case SYNCING:
                    syncText.setText(getString(R.string.tab_sync_progress, syncPercent));
                    syncProgress.setIndeterminate(false);
                    syncProgress.setProgress(syncPercent);
                    break;
                case COMPLETE:
                    syncText.setText(R.string.tab_sync_complete);
                    syncProgress.setIndeterminate(false);
                    syncProgress.setProgress(100);
                    break;
            }

            updateTabVisibility(tabController.getCurrentTab());
        }
    }

    /**
     * Decides banner visibility per tab. CONTACTS hides it in web-view mode and otherwise shows it
     * unless the state is NONE. GROUPS shows it unless the state is NONE. HISTORIES, DIALER and
     * any other tab always hide it. For example, SYNCING on the groups tab shows it, but the same
     * state on histories hides it.
     */
    private void updateTabVisibility(TabController.Tab tab) {
        if (syncLayout != null) {
            switch (tab) {
                case CONTACTS:
                    if (isWebViewMode()) {
                        syncLayout.setVisibility(View.GONE);
                    } else {
                        if (syncState.equals(SyncState.NONE)) {
                            syncLayout.setVisibility(View.GONE);
                        } else {
                            syncLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case GROUPS:
                    if (syncState.equals(SyncState.NONE)) {
                        syncLayout.setVisibility(View.GONE);
                    } else {
                        syncLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    syncLayout.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Both callbacks do the same thing: they mark the app-settings guide as shown and, on API 30
     * or later, open it straight away. The two guides therefore run in sequence, and the settings
     * guide will not appear again later.
     */
    private void showAutoSyncDialog() {
        ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
        confirmDialogFragment.setButton1Args(getString(R.string.dialog_title_alert),
                getString(R.string.alert_auto_sync), getString(R.string.set_btn),
                () -> {
                    SettingsStore.create(MainActivity.this).setChangeAppSettingsMsgDisp(true);
                    if (Build.VERSION.SDK_INT >= 30) {
                        showSettingsPermissionDialog(); // 11以上
                    }
                },
                () -> {
                    SettingsStore.create(MainActivity.this).setChangeAppSettingsMsgDisp(true);
                    if (Build.VERSION.SDK_INT >= 30) {
                        showSettingsPermissionDialog(); // 11以上
                    }
                }
        );
        confirmDialogFragment.show(getSupportFragmentManager(), "");
    }

    /**
     * The positive button opens this package's app-details screen in system settings through
     * resultLauncher. The negative button and the third callback do nothing.
     */
    private void showSettingsPermissionDialog() {
        // アプリ詳細設定画面への誘導ダイアログ
        ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
        confirmDialogFragment.setButton2Args(getString(R.string.alert_header), getString(R.string.settings_permission_msg), getString(R.string.settings_permission_btn1), getString(R.string.settings_permission_btn2),
                new ConfirmDialogFragment.Button2Listener() {
                    @Override
                    public void onButton2Positive() {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        resultLauncher.launch(intent);
                    }

                    @Override
                    public void onButton2Negative() {

                    }
                },
                () -> {
                });
        confirmDialogFragment.show(getSupportFragmentManager(), "");
    }

    /**
     * The menu currently or last shown; kept so showMenu and the Back key can dismiss it.
     */
    private ActionMenuDialog actionMenu;

    /**
     * Dismisses any open menu so only one is shown, then builds a menu whose entries depend on the
     * current tab. On the dialer tab, or any tab not listed, it returns without showing a menu.
     */
    private void showMenu() {
        Dialog menu = actionMenu;
        if (menu != null && menu.isShowing()) {
            actionMenu.dismiss();
        }

        ActionMenuDialog.MenuSource source = ActionMenuDialog.MenuSource.Contacts;

        // The contacts tab uses the Contacts source unless in web-view mode, in which case it uses
        // WebView.
        switch (tabController.getCurrentTab()) {
            case CONTACTS:
                if (isWebViewMode()) {
                    source = ActionMenuDialog.MenuSource.WebView;
                }
                break;
            case GROUPS:
                source = ActionMenuDialog.MenuSource.Groups;
                break;
            case HISTORIES:
                source = ActionMenuDialog.MenuSource.Histories;
                break;
            default:
                return;
        }

        actionMenu = new ActionMenuDialog(this, source, getPackageName());

        actionMenu.setOnActionSelectedListener(new ActionMenuDialog.OnActionSelectedListener() {
            @Override
            public void onActionSelected(ActionMenuDialog.MenuAction action) {
                // Each entry starts an activity with the action's ordinal as
                // EXTRA_KEY_REQUEST_CODE. Ordinals are below 0x100, which is how
                // onActivityResultReceived tells menu results apart from codes such as 257 and
                // 258.
                switch (action) {
                    case SETTING:
                        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                        intent.putExtra("EXTRA_KEY_REQUEST_CODE", action.ordinal());
                        resultLauncher.launch(intent);
                        break;
                    case USER_POLICY:
                        Intent grpInt = new Intent(MainActivity.this, UserPolicyActivity.class);
                        grpInt.putExtra("EXTRA_KEY_REQUEST_CODE", action.ordinal());
                        resultLauncher.launch(grpInt);
                        break;
                    case ACCOUNT:
                        // アカウント情報
                        Intent accountIntent = new Intent(MainActivity.this, DisplaySelectAccountActivity.class);
                        accountIntent.putExtra("EXTRA_KEY_REQUEST_CODE", action.ordinal());
                        resultLauncher.launch(accountIntent);
                        break;
                    case ADD_CONTACT:
                        // The new contact's target uses the account module's AccountType, a
                        // different type from app.contact.AccountType. CUSTOMER as the displayed
                        // source gives Customer; otherwise a logged-in user gets Private and a
                        // logged-out user gets Device.
                        Intent createIntent = new Intent(MainActivity.this, EditActivity.class);
                        // 追加予定のDBタイプを渡す（保存するDB）

                        AccountType accountType = AccountType.Device;
                        app.contact.AccountType dbType = BackgroundTasks.getInstance().getAccountType();
                        if (dbType.equals(app.contact.AccountType.CUSTOMER)) {
                            accountType = AccountType.Customer;
                        } else {
                            boolean isLogin = ContactsManager.getInstance().getLoginStatus().equals(UserSession.SessionState.LOGIN);
                            if (isLogin) {
                                accountType = AccountType.Private;
                            }
                        }

                        // IS_SERVER reflects the login state on its own, so a logged-in user
                        // adding to the device source still gets IS_SERVER=true with DB type
                        // Private.
                        createIntent.putExtra("IS_SERVER", ContactsManager.getInstance().getLoginStatus().equals(UserSession.SessionState.LOGIN));
                        createIntent.putExtra("DB_TYPE", accountType.getValue());
                        createIntent.putExtra("EXTRA_KEY_REQUEST_CODE", action.ordinal());
                        resultLauncher.launch(createIntent);
                        break;
                    case ADD_GROUP:
                        // 個人グループ作成
                        Intent creGrpInt = new Intent(MainActivity.this, GroupCreateOrUpdataActivity.class);
                        // The group activities are told their mode through EXTRA_KEY_FUNC_TYPE.
                        // Here 0 is used for creation, and further down edit, rename and delete
                        // pass 0, 1 and 2 to SelectGroupsActivity.
                        creGrpInt.putExtra("EXTRA_KEY_FUNC_TYPE", 0);
                        creGrpInt.putExtra("EXTRA_KEY_REQUEST_CODE", action.ordinal());
                        resultLauncher.launch(creGrpInt);
                        break;
                    case EDIT_GROUP:
                        // 個人グループ編集
                    case RENAME_GROUP:
                        // 個人グループ名の変更
                        Intent rnGrpInt = new Intent(MainActivity.this, SelectGroupsActivity.class);
                        // EDIT_GROUP falls through into RENAME_GROUP so both open the same
                        // activity and differ only in the mode value, 0 or 1.
                        rnGrpInt.putExtra("EXTRA_KEY_FUNC_TYPE", ((action == ActionMenuDialog.MenuAction.EDIT_GROUP) ? 0 : 1));
                        rnGrpInt.putExtra("EXTRA_KEY_REQUEST_CODE", action.ordinal());
                        resultLauncher.launch(rnGrpInt);
                        break;
                    case DELETE_GROUPS:
                        // 個人グループ削除
                        Intent dltGrpInt = new Intent(MainActivity.this, SelectGroupsActivity.class);
                        dltGrpInt.putExtra("EXTRA_KEY_FUNC_TYPE", 2);
                        dltGrpInt.putExtra("EXTRA_KEY_REQUEST_CODE", action.ordinal());
                        resultLauncher.launch(dltGrpInt);
                        break;
                    case DELETE_CONTACTS:
                        // 個人連絡先削除
                        Intent dltContInt = new Intent(MainActivity.this, SelectContactsActivity.class);
                        dltContInt.putExtra("EXTRA_KEY_FUNC_TYPE", 1);
                        dltContInt.putExtra("EXTRA_KEY_REQUEST_CODE", action.ordinal());
                        resultLauncher.launch(dltContInt);
                        break;
                    case SEND_CONTACTS:
                        // 送信連絡先
                        Intent sndContInt = new Intent(MainActivity.this, SelectContactsActivity.class);
                        sndContInt.putExtra("EXTRA_KEY_FUNC_TYPE", 3);
                        sndContInt.putExtra("EXTRA_KEY_REQUEST_CODE", action.ordinal());
                        resultLauncher.launch(sndContInt);
                        break;
                    case SEND_GROUP:
                        // 送信グループ
                        Intent sndGrpInt = new Intent(MainActivity.this, SelectGroupsActivity.class);
                        sndGrpInt.putExtra("EXTRA_KEY_FUNC_TYPE", 3);
                        sndGrpInt.putExtra("EXTRA_KEY_REQUEST_CODE", action.ordinal());
                        resultLauncher.launch(sndGrpInt);
                        break;
                    case MOVE_ACCOUNT:
                        // アカウント移行
                        Intent movAcntInt = new Intent(MainActivity.this, SelectAccountActivity.class);
                        // The same account-selection activity serves moving and copying;
                        // INTENT_KEY_PARENT is 0 for MOVE_ACCOUNT and 5 for COPY_CONTACTS.
                        movAcntInt.putExtra("INTENT_KEY_PARENT", 0);
                        movAcntInt.putExtra("EXTRA_KEY_REQUEST_CODE", action.ordinal());
                        resultLauncher.launch(movAcntInt);
                        break;
                    case COPY_CONTACTS:
                        // アカウントへ個人連絡先をコピー
                        Intent cpyContactInt = new Intent(MainActivity.this, SelectAccountActivity.class);
                        cpyContactInt.putExtra("INTENT_KEY_PARENT", 5);
                        cpyContactInt.putExtra("EXTRA_KEY_REQUEST_CODE", action.ordinal());
                        resultLauncher.launch(cpyContactInt);
                        break;
                    case SET_FAVORITE:
                        // お気に入り設定
                        Intent fvrtInt = new Intent(MainActivity.this, SelectContactsActivity.class);
                        fvrtInt.putExtra("EXTRA_KEY_FUNC_TYPE", 2);
                        fvrtInt.putExtra("EXTRA_KEY_REQUEST_CODE", action.ordinal());
                        resultLauncher.launch(fvrtInt);
                        break;
                    case SET_SECRET:
                        // 暗証番号設定
                        Intent pinsecInt = new Intent(MainActivity.this, SecretActivity.class);
                        pinsecInt.putExtra("EXTRA_KEY_REQUEST_CODE", action.ordinal());
                        resultLauncher.launch(pinsecInt);
                        break;
                    case SHOW_ENROLLMENTS:
                        // 所属一覧
                        Intent enrollInt = new Intent(MainActivity.this, EnrollmentsActivity.class);
                        enrollInt.putExtra("EXTRA_KEY_REQUEST_CODE", action.ordinal());
                        resultLauncher.launch(enrollInt);
                        break;
                    case READ_QR_CODE:
                        // QR読み取り
                        Intent qrInt = new Intent(MainActivity.this, QRReadActivity.class);
                        qrInt.putExtra("EXTRA_KEY_REQUEST_CODE", action.ordinal());
                        resultLauncher.launch(qrInt);
                        break;
                    case SYNC:
                        // 同期
                        if (isSyncing()) {
                            Toast.makeText(MainActivity.this, getString(R.string.sync_already), Toast.LENGTH_SHORT).show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle(getString(R.string.dialog_title_work)).setMessage(getString(R.string.dialog_message_differential)).setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // OKボタン押下
                                    mSyncing = true;
                                    showProgress();
                                    new Thread(new Runnable() {
                                        public void run() {
                                            LogBuilder.debug().withPriority(2).withTag("SYNC").withMessage("MainActivity SyncUtil.syncFull1 Start!!").log();
                                            if (PermissionUtils.hasPermissions(MainActivity.this, Manifest.permission.READ_CONTACTS)) {
                                                SyncUtil.requestFullSync(MainActivity.this);
                                            }
                                            hideProgress();
                                            mSyncing = false;
                                        }
                                    }).start();
                                }
                            }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    // Pressing Back in this dialog also starts the same sync. The
                                    // listener returns false, so the default Back handling still
                                    // closes the dialog.
                                    if (event.getAction() == KeyEvent.ACTION_UP) {
                                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                                            // ダイアログ操作時のBACKキー押下
                                            mSyncing = true;
                                            showProgress();
                                            new Thread(new Runnable() {
                                                public void run() {
                                                    LogBuilder.debug().withPriority(2).withTag("SYNC").withMessage("MainActivity SyncUtil.syncFull2 Start!!").log();
                                                    if (PermissionUtils.hasPermissions(MainActivity.this, Manifest.permission.READ_CONTACTS)) {
                                                        SyncUtil.requestFullSync(MainActivity.this);
                                                    }
                                                    hideProgress();
                                                    mSyncing = false;
                                                }
                                            }).start();
                                        }
                                    }
                                    return false;
                                }
                            });
                            AlertDialog alertDialog = builder.show();
                            // Tapping outside does not close the dialog, so it can only be left by
                            // OK or Back, and both start a sync.
                            alertDialog.setCanceledOnTouchOutside(false);
                        }
                        break;
                    case ALL_SYNC:
                        // 全同期
                        if (isSyncing()) {
                            Toast.makeText(MainActivity.this, getString(R.string.sync_already), Toast.LENGTH_SHORT).show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            // ALL_SYNC clears the stored account data on the worker thread before
                            // requesting the full sync. Cancel does nothing, and because onKey
                            // returns false, Back closes the dialog without syncing.
                            builder.setTitle(getString(R.string.dialog_title_sync_reload)).setMessage(getString(R.string.dialog_message_clear)).setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // OKボタン押下
                                    //（既存データ削除後にダウンロードします。）
                                    mSyncing = true;
                                    showProgress();
                                    new Thread(new Runnable() {
                                        public void run() {
                                            LogBuilder.debug().withPriority(2).withTag("SYNC").withMessage("MainActivity SyncUtil.syncFull1 Start!!").log();
                                            ContactsManager.getInstance().clearAccountData();
                                            if (PermissionUtils.hasPermissions(MainActivity.this, Manifest.permission.READ_CONTACTS)) {
                                                SyncUtil.requestFullSync(MainActivity.this);
                                            }
                                            hideProgress();
                                            mSyncing = false;
                                        }
                                    }).start();
                                }
                            }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    return false;
                                }
                            }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // 操作なし
                                }
                            });
                            AlertDialog alertDialog = builder.show();
                            alertDialog.setCanceledOnTouchOutside(false);
                        }
                        break;
                    case DELETE_HISTORIES:
                        // 履歴削除
                        if (tabController.getCurrentTab().equals(TabController.Tab.HISTORIES)) {
                            HistoriesFragment frgHist = (HistoriesFragment) currentFragment;
                            CallTypeFilter callType = frgHist.getCurrentCallType();
                            if (callType != null) {
                                Intent delHstInt = new Intent(MainActivity.this, SelectHistoriesActivity.class);
                                switch (callType) {
                                    case All:
                                        delHstInt.putExtra("EXTRA_KEY_FUNC_TYPE", 0);
                                        break;
                                    case OUT_GOING:
                                        delHstInt.putExtra("EXTRA_KEY_FUNC_TYPE", 1);
                                        break;
                                    case IN_COMING:
                                        delHstInt.putExtra("EXTRA_KEY_FUNC_TYPE", 2);
                                        break;
                                    default:
                                        break;
                                }
                                delHstInt.putExtra("EXTRA_KEY_REQUEST_CODE", action.ordinal());
                                resultLauncher.launch(delHstInt);
                            }
                        }
                        break;
                    case LOGIN:
                        // ログイン
                        Intent loginInt = new Intent(MainActivity.this, LoginActivity.class);
                        // In cloud mode, that is when not in private mode, the login screen is
                        // prefilled with the stored company id if it is not empty.
                        boolean isCloud = !ContactsManager.getInstance().isPrivateMode();
                        if (isCloud) {
                            String code = ContactsManager.getInstance().getCompanyId();
                            if (StringUtils.isNotEmpty(code)) {
                                loginInt.putExtra("username", code);
                            }
                        }
                        loginInt.putExtra("EXTRA_KEY_REQUEST_CODE", action.ordinal());
                        resultLauncher.launch(loginInt);
                        break;
                    case LOGOUT:
                        // ログアウト確認
                        ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
                        confirmDialogFragment.setOkCancelArgs(getString(R.string.dialog_title_confirm),
                                getString(R.string.alert_logout),
                                new ConfirmDialogFragment.OkCancelListener() {
                                    @Override
                                    public void onPositiveClick() {
                                        LogBuilder.debug().withPriority(2).withTag("SYNC").withMessage("MainActivity Logout!!").log();
                                        new Thread(new Runnable() {
                                            public void run() {
                                                // Logout, resetting the default tab to DEVICE and
                                                // clearing data run on worker threads. The UI calls
                                                // below are posted once logout has finished.
                                                ContactsManager.getInstance().logout();

                                                // Sets the saved default tab to DEVICE, so a later
                                                // resolveDbType picks the device source.
                                                SettingsStore.create(MainActivity.this).setDefaultDbTab(app.contact.AccountType.DEVICE);

                                                // ログアウト時にDBクリアする
                                                new Thread(new Runnable() {
                                                    public void run() {
                                                        ContactsManager.getInstance().clearAccountData();
                                                    }
                                                }).start();

                                                // Back on the main thread, the picker and prompts
                                                // are refreshed and onItemPicked(DEVICE) switches
                                                // the view back to the device source.
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    public void run() {
                                                        hideProgress();

                                                        checkLoginPrompts();

                                                        // 初期表示に戻す
                                                        onItemPicked(app.contact.AccountType.DEVICE);
                                                    }
                                                });
                                            }
                                        }).start();
                                    }

                                    @Override
                                    public void onNegativeClick() {

                                    }
                                }
                        );
                        confirmDialogFragment.show(getSupportFragmentManager(), "");
                        break;
                    default:
                        break;
                }
            }
        });

        // Shown after the listener is attached, so no selection can arrive before it is set.
        actionMenu.show();
    }

    /**
     * Refreshes the tab icons, the header background and the picker items after the source or
     * settings change.
     */
    private void refreshDbView() {
        if (tabController != null) {
            tabController.updateTabIcons();
        }

        LinearLayout lLayout = (LinearLayout) findViewById(R.id.id_company_name_layout);
        lLayout.setBackgroundResource(ButtonLabels.ButtonLabel.DB_BACKGROUND.getResourceId());

        refreshDbTypes();
    }

    /**
     * Refreshes the picker. When logged in, it shows the auto-sync guide the first time, and
     * otherwise the app-settings guide once, on API 30 or later. The same flags are used by
     * applySyncSettings, so across both paths each guide appears at most once.
     */
    private void checkLoginPrompts() {
        refreshDbTypes();
        UserSession.SessionState login = ContactsManager.getInstance().getLoginStatus();
        if (login.equals(UserSession.SessionState.LOGIN)) {
            if (!SettingsStore.create(this).isSyncMsgDisp()) {
                SettingsStore.create(this).setSyncMsgDisp(true);
                // 自動同期の案内
                showAutoSyncDialog();
            } else {
                if (!SettingsStore.create(this).isChangeAppSettingsMsgDisp()) {
                    SettingsStore.create(this).setChangeAppSettingsMsgDisp(true);
                    if (Build.VERSION.SDK_INT >= 30) {
                        showSettingsPermissionDialog(); // 11以上
                    }
                }
            }
        }
    }

    /**
     * Returns the last saved default tab only when logged in and that source's display flag is on;
     * in every other case it returns DEVICE. For example, a saved SHARE with the share flag off
     * gives DEVICE, and a saved DEVICE or PROFILE also gives DEVICE.
     */
    private app.contact.AccountType resolveDbType() {
        UserSession.SessionState login = ContactsManager.getInstance().getLoginStatus();
        if (!login.equals(UserSession.SessionState.LOGIN)) {
            // 未ログイン時は端末のみ
            return app.contact.AccountType.DEVICE;
        }

        app.contact.AccountType lastDb = SettingsStore.create(this).getDefaultDbTab();

        DisplayFlags displayFlag = ContactsManager.getInstance().getAccountInfo();

        if (lastDb.equals(app.contact.AccountType.CLOUD) && displayFlag.getDispCompany()) {
            return app.contact.AccountType.CLOUD;
        } else if (lastDb.equals(app.contact.AccountType.SHARE) && displayFlag.getDispShare()) {
            return app.contact.AccountType.SHARE;
        } else if (lastDb.equals(app.contact.AccountType.PRIVATE) && displayFlag.getDispPrivate()) {
            return app.contact.AccountType.PRIVATE;
        } else if (lastDb.equals(app.contact.AccountType.CUSTOMER) && displayFlag.getDispCustomer()) {
            return app.contact.AccountType.CUSTOMER;
        } else {
            return app.contact.AccountType.DEVICE;
        }
    }

    /**
     * Runs once contacts may be read. It first switches tabs for the launch type: NORMAL goes to
     * contacts, and HISTORY goes to histories only if both call-log permissions are held; any
     * other value leaves the tab alone. The remaining checks run on a worker thread.
     */
    private void checkStartupPermissions() {
        // 起動種別に応じてタブを切替
        if (getIntent().hasExtra("EXTRA_KEY_START_TYPE")) {
            if ("EXTRA_VALUE_START_TYPE_NORMAL".equals(getIntent().getStringExtra("EXTRA_KEY_START_TYPE"))) {
                onTabChanged(TabController.Tab.CONTACTS);
            } else if ("EXTRA_VALUE_START_TYPE_HISTORY".equals(getIntent().getStringExtra("EXTRA_KEY_START_TYPE"))
                    && PermissionUtils.hasPermissions(this, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG)) {
                onTabChanged(TabController.Tab.HISTORIES);
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts a full sync only if the manager reports one is needed and contacts may be
                // read.
                if (ContactsManager.getInstance().isSyncRequired() && PermissionUtils.hasPermissions(MainActivity.this, Manifest.permission.READ_CONTACTS)) {
                    SyncUtil.requestFullSync(MainActivity.this);
                }
                // Only for a logged-out user of one specific package variant: log in automatically
                // by phone number. Up to API 29 this needs READ_PHONE_STATE (result code 9); later
                // versions need READ_PHONE_NUMBERS (result code 10). A missing permission is
                // requested and the login continues from the permission result.
                if (!ContactsManager.getInstance().getLoginStatus().equals(UserSession.SessionState.LOGIN)) {
                    String packageName = getPackageName();
                    if (packageName != null && packageName.equals("jp.ralnetro.android.smartphonebook.kajima")) {
                        if (Build.VERSION.SDK_INT <= 29) {
                            if (PermissionUtils.hasPermissions(MainActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                                registerAccount();
                            } else {
                                requestPhoneStatePermission();
                            }
                        } else if (PermissionUtils.hasPermissions(MainActivity.this, Manifest.permission.READ_PHONE_NUMBERS)) {
                            registerAccount();
                        } else {
                            requestPhoneNumbersPermission();
                        }
                    }
                }
                // As default dialer on API 33 and later, notification permission is requested
                // before the phone permissions. Each step returns after its request, so only one
                // dialog is open at a time, and result case 12 asks for the phone permissions
                // next. Below API 33 only the phone permissions are checked.
                if (PermissionUtils.isDefaultDialer(MainActivity.this)) {
                    LogBuilder.debug().withPriority(3).withTag("UI").withMessage("isDefault").log();
                    if (Build.VERSION.SDK_INT >= 33) {
                        if (!PermissionUtils.hasPermissions(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS)) {
                            requestNotificationPermission();
                            return;
                        }
                        if (!PermissionUtils.hasPermissions(MainActivity.this, Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.CALL_PHONE)) {
                            requestPhoneStatePermission();
                            return;
                        }
                    } else if (!PermissionUtils.hasPermissions(MainActivity.this, Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.CALL_PHONE)) {
                        requestPhoneStatePermission();
                    }
                }
            }
        }).start();
    }

    /**
     * Copies of the latest permission result, stored so the Runnable posted in
     * onPermissionsResultReceived can read them on the main thread.
     */
    private int requestCode;
    private int[] grantResults;
    /**
     * Default-dialer status recorded when the request-258 result arrives; onResume compares it
     * with the current status to decide whether to rebuild the histories view.
     */
    private boolean wasDefaultDialer;

    /**
     * True while a contacts request is outstanding. It is saved in onSaveInstanceState so a
     * recreated activity does not ask again in onCreate, and it is cleared when any permission
     * result arrives.
     */
    private boolean requestedPermission = false;

    /**
     * The fragment most recently put into the main container, or built for it; key events, reloads
     * and the sync flag are all sent to it.
     */
    private BaseFragment currentFragment;

    /**
     * The tab reported as current when the histories tab was requested. It is reselected and
     * cleared if call-log permission is then refused.
     */
    private TabController.Tab pendingTab = null;

    /**
     * Sends activity results to their handlers. Codes with bit 0x100 clear are menu ordinals. 258
     * is the default-dialer request from onTabChanged. Other codes with the bit set, such as 257
     * from the profile screen, are ignored.
     */
    @Override
    protected void onActivityResultReceived(RequestCodeContract.Result result) {
        final int resultCode = result.getResultCode();
        final Intent data = result.getData();
        final int requestCode = result.getRequestCode();

        // メニューからの戻り
        if ((requestCode & 0x100) == 0) {
            ActionMenuDialog.MenuAction menuAction = ActionMenuDialog.MenuAction.findByOrdinal(requestCode);
            switch (menuAction) {
                // ADD_CONTACT and ACCOUNT reload the current fragment on RESULT_OK when contacts
                // may be read, then fall through into LOGIN, so checkLoginPrompts runs for all
                // three whatever the result code.
                case ADD_CONTACT:
                case ACCOUNT:
                    if (resultCode == RESULT_OK) {
                        if (PermissionUtils.hasPermissions(MainActivity.this, Manifest.permission.READ_CONTACTS)) {
                            // 連絡帳の再表示
                            currentFragment.reload();
                        }
                    }
                case LOGIN:
                    checkLoginPrompts();
                    break;
                case EDIT_GROUP:
                // Group edits and deletions reload the current fragment only on RESULT_OK.
                case DELETE_GROUPS:
                    LogBuilder.debug().withPriority(3).withTag("UI").withKeyValue("onActivityResult() item = ", menuAction.toString()).log();
                    if (resultCode == RESULT_OK) {
                        // 再表示
                        LogBuilder.debug().withPriority(3).withTag("UI").withMessage("onActivityResult() update ").log();
                        currentFragment.reload();
                    }
                    break;
                case SETTING:
                    // On RESULT_OK the DB views are refreshed whether or not contacts may be read;
                    // the fragment is reloaded only when they may.
                    if (resultCode == RESULT_OK) {
                        refreshDbView();
                        if (PermissionUtils.hasPermissions(MainActivity.this, Manifest.permission.READ_CONTACTS)) {
                            // メイン画面再表示
                            currentFragment.reload();
                        }
                    }
                    break;
                case READ_QR_CODE:
                    // The QR result intent is reused as is: its target class is changed to
                    // EditActivity, so its extras go straight to the edit screen.
                    if (resultCode == RESULT_OK) {
                        // 読み取り結果を編集画面へ
                        data.setClass(this, EditActivity.class);
                        startActivity(data);
                    }
                    break;
                default:
                    break;
            }
        } else if (requestCode == 258) {
            // Records the dialer status for onResume. If this app is now the default dialer but
            // lacks call-log access, that access is requested and the method returns without
            // changing the fragment. Otherwise a HistoriesFragment is shown; when the app is not
            // the default dialer, tab selection is not changed.
            wasDefaultDialer = PermissionUtils.isDefaultDialer(this);
            if (PermissionUtils.isDefaultDialer(this)) {
                LogBuilder.debug().withPriority(3).withTag("UI").withMessage("onActivityResult() OK").log();
                // 再表示
                if (!PermissionUtils.hasPermissions(MainActivity.this, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG)) {
                    requestedPermission = true;
                    requestCallLogPermission();
                    return;
                } else {
                    // デフォルトの時だけ履歴表示
                    currentFragment = new HistoriesFragment();
                    Bundle args = new Bundle();
                    // The histories fragment gets IS_SYNCING=true for any state other than NONE,
                    // so it is true during COMPLETE as well.
                    args.putBoolean(HistoriesFragment.ExtraKeys.IS_SYNCING.name(), !syncState.equals(SyncState.NONE));
                    currentFragment.setArguments(args);
                    if (tabController != null) {
                        tabController.deselectAllTabs();
                    }
                }
            } else {
                currentFragment = new HistoriesFragment();
                Bundle args = new Bundle();
                args.putBoolean(HistoriesFragment.ExtraKeys.IS_SYNCING.name(), !syncState.equals(SyncState.NONE));
                currentFragment.setArguments(args);
            }
            // Putting the histories fragment in place and then applying HISTORIES visibility hides
            // the sync banner.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.id_main_viewpager, currentFragment);
            ft.commit();

            // 履歴
            updateTabVisibility(TabController.Tab.HISTORIES);
        }
    }

    /**
     * Stores the result in fields and handles it later on the main looper.
     * super.onRequestPermissionsResult is called at once with the original arrays, before the
     * posted handler runs.
     */
    @Override
    public void onPermissionsResultReceived(PermissionsContract.PermissionsResult result) {
        int requestCode = result.getRequestCode();
        String permissions[] = result.getPermissions();
        int[] grantResults = result.getGrantResults();

        LogBuilder.debug().withPriority(3).withTag("UI").withValue("onRequestPermissionsResult() requestCode = ", requestCode).log();

        this.grantResults = grantResults;
        this.requestCode = requestCode;

        requestedPermission = false;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                switch (MainActivity.this.requestCode) {
                    // Contacts request. If granted, the startup chain continues. If denied and the
                    // rationale check returns true, the activity simply finishes. Otherwise a
                    // dialog offers the app settings, and both of its buttons finish the activity.
                    case 1:
                        // 連絡先
                        if (PermissionUtils.isAllGranted(MainActivity.this.grantResults)) {
                            checkStartupPermissions();
                            return;
                        }
                        if (PermissionUtils.shouldShowRationale(MainActivity.this, Manifest.permission.READ_CONTACTS)) {
                            finish();
                            return;
                        }
                        // 確認後に許可されなかった場合
                        ConfirmDialogFragment contactsDialog = new ConfirmDialogFragment();
                        contactsDialog.setOkOnlyArgsWithCancel(
                                getString(R.string.dialog_title_permission_error),
                                getString(R.string.permission_error_denied_again, "連絡先"),
                                new ConfirmDialogFragment.OkOnlyListener() {
                                    @Override
                                    public void onOk() {
                                        PermissionUtils.openAppSettings(MainActivity.this);
                                        finish();
                                    }
                                },
                                new ConfirmDialogFragment.CancelListener() {
                                    @Override
                                    public void onCancel() {
                                        finish();
                                    }
                                });
                        contactsDialog.show(getSupportFragmentManager(), "");
                        break;
                    // Phone-state request from the auto-login path. If granted, registerAccount
                    // runs, but only for the specific package variant. If denied with no rationale
                    // due, the settings dialog is shown and either button finishes. If denied with
                    // a rationale due, nothing happens.
                    case 9:
                        if (PermissionUtils.isAllGranted(MainActivity.this.grantResults)) {
                            String packageName = getPackageName();
                            if (packageName != null && packageName.equals("jp.ralnetro.android.smartphonebook.kajima")) {
                                // 許可された場合
                                registerAccount();
                            }
                        } else {
                            // 確認後に許可されなかった場合
                            if (!PermissionUtils.shouldShowRationale(MainActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                                ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
                                confirmDialogFragment.setOkOnlyArgsWithCancel(
                                        getString(R.string.dialog_title_permission_error),
                                        getString(R.string.permission_error_denied_again, "電話"),
                                        new ConfirmDialogFragment.OkOnlyListener() {
                                            @Override
                                            public void onOk() {
                                                PermissionUtils.openAppSettings(MainActivity.this);
                                                finish();
                                            }
                                        },
                                        new ConfirmDialogFragment.CancelListener() {
                                            @Override
                                            public void onCancel() {
                                                finish();
                                            }
                                        });
                                confirmDialogFragment.show(getSupportFragmentManager(), "");
                                return;
                            }
                        }
                        break;
                    case 10:
                        // Phone-numbers request. If granted, registerAccount runs with no package
                        // check, unlike case 9; the denied handling is the same as case 9.
                        if (PermissionUtils.isAllGranted(MainActivity.this.grantResults)) {
                            registerAccount();
                            return;
                        } else {
                            // 確認後に許可されなかった場合
                            if (!PermissionUtils.shouldShowRationale(MainActivity.this, Manifest.permission.READ_PHONE_NUMBERS)) {
                                ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
                                confirmDialogFragment.setOkOnlyArgsWithCancel(
                                        getString(R.string.dialog_title_permission_error),
                                        getString(R.string.permission_error_denied_again, "電話"),
                                        new ConfirmDialogFragment.OkOnlyListener() {
                                            @Override
                                            public void onOk() {
                                                PermissionUtils.openAppSettings(MainActivity.this);
                                                finish();
                                            }
                                        },
                                        new ConfirmDialogFragment.CancelListener() {
                                            @Override
                                            public void onCancel() {
                                                finish();
                                            }
                                        });
                                confirmDialogFragment.show(getSupportFragmentManager(), "");
                                return;
                            }
                        }
                        break;
                    // Notification request. If granted, the phone permissions are requested next
                    // when they are missing. If denied with no rationale due, the settings dialog
                    // is shown, and either button finishes the activity.
                    case 12:
                        // 通知
                        if (PermissionUtils.isAllGranted(MainActivity.this.grantResults)) {
                            if (!PermissionUtils.hasPermissions(MainActivity.this, Manifest.permission.READ_PHONE_STATE,
                                    Manifest.permission.CALL_PHONE)) {
                                requestPhoneStatePermission();
                                return;
                            }
                        } else if (!PermissionUtils.shouldShowRationale(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS)) {
                            ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
                            confirmDialogFragment.setOkOnlyArgsWithCancel(
                                    getString(R.string.dialog_title_permission_error),
                                    getString(R.string.permission_error_denied_again, "通知"),
                                    new ConfirmDialogFragment.OkOnlyListener() {
                                        @Override
                                        public void onOk() {
                                            PermissionUtils.openAppSettings(MainActivity.this);
                                            finish();
                                        }
                                    },
                                    new ConfirmDialogFragment.CancelListener() {
                                        @Override
                                        public void onCancel() {
                                            finish();
                                        }
                                    });
                            confirmDialogFragment.show(getSupportFragmentManager(), "");
                            return;
                        }
                        break;
                    // Call-log request. Contacts access is required first, so without it contacts
                    // are requested instead. If granted, the histories tab is selected and a
                    // HistoriesFragment is shown. If refused, pendingTab is restored. The dialog's
                    // OK also opens settings but, unlike the cases above, does not finish the
                    // activity.
                    case 2:
                        // Check if the Read Contacts permission is already available.
                        if (!PermissionUtils.hasPermissions(MainActivity.this, Manifest.permission.READ_CONTACTS)) {
                            LogBuilder.debug().withPriority(2).withTag("UI").withMessage("MainActivity(onRequestPermissionsResult) has No Permission READ_CONTACTS ").log();
                            requestedPermission = true;
                            requestContactsPermission();
                            return;
                        }

                        if (PermissionUtils.isAllGranted(MainActivity.this.grantResults)) {
                            // 履歴タブへ切替
                            tabController.selectTab(TabController.Tab.HISTORIES);
                            currentFragment = new HistoriesFragment();
                            Bundle args = new Bundle();
                            args.putBoolean(HistoriesFragment.ExtraKeys.IS_SYNCING.name(), !syncState.equals(SyncState.NONE));
                            currentFragment.setArguments(args);
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.id_main_viewpager, currentFragment);
                            ft.commit();
                            // 履歴
                            updateTabVisibility(tabController.getCurrentTab());
                            return;
                        } else {
                            // 確認後に許可されなかった場合
                            if (!PermissionUtils.shouldShowRationale(MainActivity.this, Manifest.permission.READ_CALL_LOG) || !PermissionUtils.shouldShowRationale(MainActivity.this, Manifest.permission.WRITE_CALL_LOG)) {
                                ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
                                confirmDialogFragment.setOkOnlyArgsWithCancel(
                                        getString(R.string.dialog_title_permission_error),
                                        getString(R.string.permission_error_denied_again, "履歴"),
                                        new ConfirmDialogFragment.OkOnlyListener() {
                                            @Override
                                            public void onOk() {
                                                if (pendingTab != null) {
                                                    tabController.selectTab(pendingTab);
                                                    pendingTab = null;
                                                }
                                                PermissionUtils.openAppSettings(MainActivity.this);
                                            }
                                        },
                                        new ConfirmDialogFragment.CancelListener() {
                                            @Override
                                            public void onCancel() {
                                                if (pendingTab != null) {
                                                    tabController.selectTab(pendingTab);
                                                    pendingTab = null;
                                                }
                                            }
                                        }
                                );
                                confirmDialogFragment.show(getSupportFragmentManager(), "");
                                return;
                            } else {
                                // 一度拒否
                                if (pendingTab != null) {
                                    tabController.selectTab(pendingTab);
                                    pendingTab = null;
                                }
                                return;
                            }
                        }
                    default:
                        break;

                }
            }
        });

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * On Back key-up the order is: close the action menu, else close the picker, else let the
     * fragment handle it. Next, if exit confirmation is on, a dialog asks before finishing. If all
     * of these pass, the key goes to the default handling. The settings key goes to the fragment
     * first and otherwise opens the menu, then also reaches super. Every other key event is
     * offered to the fragment first.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                Dialog menu = actionMenu;
                if (menu != null && menu.isShowing()) {
                    actionMenu.dismiss();
                    return true;
                }
                ListPickerDialog listPicker = this.listPicker;
                if (listPicker != null && listPicker.isShowing()) {
                    this.listPicker.toggle();
                    return true;
                }

                if (currentFragment.onKeyEvent(event)) {
                    return true;
                }

                // 確認ダイアログを表示
                if (SettingsStore.create(MainActivity.this).isConfirmFinish()) {
                    String title = getResources().getString(R.string.dialog_title_finish);
                    String msg = getResources().getString(R.string.alert_finish);
                    ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
                    confirmDialogFragment.setOkCancelArgs(title, msg,
                            new ConfirmDialogFragment.OkCancelListener() {
                                @Override
                                public void onPositiveClick() {
                                    finish();
                                }

                                @Override
                                public void onNegativeClick() {

                                }
                            }
                    );
                    confirmDialogFragment.show(getSupportFragmentManager(), "");
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_SETTINGS) {
                if (currentFragment.onKeyEvent(event)) {
                    return true;
                }
                showMenu();
            } else {
                if (currentFragment.onKeyEvent(event)) {
                    return true;
                }
            }
        } else {
            if (currentFragment.onKeyEvent(event)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Handles a source picked from the list, and the DEVICE switch after logout. The view is only
     * rebuilt when the pick differs from the current type. The sync request, button icon, picker
     * close and banner update below run on every pick, so picking the same source again still
     * requests a sync and closes the list.
     */
    @Override
    public void onItemPicked(app.contact.AccountType which) {
        if (!BackgroundTasks.getInstance().getAccountType().equals(which)) {
            LogBuilder.debug().withPriority(2).withTag("UI").withKeyValue("display DB change", which.toString()).log();

            // PROFILE is not stored as the DB type, so the view behind the profile screen keeps
            // its previous source.
            if (!which.equals(app.contact.AccountType.PROFILE)) { // プロフィール選択時は変更しない
                BackgroundTasks.getInstance().setDbType(which);
            }

            // Picking PROFILE, or picking any source before a fragment exists, opens the detail
            // screen with request code 257 instead of changing the view.
            if (which.equals(app.contact.AccountType.PROFILE) || currentFragment == null) { // プロフィール選択時はプロフィール画面へ遷移
                Intent intent = new Intent(this, DetailActivity.class);
                intent.putExtra("IS_PROFILE", true);
                intent.putExtra("EXTRA_KEY_REQUEST_CODE", 257);
                resultLauncher.launch(intent);
            } else {
                LinearLayout lLayout = (LinearLayout) findViewById(R.id.id_company_name_layout);
                lLayout.setBackgroundResource(ButtonLabels.ButtonLabel.DB_BACKGROUND.getResourceId());

                TabController.Tab currentTab = tabController.getCurrentTab();

                boolean isWebView = isWebViewMode();

                // On the contacts tab the fragment is replaced only when its kind no longer fits
                // the mode: WebBrowserFragment for web-view mode, ContactListFragment otherwise. A
                // fragment that already fits is only reloaded.
                if (tabController.getCurrentTab().equals(TabController.Tab.CONTACTS)) {
                    if ((isWebView && (currentFragment instanceof ContactListFragment))
                            || (!isWebView && (currentFragment instanceof WebBrowserFragment))) {
                        if (isWebView) {
                            currentFragment = new WebBrowserFragment();
                            tabController.removeGroupsTab();
                        } else {
                            currentFragment = new ContactListFragment();
                            Bundle args = new Bundle();
                            args.putBoolean(ContactListFragment.ArgumentKey.IS_SYNCING.name(),
                                    !syncState.equals(SyncState.NONE));
                            currentFragment.setArguments(args);
                            tabController.showNormalTabs();
                        }
                        // Unless the histories tab is current, tab selection is reset when there
                        // are missed calls and cleared otherwise, as in onResume.
                        if (currentTab != TabController.Tab.HISTORIES) {
                            if (hasMissedCalls()) {
                                tabController.resetTabSelection();
                            } else {
                                tabController.deselectAllTabs();
                            }
                        }
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.id_main_viewpager, currentFragment);
                        ft.commit();
                    } else {
                        currentFragment.reload();
                    }
                } else {
                    // On the other tabs only the tab set is adjusted: the groups tab is removed in
                    // web-view mode and the normal tabs are restored otherwise. The fragment there
                    // is kept.
                    if (isWebView) {
                        tabController.removeGroupsTab();
                    } else {
                        tabController.showNormalTabs();
                    }
                    if (currentTab != TabController.Tab.HISTORIES) {
                        if (hasMissedCalls()) {
                            tabController.resetTabSelection();
                        } else {
                            tabController.deselectAllTabs();
                        }
                    }
                    tabController.updateTabIcons();

                }
                refreshDbView();
            }
        }
        // Any pick other than PROFILE by a logged-in user requests a full sync, if contacts may be
        // read.
        if (!which.equals(app.contact.AccountType.PROFILE) && ContactsManager.getInstance().getLoginStatus().equals(UserSession.SessionState.LOGIN)) {
            if (PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
                SyncUtil.requestFullSync(this);
            }
        }
        if (!which.equals(app.contact.AccountType.PROFILE)) {
            findViewById(R.id.id_db_change_btn).setBackground(ContextCompat.getDrawable(getApplicationContext(), ButtonLabels.ButtonLabel.DB_CHANGE_BTN.forAccountType(which)));
        }
        // The picker is closed with toggle() only when it is open, because toggle would otherwise
        // open it.
        if (listPicker.isShowing()) {
            listPicker.toggle();
        }
        updateTabVisibility(tabController.getCurrentTab());
    }

    /**
     * True only when this app is the default dialer, has READ_CALL_LOG, and the manager's cursor
     * has a row whose TYPE column is MISSED_TYPE. The scan stops at the first such row and the
     * cursor is always closed. The cursor must have the CallLog.Calls.TYPE column, or
     * getColumnIndexOrThrow throws.
     */
    public boolean hasMissedCalls() {
        boolean hasMissed = false;

        if (PermissionUtils.isDefaultDialer(this) && PermissionUtils.hasPermissions(this, Manifest.permission.READ_CALL_LOG)) {
            final Cursor cursor = ContactsManager.getInstance().getGroupCursor();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final int type = cursor.getInt(
                            cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE));
                    if (type == CallLog.Calls.MISSED_TYPE) {
                        hasMissed = true;
                        break;
                    }
                }
                cursor.close();
            }
        }

        return hasMissed;
    }

    @Override
    public void onTabChanged(TabController.Tab tab) {
        LogBuilder.debug().withPriority(2).withTag("UI").withKeyValue("onTabChanged tab = ", tab.toString()).log();

        // Selecting the dialer tab detaches this listener for 1500 ms, so any tab-selection events
        // in that window, including ones the controller raises itself, reach no listener.
        if (tab.equals(TabController.Tab.DIALER)) {
            // 一時的にタブ選択の通知を止める
            tabController.setListener(null);
            new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    tabController.setListener(MainActivity.this);
                }
            }, 1500);
        }

        // CONTACTS and GROUPS build a new fragment with the current sync flag and then put it in
        // place. HISTORIES only asks to become the default dialer (request 258) and records
        // pendingTab; the fragment swap happens in onActivityResultReceived. DIALER opens the
        // dialer with an empty number and returns.
        switch (tab) {
            case CONTACTS:
                if (isWebViewMode()) {
                    currentFragment = new WebBrowserFragment();
                } else {
                    currentFragment = new ContactListFragment();
                    Bundle args = new Bundle();
                    args.putBoolean(ContactListFragment.ArgumentKey.IS_SYNCING.name(), !syncState.equals(SyncState.NONE));
                    currentFragment.setArguments(args);
                }
                break;
            case GROUPS:
                currentFragment = new ContactsRootFragment();
                Bundle args = new Bundle();
                args.putBoolean(ContactsRootFragment.GroupsSyncKey.IS_SYNCING.name(),
                        !syncState.equals(SyncState.NONE));
                currentFragment.setArguments(args);
                break;
            case HISTORIES:
                PermissionUtils.requestDefaultDialer(this, 258);
                pendingTab = tabController.getCurrentTab();
                return;
            case DIALER:
                IntentLauncher.openDialer(this, "");
                return;
            default:
                break;

        }

        // For a tab with no case, the existing currentFragment is put in place again.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.id_main_viewpager, currentFragment);
        ft.commit();

        updateTabVisibility(tab);
    }

    @Override
    public void onClick(View v) {
        // Any of the three header controls toggles the source picker. The list is rebuilt only
        // when the picker is about to open, so it reflects the current login state.
        switch (v.getId()) {
            case R.id.company_name:
            case R.id.change_db_btn:
            case R.id.id_db_change_btn:
                if (listPicker != null) {
                    if (!listPicker.isShowing()) {
                        refreshDbTypes();
                    }
                    listPicker.toggle();
                }
                break;
            // Both menu buttons open the same action menu for the current tab.
            case R.id.menu_btn:
            case R.id.menu_btn_material:
                showMenu();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogBuilder.debug().withPriority(3).withTag("UI").withMessage("onCreate()").log();

        // requestedPermission is restored before setupViews so that, after recreation with a
        // request outstanding, the contacts permission is not requested a second time.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            requestedPermission = savedInstanceState.getBoolean("requested_permission", false);
        }
        setContentView(R.layout.activity_main_material);

        setupViews();

        // パーミッションの許可／不許可による表示判別
        if (PermissionUtils.hasPermissions(MainActivity.this, Manifest.permission.READ_CONTACTS)) {
            checkStartupPermissions();
        } else {
            LogBuilder.debug().withPriority(2).withTag("UI").withMessage("MainActivity has No Permission READ_CONTACTS").log();
            // permission not granted...show request
            if (!requestedPermission) {
                LogBuilder.debug().withPriority(2).withTag("UI").withMessage("requestContactsPermission()").log();
                requestedPermission = true;
                requestContactsPermission();
            }
        }
    }

    @Override
    public void onDestroy() {
        LogBuilder.debug().withPriority(3).withTag("UI").withMessage("onDestroy()").log();

        // Unregisters the receiver registered in setupViews; the null check covers an activity
        // destroyed before setupViews registered it.
        if (syncReceiver != null) {
            unregisterReceiver(syncReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        LogBuilder.debug().withPriority(3).withTag("UI").withMessage("onPause()").log();

        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onRestart() {
        LogBuilder.debug().withPriority(3).withTag("UI").withMessage("onRestart()").log();

        // Only when the user left the app and came back: a logged-in user gets a full sync, unless
        // a menu-started sync is running or contacts may not be read. The flag is cleared either
        // way.
        if (userLeftApp) {
            UserSession.SessionState login = ContactsManager.getInstance().getLoginStatus();
            if (login.equals(UserSession.SessionState.LOGIN) && !mSyncing) {
                // パーミッションの許可／不許可による表示判別
                if (PermissionUtils.hasPermissions(MainActivity.this, Manifest.permission.READ_CONTACTS)) {
                    SyncUtil.requestFullSync(this);
                }
            }

            userLeftApp = false;
        }

        super.onRestart();
    }

    @Override
    public void onResume() {
        LogBuilder.debug().withPriority(3).withTag("UI").withMessage("onResume()").log();

        super.onResume();

        // On the histories tab, the view is rebuilt only when the default-dialer status differs
        // from the last recorded value. The rebuild goes through onTabChanged, which asks to be
        // the default dialer again.
        if (tabController.getCurrentTab() == TabController.Tab.HISTORIES) {
            // 履歴表示時 既定変更した場合のみ再表示
            if (wasDefaultDialer != PermissionUtils.isDefaultDialer(this)) {
                onTabChanged(TabController.Tab.HISTORIES);
            }
        }

        // On tabs other than histories, tab selection is updated from whether missed calls exist,
        // since the call log may have changed while the activity was in the background.
        if (tabController != null && tabController.getCurrentTab() != TabController.Tab.HISTORIES) {
            if (hasMissedCalls()) {
                tabController.resetTabSelection();
            } else {
                tabController.deselectAllTabs();
            }
        }

        // 不在着信の通知をキャンセル
        MissedCallNotifier.cancelAll(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves whether a contacts request is outstanding, so onCreate skips a second request
        // after recreation.
        outState.putBoolean("requested_permission", requestedPermission);
    }


    @Override
    public void onStart() {
        LogBuilder.debug().withPriority(3).withTag("UI").withMessage("onStart()").log();

        super.onStart();
    }

    @Override
    public void onStop() {
        LogBuilder.debug().withPriority(3).withTag("UI").withMessage("onStop()").log();

        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        // userLeftApp is true when no foreground process holds this package. The check sleeps 700
        // ms first, so it sees the state shortly after the hint rather than at the moment the hint
        // arrives.
        userLeftApp = !isAppInForeground();
        super.onUserLeaveHint();
    }

}
