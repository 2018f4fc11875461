/*
 * Reads and writes the app's settings, keeping most keys in the default SharedPreferences and four
 * keys (SYNC_MSG_DISP, SYNC_PERIODIC, CHANGE_APP_SETTINGS_MSG_DISP, LOGIN_ID) in a CommonProvider.
 * Getters for the first three look up the provider and pass the local preference value as the
 * fallback default, while their setters write only to the provider. Each local setter opens an
 * editor and commits with apply, so later reads see the new value at once while the disk write
 * happens in the background. Account lists are stored as numbered key pairs plus a count, and the
 * user prefix list as one JSON array string. changeLoginId removes device accounts of one type
 * before it records a new login id.
 */
package app.settings;

import options.AddOnOption;
import options.CarrierLine;
import options.CharsetType;
import options.Defaults;
import options.DisplayColor;

import android.preference.PreferenceManager;

import app.contact.AccountType;

import account.model.StringPair;

import app.data.ContactsManager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.ralnetro.android.smartphonebooklib.common.CommonProvider;

import org.json.JSONArray;

public class SettingsStore {
    /**
     * Each call builds a new store, so instances share state only through the preferences and
     * provider they read.
     */
    public static SettingsStore create(Context context) {
        return new SettingsStore(context);
    }

    /**
     * Default preferences of the context's package. Every key not kept in the provider lives here.
     */
    private SharedPreferences prefs;

    /**
     * Holds SYNC_MSG_DISP, SYNC_PERIODIC, CHANGE_APP_SETTINGS_MSG_DISP and LOGIN_ID. Reads of the
     * first three fall back to the value in prefs.
     */
    private CommonProvider provider;

