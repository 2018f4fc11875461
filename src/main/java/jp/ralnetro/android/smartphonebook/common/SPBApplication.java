/*
 * Acts as the process-wide Application object. On create it builds the settings store, reads the
 * app flavor and initialises ContactsManager. It then carries data from older storage into the
 * current settings and contacts, caches the display options and starts background tasks.
 * recoverSettings moves legacy shared-preference values and the saved login into SettingsStore and
 * ContactsManager, and migrateContacts copies instant-messaging rows into the app's own mimetype;
 * each step is gated by a flag or by whether the legacy data still exists, so later launches skip
 * work already done. The getters and setters keep the cached fields and SettingsStore in step.
 */
package jp.ralnetro.android.smartphonebook.common;

import options.DisplayColor;
import options.AddOnOption;
import config.AppFlavor;
import options.CarrierLine;

import tasks.BackgroundTasks;

import base.BaseApplication;

import account.AccountType;

import app.db.schema.DataContract;

import app.server.CarrierType;

import app.account.DisplayFlags;
import app.account.UserSession;
import app.contacts.PermissionUtils;
import app.data.ContactsManager;
import app.log.ContactBatch;
import app.log.CursorColumns;
import app.log.LogBuilder;
import app.log.StringUtils;
import app.settings.SettingsStore;
import app.webdb.ContactQueries;

import account.model.DataRow;
import account.model.StringPair;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebooklib.common.CommonProvider;

public class SPBApplication extends BaseApplication {
    /**
     * Set only through setInstance; it is null before onCreate finishes and after onTerminate.
     */
    private static SPBApplication instance;

    private SettingsStore settings;
    private AppFlavor appType;
    /**
     * These three are cached at the end of initialize, after the legacy values were copied in, so
     * they reflect the migrated settings.
     */
    private CarrierLine carrierLine;
    private DisplayColor colorTheme;
    private boolean contactFlag;

