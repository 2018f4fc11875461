/*
 * Stores and reads account values under fixed keys, through a new CommonProvider built on each
 * call. The session is written as UserSession JSON and read back through UserSession.fromJson.
 * Until a time is saved, the two sync-time getters return a fixed early timestamp, so a first sync
 * starts from there. Only hasAccount needs an instance; every other method is static and takes the
 * context.
 */
package app.prefs;

import android.content.Context;

import app.account.UserSession;
import app.log.StringUtils;
import jp.ralnetro.android.smartphonebooklib.common.CommonProvider;

/**
 * Keeps the web address-book session (as UserSession JSON), the account key and the sync times in
 * the CommonProvider settings.
 */
public class AccountProvider {

    private static final String KEY_SESSION = "SM_SESSION";
    private static final String KEY_ACCOUNT = "SM_ACCOUNT_KEY";
    private static final String KEY_GROUP_SYNC_TIME = "SM_GROUP_SYNC_TIME";
    private static final String KEY_CONTACT_SYNC_TIME = "SM_CONTACT_SYNC_TIME";
    /**
     * Returned by getGroupSyncTime and getContactSyncTime until the matching setter stores a
     * value.
     */
    private static final String FIRST_SYNC_TIME = "1971-01-01 00:00:00";

    private final Context context;

    private AccountProvider(Context context) {
        this.context = context;
    }

    public static AccountProvider get(Context context) {
        return new AccountProvider(context);
    }

    /**
     * True when an account key is stored, that is an account was added after a login.
     */
    public boolean hasAccount() {
        // Reads the key with the context that was given to get().
        return StringUtils.isNotEmpty(getAccountKey(context));
    }

    public static UserSession getSession(Context context) {
        // When no session is stored, the null default is passed to fromJson, so the result for
        // that case depends on UserSession.
        return UserSession.fromJson(new CommonProvider(context).getString(KEY_SESSION, null));
    }

    public static void saveSession(Context context, UserSession session) {
        // The session must not be null, because toJson is called on it.
        new CommonProvider(context).putString(KEY_SESSION, session.toJson());
    }

    public static String getAccountKey(Context context) {
        return new CommonProvider(context).getString(KEY_ACCOUNT, null);
    }

    public static void saveAccountKey(Context context, String accountKey) {
        // AccountHelper.addAccount stores the session's login id here, and
        // AccountHelper.clearAccount passes null to forget the account.
        new CommonProvider(context).putString(KEY_ACCOUNT, accountKey);
    }

    public static String getGroupSyncTime(Context context) {
        return new CommonProvider(context).getString(KEY_GROUP_SYNC_TIME, FIRST_SYNC_TIME);
    }

    public static void setGroupSyncTime(Context context, String time) {
        new CommonProvider(context).putString(KEY_GROUP_SYNC_TIME, time);
    }

    public static String getContactSyncTime(Context context) {
        return new CommonProvider(context).getString(KEY_CONTACT_SYNC_TIME, FIRST_SYNC_TIME);
    }

    public static void setContactSyncTime(Context context, String time) {
        new CommonProvider(context).putString(KEY_CONTACT_SYNC_TIME, time);
    }
}
