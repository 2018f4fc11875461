/*
 * Presents the app's settings screen and keeps every edit in instance fields until the user
 * confirms. onCreate copies the stored values into those fields and views through loadSettings and
 * initViews. onClick then does one of three things: it toggles a field, it launches a sub-screen
 * through resultLauncher with an EXTRA_KEY_REQUEST_CODE, or, for color_success, it writes the held
 * values to SettingsStore and SPBApplication and reschedules account sync. onActivityResult copies
 * sub-screen answers into the matching fields, chosen by request code. The three static au* fields
 * are shared with SettingsAuOfficeNumberActivity, which changes them through the static setters
 * instead of returning a result.
 */
package jp.ralnetro.android.smartphonebook.activity;

import app.account.UserSession;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import base.BaseActivity;
import app.contacts2.RequestCodeContract;
import app.data.ContactsManager;
import app.contact.AccountType;
import app.settings.SettingsStore;
import tasks.BackgroundTasks;
import options.AddOnOption;
import options.CarrierLine;
import options.CharsetType;
import options.DisplayColor;
import app.server.CarrierType;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.common.SPBApplication;

/**
 * Settings screen. Edits are held in fields and written to SettingsStore and SPBApplication only
 * when color_success is pressed; color_cansel finishes without saving. Sub-screens report back
 * through resultLauncher using the request codes handled in onActivityResult.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static so that SettingsAuOfficeNumberActivity can change them through the setters below
     * while this screen stays open. initViews reloads them from SettingsStore, and only
     * color_success writes them back.
     */
    private static boolean auSettingEnabled = false;
    private static String auOfficeNumber = "";
    private static boolean auErrorDialog = false;

    /**
     * Working copies of the editable settings. initViews fills them from SettingsStore, and
     * color_success writes them back, so sub-screen choices are not stored when the screen is
     * cancelled.
     */
    private boolean displayEnabled;
    private boolean notifyEnabled;
    private boolean lockEnabled;
    private boolean colorNormal;
    private boolean contactDisplay;
    private boolean shiftJis;
    /**
     * Sync choice index. In color_success, 0 and 1 become 1 and 3 hours, any other value becomes 6
     * hours, and 255 turns automatic and periodic sync off.
     */
    private int syncInterval;
    private AccountType dbTab;
    /**
     * updatePrefixAndSync reloads this from SettingsStore, and color_success saves it as it
     * stands. It may still hold a user prefix while the none radio is shown.
     */
    private AddOnOption prefixType;

    private CheckBox displayCheckBox;
    private CheckBox notifyCheckBox;
    private CheckBox lockCheckBox;
    private RadioGroup prefixGroup;
    private Button colorButton;

    /**
     * Each flag is set once its sub-screen has returned a value, and it is passed back to that
     * sub-screen as its *_SELECT_ONCE extra on the next launch.
     */
    private boolean colorSelectOnce;
    private boolean contactDisplayOnce;
    private boolean contactExportOnce;
    private SPBApplication app = null;
    private DisplayColor modeType;

    private SettingsStore settings;
    private CharsetType charsetType;
    /**
     * Registered in onCreate and unregistered in onDestroy. It only refreshes syncInterval when
     * the sync settings change while this screen is open.
     */
    private BroadcastReceiver syncReceiver = null;

    @Override
    protected void onCreate(
            Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);

        // loadSettings must run before registerSyncReceiver, because the receiver reads the
        // settings field that loadSettings creates.
        loadSettings();
        registerSyncReceiver();

        Intent intent = getIntent();

        // When the screen is opened from the main dialog, the sync sub-screen opens at once with
        // request code 8. Its result lands in the same onActivityResult branch as a sync_line
        // click.
        if (intent.getBooleanExtra("EXTRA_KEY_FROM_MAIN_DIALOG", false)) {
            Intent subIntent = new Intent(getApplicationContext(), SettingsSyncActivity.class);
            subIntent.putExtra("SELECT_VAL", syncInterval);
            subIntent.putExtra(
                    "EXTRA_KEY_REQUEST_CODE",
                    8
            );
            resultLauncher.launch(subIntent);
        }
    }

    /**
     * 設定情報を読み込みます。
     */
    private void loadSettings() {

        // Both fields must be set before initViews and onClick, which read settings and write
        // through app.
        settings = SettingsStore.create(this);
        app = SPBApplication.getInstance();

        // Reset so that the color and contact display sub-screens open without the once flag until
        // they return a value.
        contactDisplayOnce = false;
        colorSelectOnce = false;

        initViews();
    }

    /**
     * 接頭番号追加設定セクションの表示・更新を担当する。
     */
    private void updatePrefixAndSync() {
        // Login is evaluated on every call, so the refresh after request code 3 reflects the
        // current session.
        boolean isLogin = ContactsManager.getInstance().getLoginStatus().equals(UserSession.SessionState.LOGIN);
        CarrierType loginType = ContactsManager.getInstance().getUserId();
        // User prefixes are offered only when the session is logged in and the carrier type equals
        // the constant tested here.
        boolean isLoginNeos = isLogin && loginType.equals(CarrierType.NEOS);
        // 更新ボタンの表示・非表示制御
        Button prefixUpdate = (Button) findViewById(R.id.prefix_update);
        LinearLayout prefixNone = (LinearLayout) findViewById(R.id.prefix_sel_none);
        LinearLayout prefixAffix2 = (LinearLayout) findViewById(R.id.prefix_sel_affix2);
        LinearLayout prefixAffix1 = (LinearLayout) findViewById(R.id.prefix_sel_affix1);
        LinearLayout prefixUser1 = (LinearLayout) findViewById(R.id.prefix_sel_user1);
        LinearLayout prefixUser2 = (LinearLayout) findViewById(R.id.prefix_sel_user2);
        LinearLayout prefixUser3 = (LinearLayout) findViewById(R.id.prefix_sel_user3);
        LinearLayout prefixUser4 = (LinearLayout) findViewById(R.id.prefix_sel_user4);
        LinearLayout prefixUser5 = (LinearLayout) findViewById(R.id.prefix_sel_user5);
        TextView prefixText1 = (TextView) findViewById(R.id.prefix_text_1);
        TextView prefixText2 = (TextView) findViewById(R.id.prefix_text_2);
        TextView prefixText3 = (TextView) findViewById(R.id.prefix_text_3);
        TextView prefixText4 = (TextView) findViewById(R.id.prefix_text_4);
        TextView prefixText5 = (TextView) findViewById(R.id.prefix_text_5);

        // Every optional row starts hidden, so a repeated call first clears what an earlier call
        // showed. The blocks below then show only what applies now.
        prefixUpdate.setVisibility(View.GONE);
        prefixUser1.setVisibility(View.GONE);
        prefixUser2.setVisibility(View.GONE);
        prefixUser3.setVisibility(View.GONE);
        prefixUser4.setVisibility(View.GONE);
        prefixUser5.setVisibility(View.GONE);

        // Re-reading from SettingsStore replaces any prefix picked on this screen but not yet
        // saved.
        prefixType = settings.getAddPrefix();

        // Null and NONE select the none radio. A stored user prefix selects its own radio only
        // when isLoginNeos holds; otherwise the none radio is checked while prefixType keeps the
        // user value.
        if (prefixType == null || prefixType.equals(AddOnOption.NONE)) {

            prefixGroup.check(R.id.prefix_radio_none);
        } else if (prefixType.equals(AddOnOption.ADD_184)) {

            prefixGroup.check(R.id.prefix_radio_affix1);
        } else if (prefixType.equals(AddOnOption.ADD_186)) {

            prefixGroup.check(R.id.prefix_radio_affix2);
        } else if (isLoginNeos) {

            if (prefixType.equals(AddOnOption.ADD_USER_PREFIX1)) {

                prefixGroup.check(R.id.prefix_radio_user1);
            } else if (prefixType.equals(AddOnOption.ADD_USER_PREFIX2)) {

                prefixGroup.check(R.id.prefix_radio_user2);
            } else if (prefixType.equals(AddOnOption.ADD_USER_PREFIX3)) {

                prefixGroup.check(R.id.prefix_radio_user3);
            } else if (prefixType.equals(AddOnOption.ADD_USER_PREFIX4)) {

                prefixGroup.check(R.id.prefix_radio_user4);
            } else if (prefixType.equals(AddOnOption.ADD_USER_PREFIX5)) {

                prefixGroup.check(R.id.prefix_radio_user5);
            }
        } else {
            prefixGroup.check(R.id.prefix_radio_none);
        }

        prefixNone.setOnClickListener(this);
        prefixAffix2.setOnClickListener(this);
        prefixAffix1.setOnClickListener(this);

        if (isLoginNeos) {

            prefixUpdate.setVisibility(View.VISIBLE);

            // Shows one row per array entry, in order, up to five. For example, a three-entry
            // array shows rows 1 to 3 and leaves rows 4 and 5 hidden; entries past the fifth are
            // not shown.
            String[] prefixTxtArray = settings.getUserPrefix();
            if (0 < prefixTxtArray.length) {

                prefixUser1.setVisibility(View.VISIBLE);
                prefixText1.setText(prefixTxtArray[0]);
            }
            if (1 < prefixTxtArray.length) {

                prefixUser2.setVisibility(View.VISIBLE);
                prefixText2.setText(prefixTxtArray[1]);
            }
            if (2 < prefixTxtArray.length) {

                prefixUser3.setVisibility(View.VISIBLE);
                prefixText3.setText(prefixTxtArray[2]);
            }
            if (3 < prefixTxtArray.length) {

                prefixUser4.setVisibility(View.VISIBLE);
                prefixText4.setText(prefixTxtArray[3]);
            }
            if (4 < prefixTxtArray.length) {

                prefixUser5.setVisibility(View.VISIBLE);
                prefixText5.setText(prefixTxtArray[4]);
            }

            // The update button and the user prefix rows get click listeners only in this branch.
            prefixUpdate.setOnClickListener(this);
            prefixUser1.setOnClickListener(this);
            prefixUser2.setOnClickListener(this);
            prefixUser3.setOnClickListener(this);
            prefixUser4.setOnClickListener(this);
            prefixUser5.setOnClickListener(this);
        }
    }

    /**
     * Binds the views, copies the stored settings into the working fields and attaches this
     * activity as the click listener. The order matters: prefixGroup and settings must be set
     * before updatePrefixAndSync runs.
     */
    private void initViews() {

        LinearLayout display = (LinearLayout) findViewById(R.id.display);
        LinearLayout notify = (LinearLayout) findViewById(R.id.notify);
        LinearLayout lock = (LinearLayout) findViewById(R.id.lock);
        displayCheckBox = (CheckBox) findViewById(R.id.checkBox_display);
        notifyCheckBox = (CheckBox) findViewById(R.id.checkBox_notify);
        lockCheckBox = (CheckBox) findViewById(R.id.checkBox_lock);

        // Each checkbox starts from its stored value, and its field mirrors the box until onClick
        // toggles both.
        displayEnabled = settings.isDisplayPhoto();
        displayCheckBox.setChecked(displayEnabled);
        notifyEnabled = settings.isBirthdayNotification();
        notifyCheckBox.setChecked(notifyEnabled);
        lockEnabled = settings.isConfirmFinish();
        lockCheckBox.setChecked(lockEnabled);

        prefixGroup = (RadioGroup) findViewById(R.id.prefix_sel_base);

        colorButton = (Button) findViewById(R.id.color_success);
        Button canselButton = (Button) findViewById(R.id.color_cansel);

        CarrierLine carrierLine = settings.getDisplayContactCellLine();

        // Only LINE2 counts as true. Any other stored line becomes false and is saved back as
        // LINE3 by color_success.
        if (carrierLine.name().equals(CarrierLine.LINE2.name())) {

            contactDisplay = true;
        } else {
            contactDisplay = false;
        }

        modeType = settings.getDisplayColor();

        // colorNormal is true only for NORMAL. Any other stored color counts as the alternate
        // theme and is saved back as BUSINESS.
        if (modeType.name().equals(DisplayColor.NORMAL.name())) {

            colorNormal = true;
        } else {
            colorNormal = false;
        }

        // The button background depends on both the theme and the current account type. With the
        // normal theme, each listed type has its own drawable and other types fall back to
        // settings_color_base1. With the alternate theme, only CLOUD differs. onActivityResult
        // repeats this choice for request code 1.
        AccountType mode = BackgroundTasks.getInstance().getAccountType();

        if (colorNormal) {

            switch (mode) {
                case PRIVATE -> colorButton.setBackgroundResource(R.drawable.settings_color_base);
                case SHARE -> colorButton.setBackgroundResource(R.drawable.settings_color_base2);
                case CLOUD -> colorButton.setBackgroundResource(R.drawable.settings_color_base3);
                case CUSTOMER -> colorButton.setBackgroundResource(R.drawable.settings_color_base4);
                default -> colorButton.setBackgroundResource(R.drawable.settings_color_base1);
            }
        } else {

            if (mode.equals(AccountType.CLOUD)) {
                colorButton.setBackgroundResource(R.drawable.settings_color_base3);
            } else {
                colorButton.setBackgroundResource(R.drawable.settings_color_base2);
            }
        }

        ImageView colorExample = (ImageView) findViewById(R.id.color_example);

        if (colorNormal) {

            colorExample.setImageResource(R.drawable.color_example1);
        } else {
            colorExample.setImageResource(R.drawable.color_example1alt);
        }

        boolean isLogin =
            ContactsManager.getInstance().getLoginStatus().equals(UserSession.SessionState.LOGIN);

        // dbTab is loaded only for a logged-in session. Otherwise it stays unset and is neither
        // shown nor saved, since color_success checks login again.
        if (isLogin) {
            dbTab = settings.getDefaultDbTab();

            findViewById(R.id.db_tab).setVisibility(View.VISIBLE);
            findViewById(R.id.db_tab_line).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.db_tab).setVisibility(View.GONE);
            findViewById(R.id.db_tab_line).setVisibility(View.GONE);
        }

        charsetType = settings.getContactExport();

        // shiftJis is true only for SHIFT_JIS. Any other stored charset is saved back as UTF_8.
        if(charsetType.name().equals(CharsetType.SHIFT_JIS.name())) {
            shiftJis = true;
        } else {
            shiftJis = false;
        }

        LinearLayout cont = (LinearLayout) findViewById(R.id.contactDisplay);
        LinearLayout color = (LinearLayout) findViewById(R.id.color);
        LinearLayout db = (LinearLayout) findViewById(R.id.db_tab);
        LinearLayout charsetContainer = (LinearLayout) findViewById(R.id.contactExport);

        // syncInterval is loaded here only for a logged-in session. color_success saves it and
        // reschedules sync under the same login check.
        if (isLogin) {

            syncInterval = settings.getSyncPeriodic();
            findViewById(R.id.sync).setVisibility(View.VISIBLE);
            findViewById(R.id.sync_line).setVisibility(View.VISIBLE);
            findViewById(R.id.sync_line).setOnClickListener(this);
        } else {
            findViewById(R.id.sync).setVisibility(View.GONE);
            findViewById(R.id.sync_line).setVisibility(View.GONE);
        }

        // Called only after prefixGroup and settings are bound, because it checks radios in that
        // group and reads prefixes from settings.
        updatePrefixAndSync();

        LinearLayout auOfficeLayout = (LinearLayout) findViewById(R.id.settings_auOfficeNumber);

        // クリックリスナーを設定
        auOfficeLayout.setOnClickListener(this);

        CarrierType carrierType = ContactsManager.getInstance().getUserId();

        // ログインしていて、ユーザーIDがKDDIの場合のみ構内設定の表示対応を行う。
        if (isLogin && carrierType.equals(CarrierType.KDDI)) {

            // For the logged-in case only the separator line is hidden. In every other case, the
            // header and the row are hidden instead.
            findViewById(R.id.settings_auOfficeNumber_line).setVisibility(View.GONE);
        } else {

            findViewById(R.id.settings_auOfficeNumber_header).setVisibility(View.GONE);
            auOfficeLayout.setVisibility(View.GONE);
        }

        // An empty stored number is replaced by the default 007726, and that default is written to
        // SettingsStore at once, before any save.
        auOfficeNumber = settings.getAuOfficeNumber();

        if (auOfficeNumber.equals("")) {
            setAuOfficeNumber("007726");

            // 初回起動時は007726をDBに保存する。
            settings.setAuOfficeNumberBcd(auOfficeNumber);
        }

        // These flags are reloaded after the default, so the statics reflect the stored flags
        // whatever an earlier instance left in them.
        auSettingEnabled = settings.isAuOfficeNumber();
        auErrorDialog = settings.isAuOfficeNumberErrorDialog();

        // All these views report to onClick, which dispatches by view id.
        prefixGroup.setOnClickListener(this);
        colorButton.setOnClickListener(this);
        display.setOnClickListener(this);
        notify.setOnClickListener(this);
        lock.setOnClickListener(this);
        canselButton.setOnClickListener(this);
        cont.setOnClickListener(this);
        color.setOnClickListener(this);
        db.setOnClickListener(this);
        charsetContainer.setOnClickListener(this);

        ((LinearLayout) findViewById(R.id.google)).setVisibility(View.GONE);
    }

    /**
     * The receiver only reloads syncInterval from settings. From UPSIDE_DOWN_CAKE on, it is
     * registered with RECEIVER_NOT_EXPORTED, so broadcasts from other apps do not reach it.
     */
    private void registerSyncReceiver() {

        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "jp.ralnetro.android.smartphonebook/SYNC_SETTINGS_CHANGE" -> syncInterval = settings.getSyncPeriodic();
                }
            }
        };

        IntentFilter syncFilter = new IntentFilter();
        syncFilter.addAction("jp.ralnetro.android.smartphonebook/SYNC_SETTINGS_CHANGE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(syncReceiver, syncFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(syncReceiver, syncFilter);
        }
    }

    /**
     * au構内用対応：エラー時のダイアログ表示設定を保持する。
     * @param s_auErrorDialog  au構内用対応：エラー時のダイアログ表示true or false
     */
    public static void setAuErrorDialog(boolean s_auErrorDialog) {
        auErrorDialog = s_auErrorDialog;
    }

    /**
     * au構内用対応：画面でトグルして変更したことを保持する。
     * @param s_auSettingEnabled  true or false
     */
    public static void setAuSettingEnabled(boolean s_auSettingEnabled) {
        auSettingEnabled = s_auSettingEnabled;
    }

    /**
     * au構内用対応：画面で変更した構内局番を保持する。
     * @param s_auOfficeNumber  画面で変更した構内局番
     */
    public static void setAuOfficeNumber(String s_auOfficeNumber) {
        // An empty number also clears auSettingEnabled, so an emptied field returned by the office
        // number screen leaves the setting off.
        auOfficeNumber = s_auOfficeNumber;

        if (auOfficeNumber.equals("")) {
            auSettingEnabled = false;
        }
    }

    /**
     * Dispatches on the request code the launcher set as EXTRA_KEY_REQUEST_CODE: 1 is color, 3 is
     * prefix edit, 5 is contact display, 6 is default tab, 7 is export charset and 8 is sync.
     * Results change only fields and views; nothing is stored until color_success.
     */
    @Override
    protected void onActivityResult(RequestCodeContract.Result res) {

        int resultCode = res.getResultCode();
        Intent data = res.getData();
        int requestCode = res.getRequestCode();

        if (1 == requestCode) {

            if (RESULT_OK == resultCode) {

                // A missing extra reads as true, which is the normal theme.
                colorNormal = data.getBooleanExtra("color", true);

                if (colorButton == null) {

                    colorButton = (Button) findViewById(R.id.color_success);
                }

                AccountType mode = BackgroundTasks.getInstance().getAccountType();

                if (colorNormal) {

                    switch (mode) {
                        case PRIVATE -> colorButton.setBackgroundResource(R.drawable.settings_color_base);
                        case SHARE -> colorButton.setBackgroundResource(R.drawable.settings_color_base2);
                        case CLOUD -> colorButton.setBackgroundResource(R.drawable.settings_color_base3);
                        case CUSTOMER -> colorButton.setBackgroundResource(R.drawable.settings_color_base4);
                        default -> colorButton.setBackgroundResource(R.drawable.settings_color_base1);
                    }
                } else {

                    if (mode.equals(AccountType.CLOUD)) {
                        colorButton.setBackgroundResource(R.drawable.settings_color_base3);
                    } else {
                        colorButton.setBackgroundResource(R.drawable.settings_color_base2);
                    }
                }

                ImageView colorExample = (ImageView) findViewById(R.id.color_example);

                if (colorNormal) {

                    colorExample.setImageResource(R.drawable.color_example1);
                } else {
                    colorExample.setImageResource(R.drawable.color_example1alt);
                }

                // Marks that a color was picked; the color sub-screen receives this as
                // COLOR_SELECT_ONCE on its next launch.
                colorSelectOnce = true;
            }
        } else if (3 == requestCode) {

            if (RESULT_OK == resultCode) {
                // Rebuilds the prefix section after the prefixes were edited, which also reloads
                // prefixType from SettingsStore.
                updatePrefixAndSync();
            }
        } else if (5 == requestCode) {

            if (RESULT_OK == resultCode) {

                contactDisplay = data.getBooleanExtra("contactdisplay", true);
                contactDisplayOnce = true;
            }
        } else if (6 == requestCode) {

            if (RESULT_OK == resultCode) {

                // The returned text is matched against four AccountType names. Any other text
                // leaves dbTab as DEVICE; for example, "DEVICE" or "null" both give DEVICE.
                String s = data.getStringExtra("SELECT_DB_TAB");
                dbTab = AccountType.DEVICE;

                if (s.equals("PRIVATE")) {
                    dbTab = AccountType.PRIVATE;
                }

                if (s.equals("SHARE")) {
                    dbTab = AccountType.SHARE;
                }

                if (s.equals("CLOUD")) {
                    dbTab = AccountType.CLOUD;
                }

                if (s.equals("CUSTOMER")) {
                    dbTab =  AccountType.CUSTOMER;
                }
            }
        } else if (7 == requestCode) {
            // A missing extra reads as true, which color_success saves as SHIFT_JIS.
            shiftJis = data.getBooleanExtra("contact_export", true);
            contactExportOnce = true;
        } else if (8 == requestCode) {

            if (RESULT_OK == resultCode) {

                // A missing extra reads as 0, which color_success turns into a one-hour period.
                syncInterval = data.getIntExtra("SELECT_VAL", 0);
            }
        }
    }

    /**
     * Row clicks toggle a checkbox or pick a prefix radio. Sub-screen rows launch an activity with
     * the current working value and a request code for onActivityResult. color_success saves
     * everything, and color_cansel leaves without saving.
     */
    @Override
    public void onClick(
            View v) {

        Intent intent;
        CompoundButton compoundButton;

        switch (v.getId()) {

            case R.id.display -> {

                // The whole row toggles the checkbox, and the field is read back from the box so
                // the two stay equal.
                compoundButton = displayCheckBox;
                compoundButton.setChecked(!compoundButton.isChecked());
                displayEnabled = displayCheckBox.isChecked();
            }
            case R.id.notify -> {

                compoundButton = notifyCheckBox;
                compoundButton.setChecked(!compoundButton.isChecked());
                notifyEnabled = notifyCheckBox.isChecked();
            }
            case R.id.lock -> {

                compoundButton = lockCheckBox;
                compoundButton.setChecked(!compoundButton.isChecked());
                lockEnabled = lockCheckBox.isChecked();
            }
            case R.id.color_success -> {

                // Photo and notify flags, carrier line and color mode are written through
                // SPBApplication; the other values go to SettingsStore.
                settings.setAddPrefix(prefixType);

                app.setContactFlag(displayEnabled);
                app.setNotifyEnabled(notifyEnabled);
                settings.setConfirmFinish(lockEnabled);

                // true maps to LINE2 and false to LINE3, matching how initViews read the stored
                // line.
                if (contactDisplay) {

                    app.setCarrierLine(CarrierLine.LINE2);
                } else {

                    app.setCarrierLine(CarrierLine.LINE3);
                }

                if (colorNormal) {
                    app.setColorTheme(DisplayColor.NORMAL);
                } else {
                    app.setColorTheme(DisplayColor.BUSINESS);
                }

                // Login is checked again at save time, so dbTab, syncInterval and the sync
                // schedule are written only for a logged-in session.
                boolean isLogin = ContactsManager.getInstance().getLoginStatus().equals(UserSession.SessionState.LOGIN);
                if (isLogin) {
                    settings.setDefaultDbTab(dbTab);
                }

                if (shiftJis) {
                    settings.setContactExport(CharsetType.SHIFT_JIS);
                } else {
                    settings.setContactExport(CharsetType.UTF_8);
                }

                if (isLogin) {
                    settings.setSyncPeriodic(syncInterval);
                    int hour;
                    Account account;
                    Account[] accounts;
                    Bundle settingsBundle;

                    // 255 turns off automatic and periodic sync for the first account of this
                    // account type. Any other value requests an immediate sync, adds a periodic
                    // sync and turns automatic sync on. For example, syncInterval 1 gives hour 3,
                    // so the period is 3 * 3600 = 10800 seconds.
                    switch (syncInterval) {
                        case 255 -> {
                            try {
                                accounts = AccountManager
                                        .get(this)
                                        .getAccountsByType("SMART\u30a2\u30c9\u30ec\u30b9\u5e33");
                                // Only the first account of this type is used. If there is none,
                                // indexing throws and the catch prints the stack trace, so the
                                // other settings are still saved and the screen still closes.
                                account = accounts[0];
                                settingsBundle = new Bundle();
                                ContentResolver.setSyncAutomatically(account,
                                        "smartaddressbook.syncadapter",
                                        false);
                                // Periodic syncs are identified by account, authority and extras,
                                // so this empty Bundle must match the one given to addPeriodicSync
                                // in the other branch.
                                ContentResolver.removePeriodicSync(account,
                                        "smartaddressbook.syncadapter",
                                        settingsBundle);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        default -> {
                            switch (syncInterval) {
                                case 0 -> hour = 1;
                                case 1 -> hour = 3;
                                default -> hour = 6;
                            }

                            try {
                                accounts = AccountManager
                                        .get(this)
                                        .getAccountsByType("SMART\u30a2\u30c9\u30ec\u30b9\u5e33");
                                account = accounts[0];
                                settingsBundle = new Bundle();
                                // requestSync starts one sync now. addPeriodicSync takes its
                                // period in seconds, hence hour * (60 * 60).
                                ContentResolver.requestSync(account,
                                        "smartaddressbook.syncadapter",
                                        settingsBundle);
                                ContentResolver.addPeriodicSync(account,
                                        "smartaddressbook.syncadapter",
                                        settingsBundle,
                                        hour * (60 * 60));
                                ContentResolver.setSyncAutomatically(account,
                                        "smartaddressbook.syncadapter",
                                        true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // These values come from the static fields, which SettingsAuOfficeNumberActivity
                // may have changed. They are written just before RESULT_OK is set.
                settings.setAuOfficeNumberBcd(auOfficeNumber);
                settings.setAuOfficeNumber(auSettingEnabled);
                settings.setAuOfficeNumberErrorDialog(auErrorDialog);
                setResult(RESULT_OK);

                finish();
            }
            // Finishes with no result set and nothing written, apart from the default office
            // number that initViews may already have stored.
            case R.id.color_cansel -> finish();
            case R.id.contactDisplay -> {

                intent = new Intent(getApplicationContext(),
                        SettingsContactDisplayActivity.class);
                // Each sub-screen gets the current unsaved value and, where it has one, its once
                // flag, so it opens on the choice made on this screen.
                intent.putExtra("CONTACT_DISPLAY_SELECT", contactDisplay);
                intent.putExtra("CONTACT_DISPLAY_SELECT_ONCE", contactDisplayOnce);
                intent.putExtra("EXTRA_KEY_REQUEST_CODE",
                        5);
                resultLauncher.launch(intent);
            }
            case R.id.color -> {

                intent = new Intent(getApplicationContext(), SettingsColorActivity.class);
                intent.putExtra("COLOR_SELECT", colorNormal);
                intent.putExtra("COLOR_SELECT_ONCE", colorSelectOnce);
                intent.putExtra("EXTRA_KEY_REQUEST_CODE", 1);
                resultLauncher.launch(intent);
            }
            case R.id.db_tab -> {

                intent = new Intent(getApplicationContext(), SettingsDBTabActivity.class);
                // dbTab is sent as its name, which onActivityResult parses back. String.valueOf
                // gives the text null when dbTab was never loaded.
                intent.putExtra("SELECT_DB_TAB", String.valueOf(dbTab));
                intent.putExtra("EXTRA_KEY_REQUEST_CODE", 6);

                resultLauncher.launch(intent);
            }
            case R.id.contactExport -> {

                intent = new Intent(getApplicationContext(), SettingsContactExportActivity.class);
                intent.putExtra("CONTACT_EXPORT_SELECT", shiftJis);
                intent.putExtra("CONTACT_EXPORT_SELECT_ONCE", contactExportOnce);
                intent.putExtra("EXTRA_KEY_REQUEST_CODE", 7);
                resultLauncher.launch(intent);
            }
            case R.id.sync_line -> {

                intent = new Intent(getApplicationContext(), SettingsSyncActivity.class);
                intent.putExtra("SELECT_VAL", syncInterval);
                intent.putExtra("EXTRA_KEY_REQUEST_CODE", 8);

                resultLauncher.launch(intent);
            }
            case R.id.prefix_sel_none -> {

                // Each row click sets the radio and prefixType together. clearCheck first drops
                // whichever radio was checked before.
                prefixGroup.clearCheck();
                prefixGroup.check(R.id.prefix_radio_none);
                prefixType = AddOnOption.NONE;
            }
            case R.id.prefix_sel_affix1 -> {

                prefixGroup.clearCheck();
                prefixGroup.check(R.id.prefix_radio_affix1);
                prefixType = AddOnOption.ADD_184;
            }
            case R.id.prefix_sel_affix2 -> {

                prefixGroup.clearCheck();
                prefixGroup.check(R.id.prefix_radio_affix2);
                prefixType = AddOnOption.ADD_186;
            }
            case R.id.prefix_update -> {

                intent = new Intent(getApplicationContext(), SettingsPrefixEditActivity.class);
                // Passes the current theme flag. The editor's result comes back under request code
                // 3.
                intent.putExtra("COLOR_SELECT", colorNormal);
                intent.putExtra("EXTRA_KEY_REQUEST_CODE", 3);
                resultLauncher.launch(intent);
            }
            case R.id.prefix_sel_user1 -> {

                prefixGroup.clearCheck();
                prefixGroup.check(R.id.prefix_radio_user1);
                prefixType = AddOnOption.ADD_USER_PREFIX1;
            }
            case R.id.prefix_sel_user2 -> {

                prefixGroup.clearCheck();
                prefixGroup.check(R.id.prefix_radio_user2);
                prefixType = AddOnOption.ADD_USER_PREFIX2;
            }
            case R.id.prefix_sel_user3 -> {

                prefixGroup.clearCheck();
                prefixGroup.check(R.id.prefix_radio_user3);
                prefixType = AddOnOption.ADD_USER_PREFIX3;
            }
            case R.id.prefix_sel_user4 -> {

                prefixGroup.clearCheck();
                prefixGroup.check(R.id.prefix_radio_user4);
                prefixType = AddOnOption.ADD_USER_PREFIX4;
            }
            case R.id.prefix_sel_user5 -> {

                prefixGroup.clearCheck();
                prefixGroup.check(R.id.prefix_radio_user5);
                prefixType = AddOnOption.ADD_USER_PREFIX5;
            }
            case R.id.settings_auOfficeNumber -> ////////////////////////////////////////////////////////////////////////////////
                // 【au社内用】
                // au構内設定ボタン押下時の処理
                ////////////////////////////////////////////////////////////////////////////////
                    {

                // The office number screen gets the current static values and reports changes
                // through the static setters, so onActivityResult has no branch for request code
                // 2.
                intent = new Intent(getApplicationContext(), SettingsAuOfficeNumberActivity.class);
                intent.putExtra("INTENT_AUOFFICENUMBER", auOfficeNumber);
                intent.putExtra("INTENT_AUON_SETTING", auSettingEnabled);
                intent.putExtra("INTENT_AUON_ERRDIALOG", auErrorDialog);
                intent.putExtra("EXTRA_KEY_REQUEST_CODE", 2);
                resultLauncher.launch(intent);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate. unregisterReceiver throws for a receiver that is
        // not registered.
        if (syncReceiver != null) {
            unregisterReceiver(syncReceiver);
        }
        super.onDestroy();
    }
}