    public static SPBApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // initialize runs before setInstance, so getInstance still returns null for anything
        // called during initialize.
        initialize();
        setInstance(this);
    }

    @Override
    public void onTerminate() {
        setInstance(null);
        super.onTerminate();
    }

    /**
     * The order matters: recoverSettings needs settings, appType and an initialised
     * ContactsManager; migrateContacts reads the app version that recoverSettings may just have
     * restored; the cached fields are read only after both migrations.
     */
    private void initialize() {
        settings = SettingsStore.create(this);
        appType = AppFlavor.fromString(getString(R.string.account_type));
        ContactsManager.initialize(getApplicationContext());
        recoverSettings();
        migrateContacts();
        carrierLine = settings.getDisplayContactCellLine();
        colorTheme = settings.getDisplayColor();
        contactFlag = settings.isDisplayPhoto();
        BackgroundTasks.getInstance().start();
    }

    /**
     * Runs three independent recoveries in turn: re-saving the account key, redoing the encryption
     * migration, and importing the legacy addresspreference, AuOfficeNumberPreference and
     * mypreference files.
     */
    private void recoverSettings() {
        if (settings == null) {
            return;
        }
        // The flag is set before the work starts, so this block is attempted only once even if it
        // stops part-way.
        if (!settings.isIdMaxLengthRecovered()) {
            LogBuilder.debug().withPriority(Log.DEBUG).withTag("IdMaxLength").withMessage("IdMaxLength Recover Start").log();
            settings.setIdMaxLengthRecovered(true);

            UserSession state = ContactsManager.getInstance().getAccountState();
            String key = state.getId();
            // The key is re-saved only for a session that is logged in or timed out and has a
            // non-null id; a logged-out session is left alone.
            if ((UserSession.SessionState.LOGIN == state.getState() ||
                    UserSession.SessionState.TIMEOUT == state.getState()) &&
                    key != null) {
                ContactsManager.getInstance().saveAccountKey(key);
            }
        }
        if (!settings.isEncryptionRecovered()) {
            LogBuilder.debug().withPriority(Log.DEBUG).withTag("Encryption").withMessage("Encryption Recover Start").log();
            settings.setEncryptionRecovered(true);

            // This version is read before the legacy KEY_APP_VERSION below is copied in. A stored
            // 79 always runs the recovery, 1 to 78 run it only when the account state has no id,
            // and 0 or anything above 79 skip it.
            int versionCode = settings.getAppVersion();
            if (versionCode == 79) {
                recoverEncryption();
            } else if (versionCode > 0 && versionCode < 79) {
                if (ContactsManager.getInstance().getAccountState().getId() == null) {
                    recoverEncryption();
                }
            }
        }
        // The legacy import runs only while addresspreference still holds KEY_APP_VERSION; the
        // file is cleared at the end, so later launches skip this block.
        SharedPreferences preference = getSharedPreferences("addresspreference", Context.MODE_PRIVATE);
        if (preference != null) {
            SharedPreferences auPref = getSharedPreferences("AuOfficeNumberPreference", Context.MODE_PRIVATE);
            if (preference.contains("KEY_APP_VERSION")) {
                if (preference.contains("FASTRUN")) {
                    settings.setFirstRun(preference.getBoolean("FASTRUN", false));
                }
                if (preference.contains("BIRTHDAY")) {
                    settings.setBirthdayNotification(preference.getBoolean("BIRTHDAY", false));
                }
                if (preference.contains("CONTACT")) {
                    settings.setDisplayPhoto(preference.getBoolean("CONTACT", true));
                }
                if (preference.contains("KEY_FINISH_CHECK")) {
                    settings.setConfirmFinish(preference.getBoolean("KEY_FINISH_CHECK", false));
                }
                if (preference.contains("KEY_BACK_COLOR")) {
                    // A stored true maps to NORMAL and false to BUSINESS; a missing key leaves the
                    // current color unchanged.
                    settings.setDisplayColor(preference.getBoolean("KEY_BACK_COLOR", true) ?
                            DisplayColor.NORMAL : DisplayColor.BUSINESS);
                }
                if (preference.contains("ADD")) {
                    String number = preference.getString("ADD", "");
                    // The stored string is compared with the prefix of ADD_184 and then ADD_186;
                    // any other value is stored as NONE.
                    if (AddOnOption.ADD_184.getPrefix().equals(number)) {
                        settings.setAddPrefix(AddOnOption.ADD_184);
                    } else if (AddOnOption.ADD_186.getPrefix().equals(number)) {
                        settings.setAddPrefix(AddOnOption.ADD_186);
                    } else {
                        settings.setAddPrefix(AddOnOption.NONE);
                    }
                }
                if ((auPref != null) && (auPref.contains("KEY_AUON_BCD"))) {
                    settings.setAuOfficeNumberBcd(auPref.getString("KEY_AUON_BCD", "007726"));
                }
                if ((auPref != null) && (auPref.contains("KEY_AUON_TOKUBAN"))) {
                    settings.setAuOfficeNumber(auPref.getBoolean("KEY_AUON_TOKUBAN", false));
                }
                if ((auPref != null) && (auPref.contains("KEY_AUON_ERRDIALOG"))) {
                    settings.setAuOfficeNumberErrorDialog(auPref.getBoolean("KEY_AUON_ERRDIALOG", true));
                }
                if (preference.contains("SECRETFLAG")) {
                    settings.setSecretInfo(preference.getBoolean("SECRETFLAG", false));
                }
                if (preference.contains("SECRETCODE")) {
                    settings.setSecretPassword(preference.getString("SECRETCODE", ""));
                }
                if (preference.contains("SECRETQ")) {
                    settings.setSecretQuestion(preference.getString("SECRETQ", ""));
                }
                if (preference.contains("SECRETANS")) {
                    settings.setSecretAnswer(preference.getString("SECRETANS", ""));
                }
                if (preference.contains("KEY_BILLING_PURCHASED")) {
                    settings.setBillingContents(preference.getBoolean("KEY_BILLING_PURCHASED", false));
                }
                if (preference.contains("KEY_APP_VERSION")) {
                    // Copies the legacy app version, which migrateContacts reads right after this
                    // method returns.
                    settings.setAppVersion(preference.getInt("KEY_APP_VERSION", 0));
                }
                if (preference.contains("ACOUNT_CNT")) {
                    // Entries are numbered from 1 to ACOUNT_CNT, and the name key prefix depends
                    // on the flavor; for index 2 that is ACOUNT2 for AU_SMART_PASS or
                    // ACOUNT_NAME_2 otherwise, paired with ACOUNT_TYPE_2. An index missing either
                    // key is skipped, and a count of 0 leaves the saved accounts untouched.
                    int size = preference.getInt("ACOUNT_CNT", 0);
                    if (size > 0) {
                        List<StringPair> accountList = new ArrayList<StringPair>();
                        for (int index = 1; index <= size; index++) {
                            if ((preference.contains((getAppType().equals(AppFlavor.AU_SMART_PASS) ?
                                    "ACOUNT" : "ACOUNT_NAME_") + String.valueOf(index))) && (preference.contains("ACOUNT_TYPE_" + String.valueOf(index)))) {
                                accountList.add(new StringPair(preference.getString((getAppType().equals(AppFlavor.AU_SMART_PASS) ?
                                        "ACOUNT" : "ACOUNT_NAME_") + String.valueOf(index), ""), preference.getString("ACOUNT_TYPE_" + String.valueOf(index), "")));
                            }
                        }
                        settings.saveAccounts(accountList);
                    }
                }
                // There is no contains check here; a missing key reads as false, so the flag is
                // set only by a stored true.
                if (preference.getBoolean("KEY_ACCOUNT_SELECTFLAG", false)) {
                    settings.setAccountSelectFlag();
                }
                if (preference.contains("HAS_ACOUNT_CNT")) {
                    // Uses the same numbered scheme with HAS_ACOUNT and HAS_ACOUNT_TYPE_ keys; a
                    // count of 3 with index 2 missing its type gives two pairs.
                    int accountCount = preference.getInt("HAS_ACOUNT_CNT", 0);
                    if (accountCount > 0) {
                        List<StringPair> accountList = new ArrayList<StringPair>();
                        for (int accountIndex = 1; accountIndex <= accountCount; accountIndex++) {
                            if ((preference.contains("HAS_ACOUNT" + String.valueOf(accountIndex))) && (preference.contains("HAS_ACOUNT_TYPE_" + accountIndex))) {
                                accountList.add(new StringPair(preference.getString("HAS_ACOUNT" + String.valueOf(accountIndex), ""), preference.getString("HAS_ACOUNT_TYPE_" + String.valueOf(accountIndex), "")));
                            }
                        }
                        settings.setHasAccounts(accountList);
                    }
                }
                if (preference.contains("KEY_NATIVE_DB_VISIBLE")) {
                    settings.setNativeDbVisible(preference.getBoolean("KEY_NATIVE_DB_VISIBLE", true));
                }
                if (preference.contains("KEY_PRIVATE_DB_VISIBLE")) {
                    settings.setPrivateDbVisible(preference.getBoolean("KEY_PRIVATE_DB_VISIBLE", true));
                }
                if (preference.contains("KEY_SHARE_DB_VISIBLE")) {
                    settings.setShareDbVisible(preference.getBoolean("KEY_SHARE_DB_VISIBLE", true));
                }
                if (preference.contains("KEY_CUSTOMER_DB_VISIBLE")) {
                    settings.setCustomerDbVisible(preference.getBoolean("KEY_CUSTOMER_DB_VISIBLE", true));
                }
                if (preference.contains("BIRTHDAY_PROCDAY")) {
                    settings.setBirthdayProcday(preference.getInt("BIRTHDAY_PROCDAY", 0));
                }
                if (preference.contains("ADVIEW_DISP")) {
                    settings.setAdviewDisp(preference.getBoolean("ADVIEW_DISP", false));
                }
                if (preference.contains("KEY_ADVIEW_COUNT")) {
                    settings.setAdviewCount(preference.getInt("KEY_ADVIEW_COUNT", 0));
                }
                // Both legacy files are cleared only after every value has been copied; this ends
                // the KEY_APP_VERSION condition for later launches.
                preference.edit().clear().apply();
                if (auPref != null) {
                    auPref.edit().clear().apply();
                }
                // The saved login comes from a third file and is imported only when loginStatus is
                // nonzero.
                SharedPreferences mypreference = getSharedPreferences("mypreference", Context.MODE_PRIVATE);
                if (mypreference == null) {
                    return;
                }
                UserSession state = new UserSession();
                int loginStatus = mypreference.getInt("loginStatus", 0);
                if (loginStatus == 0) {
                    return;
                }
                // loginStatus 1 maps to LOGIN and 2 to LOGOUT; any other nonzero value skips
                // setState but still continues.
                if (loginStatus == 1) {
                    state.setState(UserSession.SessionState.LOGIN);
                } else if (loginStatus == 2) {
                    state.setState(UserSession.SessionState.LOGOUT);
                }
                // For AU_SMART_PASS the method returns here, so no session is saved and
                // mypreference is not cleared; a flavor with no case gets no setServer call.
                switch (getAppType()) {
                    case GOOGLE_PLAY:
                        state.setServer(CarrierType.KDDI);
                        break;
                    case AU_SMART_PASS:
                        return;
                    case NEOS:
                        state.setServer(CarrierType.NEOS);
                        break;
                    default:
                        break;
                }
                state.setId(mypreference.getString("loginId", ""));
                state.setPassword(mypreference.getString("loginPass", ""));
                state.setUuid(mypreference.getString("loginUUID", ""));
                // The seven flags go in by position, four display flags and then three sync flags,
                // so the order must match the constructor.
                DisplayFlags flags = new DisplayFlags(
                        mypreference.getBoolean("company_disp_flg", false),
                        mypreference.getBoolean("share_disp_flg", false),
                        mypreference.getBoolean("private_disp_flg", false),
                        mypreference.getBoolean("customer_disp_flg", false),
                        mypreference.getBoolean("share_sync_flg", false),
                        mypreference.getBoolean("private_sync_flg", false),
                        mypreference.getBoolean("customer_sync_flg", false));
                state.setDisplaySettings(flags);
                // The session is saved before mypreference is cleared, so the source data is
                // removed only after it is stored.
                ContactsManager.getInstance().saveAccountState(state);
                mypreference.edit().clear().apply();
            }
        }
    }

    /**
     * Copies every contact and profile data row of the im mimetype that has a non-empty data1 into
     * a new row of the vnd.smartphonebook.orgim mimetype, keeping data1, data2, data3, data5 and
     * data6; the source rows are left in place.
     */
    private void migrateContacts() {
        // Without both contacts permissions the migration is not marked done, so it is tried again
        // on a later launch.
        if (settings == null || !PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) {
            return;
        }
        int version = settings.getAppVersion();
        // Runs only for a stored version from 1 to 83, and only while the migration flag is unset.
        if (version == 0 || version > 83 || settings.isMigrationIm()) {
            return;
        }
        // The flag is set before copying, so the copy is attempted once even if it stops part-way.
        settings.setMigrationIm(true);
        Cursor cur = ContactQueries.queryData(this, null);
        String rawId;
        if (cur != null) {
            while (cur.moveToNext()) {
                ContactBatch batch = new ContactBatch(this);
                ContentValues values = new ContentValues();
                values.clear();
                if (DataRow.getMimeType(cur).compareTo("vnd.android.cursor.item/im") == 0) {
                    rawId = DataRow.getRawContactId(cur).toString();
                    Integer syncId = DataRow.getDbType(cur).getValue();
                    String value = CursorColumns.getStringColumn(cur, "data1");
                    int type = CursorColumns.getIntColumn(cur, "data2");
                    String customType = CursorColumns.getStringColumn(cur, "data3");
                    int office = CursorColumns.getIntColumn(cur, "data5");
                    String account = CursorColumns.getStringColumn(cur, "data6");
                    if (StringUtils.isNotEmpty(value)) {
                        values.put("mimetype", "vnd.android.cursor.item/vnd.smartphonebook.orgim");
                        values.put("data1", value);
                        values.put("data2", type);
                        values.put("data3", customType);
                        values.put("data5", office);
                        values.put("data6", account);

                        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(DataRow.CONTENT_URI);
                        // The copy keeps the source row's raw contact id and stores the row's DB
                        // type value in data_sync1.
                        builder.withValue("raw_contact_id", rawId);
                        builder.withValue("data_sync1", syncId);
                        builder.withValues(values);
                        // Each row gets its own batch, committed right after its single insert, so
                        // every copied row is written separately.
                        batch.add(builder.build());
                        batch.commit();
                    }
                }
            }
            cur.close();
        }

        // Profile
        ContactBatch batch = new ContactBatch(this);
        // Profile rows are inserted straight into the ContactsManager database table, with
        // raw_contact_id -1 and is_user_profile 1 marking them as profile data.
        final ContactsManager contacts = ContactsManager.getInstance();
        Cursor profile = contacts.getProfileCursor();
        if (profile != null) {
            while (profile.moveToNext()) {
                ContentValues values = new ContentValues();
                values.clear();
                if (DataRow.getMimeType(profile).compareTo("vnd.android.cursor.item/im") == 0) {
                    String value = CursorColumns.getStringColumn(profile, "data1");
                    int type = CursorColumns.getIntColumn(profile, "data2");
                    String customType = CursorColumns.getStringColumn(profile, "data3");
                    int office = CursorColumns.getIntColumn(profile, "data5");
                    String account = CursorColumns.getStringColumn(profile, "data6");
                    if (StringUtils.isNotEmpty(value)) {
                        values.put("mimetype", "vnd.android.cursor.item/vnd.smartphonebook.orgim");
                        values.put("data1", value);
                        values.put("data2", type);
                        values.put("data3", customType);
                        values.put("data5", office);
                        values.put("data6", account);
                        values.put("raw_contact_id", -1);
                        values.put("is_user_profile", 1);
                        contacts.getDatabase().insert(DataContract.getTableName(), null, values);
                    }
                }
            }
            profile.close();
        }
    }

    /**
     * Uses getAccountStateQuiet, and only when the id is non-empty does it store the id under
     * LOGIN_ID in CommonProvider, save the state again and call migrateProviderCredentials, in
     * that order.
     */
    private void recoverEncryption() {
        LogBuilder.debug().withPriority(Log.DEBUG).withTag("Encryption").withMessage("Encryption recoverEncrypted() Start").log();
        UserSession state = ContactsManager.getInstance().getAccountStateQuiet();
        String key = state.getId();
        if (StringUtils.isNotEmpty(key)) {
            CommonProvider common = new CommonProvider(getApplicationContext());
            common.putString("LOGIN_ID", key);
            ContactsManager.getInstance().saveAccountState(state);
            ContactsManager.getInstance().migrateProviderCredentials();
        }
    }

    public AppFlavor getAppType() {
        return appType;
    }

    public DisplayColor getColorTheme() {
        return colorTheme;
    }

    /**
     * Method for get Display categories from shared preference
     *
     * @return bitmask of the visible categories
     */
    public int getDisplayCategories() {
        // Each flag is read from a newly created SettingsStore rather than the cached settings
        // field, so the result reflects the store at call time.
        boolean isNativeDb = SettingsStore.create(this).isNativeDbVisible();
        boolean isPrivate = SettingsStore.create(this).isPrivateDbVisible();
        boolean isCustomer = SettingsStore.create(this).isCustomerDbVisible();
        boolean isShare = SettingsStore.create(this).isShareDbVisible();

        // Each visible category ORs in its AccountType value. With only Device and Share
        // visible, the result is Device.getValue() | Share.getValue(). With none visible, the
        // result is 0.
        int categories = (isNativeDb ? AccountType.Device.getValue() : 0) |
                (isPrivate ? AccountType.Private.getValue() : 0) |
                (isCustomer ? AccountType.Customer.getValue() : 0) |
                (isShare ? AccountType.Share.getValue() : 0);
        return categories;
    }

    public List getAccounts() {
        return SettingsStore.create(this).getNewAccounts();
    }

    /**
     * Returns true for every line except LINE2, comparing by getValue against the line cached in
     * initialize or set by setCarrierLine.
     */
    public boolean isNotLine2() {
        return !carrierLine.getValue().equals(CarrierLine.LINE2.getValue());
    }

    public boolean isContactFlag() {
        return contactFlag;
    }

    /**
     * Each setter writes SettingsStore first and then the cached field, so the getters and later
     * launches agree; setNotifyEnabled has no cached field and writes only the store.
     */
    public void setColorTheme(DisplayColor theme) {
        settings.setDisplayColor(theme);
        colorTheme = theme;
    }

    public void setCarrierLine(CarrierLine line) {
        settings.setDisplayContactCellLine(line);
        carrierLine = line;
    }

    public void setNotifyEnabled(boolean enabled) {
        settings.setBirthdayNotification(enabled);
    }

    public void setContactFlag(boolean flag) {
        settings.setDisplayPhoto(flag);
        contactFlag = flag;
    }

    /**
     * onCreate calls this with the application after initialize, and onTerminate calls it with
     * null.
     */
    public static void setInstance(SPBApplication instance) {
        SPBApplication.instance = instance;
    }
}
