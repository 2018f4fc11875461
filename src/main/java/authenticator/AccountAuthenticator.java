/*
 * Answers the system's account requests for the app's account type. Adding an account returns an
 * intent for LoginActivity that carries the caller's options and the authenticator response.
 * Credential confirmation and the token label return null, feature checks report false, and
 * editing properties, fetching tokens or updating credentials throw UnsupportedOperationException.
 */
package authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.ralnetro.android.smartphonebook.activity.LoginActivity;

/**
 * Authenticator of the app's account type. An account is added by signing in on the login screen;
 * the app keeps no auth tokens.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        Intent intent = new Intent(context, LoginActivity.class);
        if (options != null) {
            // Extras such as those passed by AccountHelper.requestLogin reach LoginActivity this
            // way.
            intent.putExtras(options);
        }
        // Hands the pending request's response to the login screen, so that screen can answer the
        // AccountManager caller. The caller's AccountCallback opens the intent returned below.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Every feature query gets false, so a lookup that requires features matches no account of
        // this type.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