    private SettingsStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        provider = new CommonProvider(context);
    }

    public String getSecretAnswer() {
        return prefs.getString("SECRET_ANSWER", "");
    }

    public boolean isSecretInfo() {
        return prefs.getBoolean("SECRET_INFO", false);
    }

    public String getSecretPassword() {
        return prefs.getString("SECRET_PASSWORD", "");
    }

    public String getSecretQuestion() {
        return prefs.getString("SECRET_QUESTION", "");
    }

    public DisplayColor getDisplayColor() {
        // A missing key falls back to the int of Defaults.DISPLAY_COLOR, so fromValue gets a value
        // even on a fresh install.
        int value = prefs.getInt("DISPLAY_COLOR", Defaults.DISPLAY_COLOR.getValue());
        return DisplayColor.fromValue(value);
    }

    public CarrierLine getDisplayContactCellLine() {
        // Same pattern as the display color: a missing key uses the int of Defaults.CELL_LINE
        // before the enum lookup.
        return CarrierLine.fromValue(prefs.getInt("DISPLAY_CONTACT_CELLLINE", Defaults.CELL_LINE.getValue()));
    }

    public boolean isDisplayPhoto() {
        return prefs.getBoolean("DISPLAY_PHOTO", true);
    }

    public boolean isShareDbVisible() {
        return prefs.getBoolean("SHARE_DB_VISIBLE", true);
    }

    public boolean isSyncMsgDisp() {
        // This class never writes the local SYNC_MSG_DISP preference, because setSyncMsgDisp goes
        // to the provider. The local value therefore acts only as the default passed to the
        // provider lookup.
        boolean def = prefs.getBoolean("SYNC_MSG_DISP", false);
        return provider.getBoolean("SYNC_MSG_DISP", def);
    }

    public int getSyncPeriodic() {
        // 255 is the result when neither store holds a value. changeLoginId writes the same 255 to
        // the provider after a login change.
        int def = prefs.getInt("SYNC_PERIODIC", 255);
        int value = provider.getInt("SYNC_PERIODIC", def);
        return value;
    }

    public boolean isUpdateAccmgr() {
        return prefs.getBoolean("UPDATE_ACCMGR", false);
    }

    public String[] getUserPrefix() {
        try {
            // A missing key yields an empty array rather than null. setUserPrefix leaves the key
            // missing when it is given an empty array.
            String uStr = prefs.getString("USER_PREFIX", null);
            if(uStr == null) {
                return new String[0];
            }
            org.json.JSONArray uAry = new org.json.JSONArray(uStr);
            String[] data = new String[uAry.length()];
            for(int i = 0; i < uAry.length(); i++)
                data[i] = uAry.getString(i);

            return data;
        } catch(Exception e) {
            e.printStackTrace();
            return new String[0];
        }
    }

    /**
     * Writes pair i under ACCOUNT_NAME_(i+1) and ACCOUNT_TYPE_(i+1). For example, two pairs fill
     * suffixes 1 and 2 and set ACCOUNT_CNT to 2. Elements must be StringPair, or the cast throws
     * ClassCastException. Keys left from an earlier, longer list stay stored, but getAccounts
     * reads only up to ACCOUNT_CNT, so it ignores them.
     */
    public void saveAccounts(List a_str) {
        SharedPreferences.Editor ed = prefs.edit();
        for(int i = 0; i < a_str.size(); i++) {
            String a_key = "ACCOUNT_NAME_" + (i+1);
            String t_key = "ACCOUNT_TYPE_" + (i+1);
            ed.remove(a_key);
            ed.remove(t_key);
            ed.putString(a_key, ((StringPair)a_str.get(i)).getFirst());
            ed.putString(t_key, ((StringPair)a_str.get(i)).getSecond());
        }
        // The count goes into the same editor as the pairs, so one apply publishes the new pairs
        // and the new count together.
        ed.putInt("ACCOUNT_CNT", a_str.size());
        ed.apply();
    }

    public void setAccountSelectFlag() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("ACCOUNT_SELECTFLAG", true);
        ed.apply();
    }

    public void setAdviewCount(int count) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("ADVIEW_COUNT", count);
        ed.apply();
    }

    public void setAdviewDisp(boolean disp) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("ADVIEW_DISP", disp);
        ed.apply();
    }

    public void setAddPrefix(AddOnOption ao) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("ADD_PREFIX", ao.getValue());
        ed.apply();
    }

    public void setAppVersion(int pkg_version) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("APP_VERSION", pkg_version);
        ed.apply();
    }

    public void setAuOfficeNumber(boolean value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("AU_OFFICE_NUMBER", value);
        ed.apply();
    }

    public void setAuOfficeNumberBcd(String value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("AU_OFFICE_NUMBER_BCD", value);
        ed.apply();
    }

    public void setAuOfficeNumberErrorDialog(boolean value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("AU_OFFICE_NUMBER_ERROR_DIALOG", value);
        ed.apply();
    }

    public void setBillingContents(boolean value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("BILLING_CONTENTS", value);
        ed.apply();
    }

    public void setBirthdayProcday(int value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("BIRTHDAY_PROCDAY", value);
        ed.apply();
    }

    public void setBirthdayNotification(boolean value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("BIRTHDAY_NOTIFICATION", value);
        ed.apply();
    }

    public void setChangeAppSettingsMsgDisp(boolean value) {
        // Written only to the provider; isChangeAppSettingsMsgDisp asks the provider first and
        // uses the local preference only as the fallback.
        provider.putBoolean("CHANGE_APP_SETTINGS_MSG_DISP", value);
    }

    public void setConfirmFinish(boolean value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("CONFIRM_FINISH", value);
        ed.apply();
    }

    /**
     * Rebuilds the list that saveAccounts wrote, in the same order. A missing name or type key
     * reads as "", and a zero or absent count gives an empty list.
     */
    public List getAccounts() {
        List sas = new ArrayList();
        int cnt = prefs.getInt("ACCOUNT_CNT", 0);
        for(int i = 0; i < cnt; i++) {
            StringPair sp = new StringPair();
            String a_key = "ACCOUNT_NAME_" + (i+1);
            String t_key = "ACCOUNT_TYPE_" + (i+1);
            sp.setFirst(prefs.getString(a_key, ""));
            sp.setSecond(prefs.getString(t_key, ""));
            sas.add(sp);
        }
        return sas;
    }

    public void setContactExport(CharsetType ct) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("CONTACT_EXPORT", ct.getValue());
        ed.apply();
    }

    public boolean isAccountSelectFlag() {
        return prefs.getBoolean("ACCOUNT_SELECTFLAG", false);
    }

    public void setCustomerDbVisible(boolean visible) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("CUSTOMER_DB_VISIBLE", visible);
        ed.apply();
    }

    public AddOnOption getAddPrefix() {
        // When the option is disabled, values of 3 and above are folded to 0. A stored 4 returns
        // fromValue(0), while with the option enabled it returns fromValue(4). The stored value
        // itself is not changed, and the option check runs again on every call.
        int value = prefs.getInt("ADD_PREFIX", Defaults.ADD_PREFIX.getValue());
        if(ContactsManager.getInstance().isOptionEnabled()) {
            return AddOnOption.fromValue(value);
        }
        if(value >= 3) {
            value = 0;
            return AddOnOption.fromValue(value);
        }
        return AddOnOption.fromValue(value);
    }

    public void setDefaultDialerFirst(boolean first) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("DEFAULT_DIALER_FIRST", first);
        ed.apply();
    }

    public int getAppVersion() {
        return prefs.getInt("APP_VERSION", 0);
    }

    public void setDefaultDbTab(AccountType at) {
        SharedPreferences.Editor ed = prefs.edit();
        // Stored as the String.valueOf text of the type, which getDefaultDbTab compares against
        // fixed names to map it back.
        ed.putString("DEFAULT_DB_TAB", String.valueOf(at));
        ed.apply();
    }

    public boolean isAuOfficeNumber() {
        return prefs.getBoolean("AU_OFFICE_NUMBER", false);
    }

    public void setEncryptionRecovered(boolean value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("ENCRYPTION_RECOVERED", value);
        ed.apply();
    }

    public String getAuOfficeNumberBcd() {
        // Defaults to "007726" when nothing is stored. getAuOfficeNumber reads the same key but
        // defaults to "".
        return prefs.getString("AU_OFFICE_NUMBER_BCD", "007726");
    }

    public void setFirstRun(boolean first) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("FIRST_RUN", first);
        ed.apply();
    }

    public boolean isAuOfficeNumberErrorDialog() {
        return prefs.getBoolean("AU_OFFICE_NUMBER_ERROR_DIALOG", true);
    }

    /**
     * Same layout as saveAccounts but with HAS_ACCOUNT prefixes. The name key has no underscore
     * before its index (HAS_ACCOUNT1), so getHasAccounts must build its keys exactly the same way
     * to read them back.
     */
    public void setHasAccounts(List a_str) {
        SharedPreferences.Editor ed = prefs.edit();
        for(int i = 0; i < a_str.size(); i++) {
            String a_key = "HAS_ACCOUNT" + (i+1);
            String t_key = "HAS_ACCOUNT_TYPE_" + (i+1);
            ed.remove(a_key);
            ed.remove(t_key);
            ed.putString(a_key, ((StringPair)a_str.get(i)).getFirst());
            ed.putString(t_key, ((StringPair)a_str.get(i)).getSecond());
        }
        ed.putInt("HAS_ACCOUNT_CNT", a_str.size());
        ed.apply();
    }

    public int getBirthdayProcday() {
        return prefs.getInt("BIRTHDAY_PROCDAY", 0);
    }

    public void setIdMaxLengthRecovered(boolean value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("ID_MAX_LENGTH_RECOVERED", value);
        ed.apply();
    }

    public boolean isBirthdayNotification() {
        return prefs.getBoolean("BIRTHDAY_NOTIFICATION", false);
    }

    public void setLastLoginElapsedTime(long l) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("LAST_LOGIN_ELAPSED_TIME", l);
        ed.apply();
    }

    public boolean isChangeAppSettingsMsgDisp() {
        // The local value serves only as the fallback default for the provider lookup.
        boolean bResult = prefs.getBoolean("CHANGE_APP_SETTINGS_MSG_DISP", false);
        return provider.getBoolean("CHANGE_APP_SETTINGS_MSG_DISP", bResult);
    }

    // On a changed login id, removes all sync accounts before storing the new id
    public void changeLoginId(Context context, String login) {
        // If the stored id equals the new login, the method returns early and leaves the accounts
        // and the sync period untouched.
        String s = provider.getString("LOGIN_ID", "");
        if(s.equals(login)) {
            return;
        }
        try {
            // When at least one account exists, context is cast to Activity below. A non-Activity
            // context then throws ClassCastException, which is caught, and the login id stays
            // unchanged.
            AccountManager accountmanager = AccountManager.get(context);
            Account aaccount[] = accountmanager.getAccountsByType("SMART\u30a2\u30c9\u30ec\u30b9\u5e33");
            int i = 0;
            do {
                if(i >= aaccount.length) {
                    break;
                }
                Account account = aaccount[i];
                // A fresh one-count latch per account makes the loop wait for each removal
                // callback before it starts the next one. Removals therefore run one at a time,
                // and the calling thread blocks until all of them finish.
                final CountDownLatch latch = new CountDownLatch(1);
                accountmanager.removeAccount(account, (android.app.Activity)context, new AccountManagerCallback() {

                    @Override
                    public void run(AccountManagerFuture accountmanagerfuture) {
                        latch.countDown();
                    }


                }, null);
                // Throws InterruptedException if the thread is interrupted while waiting; the
                // catch below then restores the interrupt flag.
                latch.await();
                i++;
            } while(true);
            // Reached only after every removal callback has run. Any exception skips both writes,
            // so a later call with the same login tries the removal again.
            provider.putInt("SYNC_PERIODIC", 255);
            provider.putString("LOGIN_ID", login);
        } catch(Exception exception) {
            if(exception instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            exception.printStackTrace();
        }
    }

    public boolean isConfirmFinish() {
        return prefs.getBoolean("CONFIRM_FINISH", false);
    }

    public void setMigrationIm(boolean value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("MIGRATION_IM", value);
        ed.apply();
    }

    public CharsetType getContactExport() {
        int value = prefs.getInt("CONTACT_EXPORT", Defaults.CONTACT_EXPORT.getValue());
        return CharsetType.fromValue(value);
    }

    public void setNativeDbVisible(boolean visible) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("NATIVE_DB_VISIBLE", visible);
        ed.apply();
    }

    public boolean isCustomerDbVisible() {
        return prefs.getBoolean("CUSTOMER_DB_VISIBLE", true);
    }

    public void setNotShowFuture(boolean value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("NOT_SHOW_FUTURE", value);
        ed.apply();
    }

    public boolean isDefaultDialerFirst() {
        return prefs.getBoolean("DEFAULT_DIALER_FIRST", true);
    }

    public void setPrivateDbVisible(boolean visible) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("PRIVATE_DB_VISIBLE", visible);
        ed.apply();
    }

    public AccountType getDefaultDbTab() {
        String value = prefs.getString("DEFAULT_DB_TAB", String.valueOf(Defaults.DB_TAB));
        AccountType result;
        // The checks run in sequence and a later match overrides the earlier result. For example,
        // "SHARE" first becomes DEVICE in the else branch and then SHARE. A string that matches
        // none of the names yields DEVICE.
        if(value.equals("PRIVATE"))
            result = AccountType.PRIVATE;
        else
            result = AccountType.DEVICE;
        if(value.equals("SHARE"))
            result = AccountType.SHARE;
        if(value.equals("CLOUD"))
            result = AccountType.CLOUD;
        if(value.equals("CUSTOMER"))
            result = AccountType.CUSTOMER;
        return result;
    }

    public void setSecretAnswer(String value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("SECRET_ANSWER", value);
        ed.apply();
    }

    // Accounts present on the device that are not among the saved ones
    public List getNewAccounts() {
        // Returns null, not an empty list, until setAccountSelectFlag has run, so callers must
        // check for null.
        if(!isAccountSelectFlag()) {
            return null;
        }
        List a_str1 = getHasAccounts();
        List o_a_str1 = getAccounts();
        List result = new ArrayList();
        for(Iterator iterator = a_str1.iterator(); iterator.hasNext();) {
            StringPair sp = (StringPair)iterator.next();
            // contains compares with StringPair.equals, so which pairs count as already saved
            // depends on that method. The result keeps the order of getHasAccounts.
            if(!o_a_str1.contains(sp))
                result.add(sp);
        }
        return result;
    }

    public void setSecretInfo(boolean enabled) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("SECRET_INFO", enabled);
        ed.apply();
    }

    public boolean isEncryptionRecovered() {
        return prefs.getBoolean("ENCRYPTION_RECOVERED", false);
    }

    public void setSecretPassword(String value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("SECRET_PASSWORD", value);
        ed.apply();
    }

    public boolean isFirstRun() {
        return prefs.getBoolean("FIRST_RUN", true);
    }

    public void setSecretQuestion(String value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("SECRET_QUESTION", value);
        ed.apply();
    }

    public List getHasAccounts() {
        List sas = new ArrayList();
        // Reads the keys that setHasAccounts wrote. The name keys have no underscore before the
        // index, matching the writer.
        int cnt = prefs.getInt("HAS_ACCOUNT_CNT", 0);
        for(int i = 0; i < cnt; i++) {
            StringPair sp = new StringPair();
            String a_key = "HAS_ACCOUNT" + (i+1);
            String t_key = "HAS_ACCOUNT_TYPE_" + (i+1);
            sp.setFirst(prefs.getString(a_key, ""));
            sp.setSecond(prefs.getString(t_key, ""));
            sas.add(sp);
        }
        return sas;
    }

    public void setDisplayColor(DisplayColor color) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("DISPLAY_COLOR", color.getValue());
        ed.apply();
    }

    public boolean isIdMaxLengthRecovered() {
        return prefs.getBoolean("ID_MAX_LENGTH_RECOVERED", false);
    }

    public void setDisplayContactCellLine(CarrierLine cl) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("DISPLAY_CONTACT_CELLLINE", cl.getValue());
        ed.apply();
    }

    public void setDisplayPhoto(boolean value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("DISPLAY_PHOTO", value);
        ed.apply();
    }

    public long getLastLoginElapsedTime() {
        return prefs.getLong("LAST_LOGIN_ELAPSED_TIME", 0L);
    }

    public void setShareDbVisible(boolean visible) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("SHARE_DB_VISIBLE", visible);
        ed.apply();
    }

    public boolean isMigrationIm() {
        return prefs.getBoolean("MIGRATION_IM", false);
    }

    public void setSyncMsgDisp(boolean value) {
        provider.putBoolean("SYNC_MSG_DISP", value);
    }

    public boolean isNativeDbVisible() {
        return prefs.getBoolean("NATIVE_DB_VISIBLE", true);
    }

    public void setSyncPeriodic(int periodic) {
        provider.putInt("SYNC_PERIODIC", periodic);
    }

    public boolean isNotShowFuture() {
        return prefs.getBoolean("NOT_SHOW_FUTURE", false);
    }

    public void setUpdateAccmgr(boolean value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("UPDATE_ACCMGR", value);
        ed.apply();
    }

    public boolean isPrivateDbVisible() {
        return prefs.getBoolean("PRIVATE_DB_VISIBLE", true);
    }

    public void setUserPrefix(String value[]) {
        // An empty array stores null, which removes the key, so getUserPrefix then returns an
        // empty array.
        if(value.length == 0) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("USER_PREFIX", null);
            ed.apply();
            return;
        }
        // Otherwise the elements are appended in order and saved as one JSON string; for example
        // {"a","b"} is stored as ["a","b"]. A null array throws NullPointerException at the length
        // check above.
        JSONArray ary = new JSONArray();
        String as[] = value;
        int i = 0;
        do {
            if(i >= as.length) {
                SharedPreferences.Editor ed1 = prefs.edit();
                ed1.putString("USER_PREFIX", ary.toString());
                ed1.apply();
                return;
            }
            String s = as[i];
            ary.put(s);
            i++;
        } while(true);
    }

    // The names below are the ones the screens use for the settings above.

    // The stored office number; "" until one is saved.
    public String getAuOfficeNumber() {
        return prefs.getString("AU_OFFICE_NUMBER_BCD", "");
    }

    // FIRST_RUN seen from the other side: launched before once it is false.
    public boolean isLaunchedBefore() {
        // FIRST_RUN defaults to true, so a fresh install reports false here until
        // setLaunchedBefore(true) or setFirstRun(false) is called.
        return !isFirstRun();
    }

    public void setLaunchedBefore(boolean launched) {
        // Stores the inverse, so setLaunchedBefore(true) writes FIRST_RUN as false.
        setFirstRun(!launched);
    }

}
