package jp.ralnetro.android.smartphonebook.activity;

import app.account.UserSession;
import app.server.CarrierType;

/**
 * Azure AD sign-in. Like KbiLoginActivity, it shows the server's single sign-on page, here of the
 * NEOS server, and keeps the session as an AAD account.
 */
public class AadLoginActivity extends KbiLoginActivity {

    @Override
    protected CarrierType getServer() {
        return CarrierType.NEOS;
    }

    @Override
    protected UserSession.AccountType getAccountType() {
        return UserSession.AccountType.AAD;
    }
}
