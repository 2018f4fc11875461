package auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import app.prefs.AccountProvider;

/**
 * The app's account in Android's AccountManager. Its name is the login id of the session, kept as
 * the account key.
 */
public class AccountHelper {

    public static final String ACCOUNT_TYPE = "SMART\u30a2\u30c9\u30ec\u30b9\u5e33";

    public static boolean hasAccount(Account account, Context context) {
        for (Account known : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
            if (known.equals(account)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the account of the session just signed in. The password is null for a token login.
     */
    public static void addAccount(Context context, String password, AccountCallback callback) {
        String name = AccountProvider.getSession(context).getId();
        AccountManager.get(context).addAccountExplicitly(new Account(name, ACCOUNT_TYPE), password, null);
        AccountProvider.saveAccountKey(context, name);
    }

    /**
     * Asks the system to add the account; the authenticator answers with the login screen, which
     * the callback opens.
     */
    public static void requestLogin(Context context, Bundle params, AccountCallback callback) {
        AccountManager.get(context).addAccount(ACCOUNT_TYPE, null, null, params, null, callback, null);
    }

    /**
     * Removes the given account, or every account of the app when it is null.
     */
    public static void clearAccount(Context context, Account account) {
        AccountManager manager = AccountManager.get(context);
        for (Account known : manager.getAccountsByType(ACCOUNT_TYPE)) {
            if (account == null || known.equals(account)) {
                manager.removeAccountExplicitly(known);
            }
        }
        AccountProvider.saveAccountKey(context, null);
    }
}
